/*
 * Shows the scene through a VRView driven by a PFStereoRenderer, keeping the screen on and the
 * window in immersive fullscreen. The constructor sets up the window first and calls init last;
 * init attaches the renderer and resumes the view. release pauses the view and drops the renderer.
 * The degree and orientation getters and video frame updates go to the renderer, while navigation,
 * field of view, blind spot, image injection, mode and format calls do nothing here.
 */
package com.garrabex.android.lib.implementation;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;

import com.google.vrtoolkit.cardboard.VRView;
import com.garrabex.android.lib.PFAsset;
import com.garrabex.android.lib.PFHotspot;
import com.garrabex.android.lib.PFNavigationMode;
import com.garrabex.android.lib.PFView;

public class PFViewVR extends VRView implements PFView, PFAssetListener {

    private PFVideoAsset _asset;
    private Activity _activity;
    private PFStereoRenderer _renderer;

    private boolean _drawingFrame;
    public int projtype=2;
    public PFViewVR(Activity activity) {
        super(activity);
        _activity = activity;
        // Keep the screen on while this view is shown
        _activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Applies fullscreen immediately rather than waiting for a real focus change.
        onWindowFocusChanged(true);
        // Before KitKat there is no sticky immersive mode. So whenever the navigation bar
        // reappears, the fullscreen flags are applied again two seconds later through a handler on
        // the constructing thread.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            final Handler handler = new Handler();

            _activity.getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setFullscreenMode();
                            }
                        }, 2000);
                    }
                }

            });
        }

        init();
    }

    public void setProjection(int projectiontype) {
        this.projtype=projectiontype;
    }

    @Override
    public float getHorizontalDegrees() {
        return _renderer.getHorizontalDegrees();
    }

    @Override
    public float getVerticalDegrees() {
        return _renderer.getVerticalDegrees();
    }

    @Override
    public void setHitOnFocus(boolean focus) {
    }

    public float[] getOrientation() {
        return _renderer.getOrientation();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Fullscreen is applied again each time the window regains focus; losing focus changes
        // nothing.
        if (hasFocus) {
            setFullscreenMode();
        }
    }

    private void setFullscreenMode() {
        // Hides the status and navigation bars while laying content out as if they were absent, so
        // the layout does not shift when they show.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        _activity.getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    /**
     * Get the android view that this Garrabex view represents
     *
     * @return Android view that represents this view.
     */
    public View getView() {
        return this;
    }

    /**
     * Displays the provided PFVideoAsset
     *
     * @param asset PFVideoAsset to be displayed
     */
    public void displayAsset(PFAsset asset) {
        _asset = (PFVideoAsset) asset;
        _asset.setAssetListener(this);
    }


    /**
     * Return if a navigation mode is supported by the current view
     */
    public boolean supportsNavigationMode(PFNavigationMode mode) {
        // Returns false for every mode, including TOUCH; setNavigationMode below ignores its
        // argument.
        return false;
    }

    public void setNavigationMode(PFNavigationMode mode) {
    }

    public void setViewRotationOffsetX(float rotation) {
    }

    @Override
    public void setViewRotation(float rotation) {

    }

    public void setFieldOfView(float fov) {

    }

    public void handleOrientationChange() {

    }

    public void setBlindSpotImage(Bitmap image) {

    }

    public void setBlindSpotPosition(int position) {

    }

    public void setBlindSpotScale(float scale) {

    }

    /**
     * Returns a new hotspot; the image is not used by this view.
     *
     * @return A reference to the new Hotspot
     */
    public PFHotspot createHotspot(Bitmap image) {
        // The hotspot is not handed to the renderer, and removeHotspot does nothing.
        return new PFHotspotGL();
    }

    @Override
    public void removeHotspot(PFHotspot hotspot) {

    }

    public void release() {
        // Pauses the view before releasing the renderer it draws with.
        this.onPause();
        if (_renderer != null) {
            _renderer.release();
            _renderer = null;
        }

    }

    public void injectImage(Bitmap image) {

    }

    public void injectImageFromResource(int resourceid) {


    }

    public void setMode(int mode, float aspect) {
    }

    private void init() {
        // Set up the stereo renderer
        _renderer = new PFStereoRenderer(this);
        // The renderer is attached before onResume resumes the view; the depth clip planes are
        // then set at 1 and 1000.
        this.setRenderer(_renderer);
        this.onResume();
        this.setZPlanes(1f, 1000f);
    }

    /**
     * Informs the view that a frame has changed
     *
     * @param b True if a frame change has been detected
     */
    public void drawingFrame(boolean b) {
        _drawingFrame = b;
    }

    public void updateSource() {
        try {
            // Exceptions from getFrame are swallowed.
            if (_asset != null)
                _asset.getFrame();
        } catch (Exception e) {

        }
    }

    /**
     * Clears the field even when no asset was set.
     */
    public void releaseSource() {
        if (_asset != null)
            _asset.release();
        _asset = null;
    }

    /**
     * Updates video source frame buffer and applies it to texture
     */

    public void onVideoFrame() {

        // Hands the new frame to the renderer, then requests a redraw with no throttling.
        if (_renderer != null)
            _renderer.onVideoFrame();

        super.requestRender();
    }

    public Activity getActivity() {
        return _activity;
    }

    @Override
    public void setFormat(int format) {

    }
}
