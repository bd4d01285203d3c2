/*
 * Passed to PFView.setNavigationMode; supportsNavigationMode reports which modes a view accepts.
 */
package com.garrabex.android.lib;

//How the view is turned: by touch, or by the device's motion sensors.
public enum PFNavigationMode {
    TOUCH,
    MOTION
}
