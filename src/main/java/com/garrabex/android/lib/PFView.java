/*
 * Contract that a 360 viewer offers the app: attach an asset, steer the camera, choose a mono or
 * stereo layout and frame format, and add overlays such as a blind spot image and clickable
 * hotspots. getView supplies the Android view to place in a layout.
 */
package com.garrabex.android.lib;

import android.graphics.Bitmap;
import android.view.View;

//PFView is the interface common to the views that display a PFAsset in 360 degrees.
public interface PFView {
    //Displays the asset in the view.
    void displayAsset(PFAsset asset);
    //Returns the Android view to add to a layout.
    View getView();
    //Releases the view.
    void release();
    //Sets the field of view, in degrees.
    void setFieldOfView(float fov);
    //Turns the view around its vertical axis, in degrees.
    void setViewRotationOffsetX(float rotation);
    void setViewRotation(float rotation);
    //Follows the screen's rotation.
    void handleOrientationChange();
    void setNavigationMode(PFNavigationMode mode);
    boolean supportsNavigationMode(PFNavigationMode mode);
    //0 draws one view, 2 draws both eyes side by side.
    void setMode(int mode, float aspect);
    //Sets the layout of the video frame: mono or stereo.
    void setFormat(int format);
    float getHorizontalDegrees();
    float getVerticalDegrees();
    float[] getOrientation();
    //Shows a still image instead of the video.
    void injectImage(Bitmap image);
    void setBlindSpotImage(Bitmap image);
    void setBlindSpotPosition(int position);
    void setBlindSpotScale(float scale);
    /**
     * The returned hotspot is what removeHotspot takes back later.
     */
    PFHotspot createHotspot(Bitmap image);
    void removeHotspot(PFHotspot hotspot);
    void setHitOnFocus(boolean focus);
}
