/*
 * Handle for an image placed in the 360 scene by angles: callers size, place, enable and tag it,
 * and hits arrive through a PFHotspotClickListener.
 */
package com.garrabex.android.lib;

//PFHotspot is an image placed in the 360 scene that reports hits to its click listener.
//Its position constants also place a view's blind spot image.
public interface PFHotspot {
    /**
     * Each value indexes the renderer's direction tables, so the fourteen values must stay 0 to 13
     * in this order; UpPosition and DownPosition point straight up and down, and the combined Up
     * and Down values tilt by 45 degrees.
     */
    int ForwardPosition = 0;
    int BackPosition = 1;
    int LeftPosition = 2;
    int RightPosition = 3;
    int UpPosition = 4;
    int DownPosition = 5;
    int UpForwardPosition = 6;
    int UpBackPosition = 7;
    int UpLeftPosition = 8;
    int UpRightPosition = 9;
    int DownForwardPosition = 10;
    int DownBackPosition = 11;
    int DownLeftPosition = 12;
    int DownRightPosition = 13;

    //Enables or disables hits on the hotspot.
    void setEnabled(boolean enabled);
    //Sets the size of the hotspot.
    void setSize(float size);
    //Places the hotspot: rotY turns it around the vertical axis, rotX up or down, in degrees.
    void setCoordinates(float rotY, float rotX, float rotZ);
    void setTag(int tag);
    int getTag();
    void setClickListener(PFHotspotClickListener listener);
    //Pulses the hotspot once.
    void animate();
}
