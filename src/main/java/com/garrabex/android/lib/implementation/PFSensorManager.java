/*
 * Adapts Android's rotation vector events to a PFSensorUpdateListener: each event overwrites one
 * shared 4x4 matrix, and the listener then pulls a copy through getRotationMatrix.
 */
package com.garrabex.android.lib.implementation;

import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.Sensor;
import android.opengl.Matrix;

/**
 * Turns rotation vector events into a rotation matrix and passes itself to its listener.
 */
public class PFSensorManager implements SensorEventListener {
    private final PFSensorUpdateListener _listener;
    private final float[] _rotationMatrix = new float[16];

    public PFSensorManager(PFSensorUpdateListener listener) {
        _listener = listener;
        // Identity until the first event, so an early reader gets no rotation.
        Matrix.setIdentityM(_rotationMatrix, 0);
    }

    /**
     * Returns a copy, so the caller may rotate it in place.
     */
    public float[] getRotationMatrix() {
        return _rotationMatrix.clone();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Given a 16-element array, getRotationMatrixFromVector fills a 4x4 matrix.
        SensorManager.getRotationMatrixFromVector(_rotationMatrix, event.values);
        _listener.onSensorUpdate(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
