package com.garrabex.android.lib.implementation;

public interface PFSensorUpdateListener {
    /**
     * Passes the manager itself, so listeners read current sensor values from it.
     */
    void onSensorUpdate(PFSensorManager sensorManager);
}
