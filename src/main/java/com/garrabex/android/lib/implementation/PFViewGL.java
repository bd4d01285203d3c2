/*
 * Shows a panoramic scene in an OpenGL ES 2.0 surface and turns device motion or touch drags into
 * the view rotation handed to PFRenderer. init picks a rotation-vector sensor and falls back to
 * touch navigation when none exists. Sensor events, PFSensorManager updates and touch moves each
 * build a 4x4 rotation matrix, pass it to the renderer and then ask for a redraw. Redraws happen
 * only on request, and ordinary requests are throttled to one per 33 ms, while video frames use an
 * unthrottled path. The drag angles, _viewrotationOffsetX and _mode are shared by every path, and
 * release() makes later redraw requests do nothing.
 */
package com.garrabex.android.lib.implementation;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;

import com.garrabex.android.lib.PFAsset;
import com.garrabex.android.lib.PFHotspot;
import com.garrabex.android.lib.PFNavigationMode;
import com.garrabex.android.lib.PFView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Android view that extends GLSurfaceView.
 * It renders the scene with OpenGL.
 */
public class PFViewGL extends GLSurfaceView implements SensorEventListener, PFAssetListener,PFView,PFSensorUpdateListener {

    private float _fov;
    private PFNavigationMode _mode;

    private PFVideoAsset _asset;
    private PFRenderer _renderer;

    private SensorManager _sensorManager;
    private Sensor _sensorRotationVector;

    /**
     * Accumulated drag angles in degrees. Touch moves add to them in both modes, so a horizontal
     * drag in MOTION mode still shifts the heading that updateOrientation applies.
     */
    private float _xAngle;
    private float _yAngle;
    private float _previousX;
    private float _previousY;

    private boolean _drawingFrame;

    private Activity _activity;
    /**
     * Offset in degrees derived from the display rotation; it reaches the renderer only in MOTION
     * mode.
     */
    private int _rotationOffset;

    private PFSensorManager _pfSensorManager;

    private OrientationEventListener orientationListener;
    /**
     * Set by release(); both render request methods check it and do nothing once it is true.
     */
    private boolean releasing = false;
    /**
     * Nanosecond timestamp of the previous event seen by integrateRotation; zero means no event
     * has been seen yet.
     */
    private double timestamp;
    public PFViewGL(Activity activity) {
        super(activity);
        _activity = activity;
        init();

    }

    /**
     * Get the activity being used by this view
     */
    public Activity getActivity() {
        return _activity;
    }

    public void setProjection(int projectiontype) {
       this.projtype=projectiontype;
    }
    /**
     * This sets if a hit on a hotspot should also cause a change in focus
     *
     * @param focus Hit should change focus
     */
    @Override
    public void setHitOnFocus(boolean focus) {
        _renderer.setHitOnFocus(focus);
    }


    /**
     * Creates a Hotspot inside the current stage/scene
     *
     * @return A reference to the new Hotspot
     */
    @Override
    public PFHotspot createHotspot(Bitmap image) {
        return _renderer.createHotspot(image);
    }


    @Override
    public void removeHotspot(PFHotspot hotspot) {
        _renderer.removeHotspot(hotspot);
    }

    /**
     * Sets a 2D image to be used as the BlindSpot for this view. This image will be used covering the hole
     * created when looking straight down in a 360 video.
     *
     * @param blindspotImage Bitmap to be used as blindspot
     */
    public void setBlindSpotImage(Bitmap blindspotImage) {
        _renderer.setBlindSpotImage(blindspotImage);
    }

    /**
     * Injects a custom image to be displayed in the renderer
     *
     * @param image Bitmap to be injected
     */
    public void injectImage(Bitmap image) {
        _renderer.injectImage(image);
    }

    /**
     * Loads a resource in full and injects it. If opening or decoding throws an IOException, the
     * bitmap stays null and injectImage is still called with null.
     */
    public void injectImageFromResource(int resourceid) {
        Bitmap myBitmap;

        final BitmapFactory.Options options = new BitmapFactory.Options();

        // read only the image dimensions
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled in; no pixel memory
        // is allocated and no bitmap is returned.
        BitmapFactory.decodeResource(getResources(), resourceid, options);


        int height = options.outHeight;
        int width = options.outWidth;


        myBitmap = null;
        InputStream is = null;
        BitmapRegionDecoder decoder = null;
        try {
            is = _activity.getResources().openRawResource(resourceid);
            decoder = BitmapRegionDecoder.newInstance(is, false);
            // The region spans the full bounds read above, so the whole image is decoded as one
            // bitmap.
            final Rect innerTile = new Rect(0, 0, width, height);
            myBitmap = decoder.decodeRegion(innerTile, null);
            // The decoder and stream are freed here only on the success path; the catch block
            // closes just the stream.
            decoder.recycle();

            is.close();
        } catch (IOException e) {
            if (is != null) {
                try { is.close(); } catch (IOException ignored) { }
            }
        }


        injectImage(myBitmap);

    }


    /**
     * Sets the position of the blind spot image to one of the poredefined positions.
     *
     * @param position A predefined position for the blind spot
     * @see {@link PFHotspot ForwardPosition,BackPosition,LeftPosition,RightPosition,UpPosition,DownPosition,UpForwardPosition,UpBackPosition,UpLeftPosition,UpRightPosition,DownForwardPosition,DownBackPosition,DownLeftPosition,DownRightPosition}
     */
    public void setBlindSpotPosition(int position) {
        _renderer.setBlindSpotPosition(position);
    }

    /**
     * Sets the scale of the blind spot image.
     *
     * @param scale Value of the scale
     */
    public void setBlindSpotScale(float scale) {

        _renderer.setBlindSpotScale(scale);

    }

    public float getHorizontalDegrees() {
        return _renderer.getHorizontalDegrees();
    }

    public float getVerticalDegrees() {
        return _renderer.getVerticalDegrees();
    }

    public float[] getOrientation() {
        return _renderer.getOrientation();
    }

    /**
     * Maps the display rotation to degrees (90, 180, or -90 for ROTATION_270, otherwise 0). It
     * gives the renderer that offset in MOTION mode or 0 in TOUCH mode, together with the
     * configuration orientation.
     */
    public void handleOrientationChange() {

        _rotationOffset = 0;
        switch (_activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                _rotationOffset = 90;
                break;
            case Surface.ROTATION_180:
                _rotationOffset = 180;
                break;
            case Surface.ROTATION_270:
                _rotationOffset = -90;
                break;
        }
        if (_mode == PFNavigationMode.MOTION) {
            _renderer.setOrientationOffset(_rotationOffset, _activity.getResources().getConfiguration().orientation);
        } else {
            _renderer.setOrientationOffset(0, _activity.getResources().getConfiguration().orientation);
        }
    }

    private void init() {
        // Set initial variables

        _mode = PFNavigationMode.MOTION;
        _asset = null;

        _previousX = 0f;
        _previousY = 0f;
        _xAngle = 0f;
        _yAngle = 0f;

        _drawingFrame = false;

        // Setup OpenGL view
        Log.i("Garrabex", "Setting up context");
        // Must run before setRenderer so GLSurfaceView creates an OpenGL ES 2.0 context.
        setEGLContextClientVersion(2);

        Log.i("Garrabex", "Creating render engine");
        _renderer = new PFRenderer(this);
        Log.i("Garrabex", "Setting up render engine");
        this.setRenderer(_renderer);

        // handleOrientationChange recomputes the offset just below, so the value kept is its own;
        // for ROTATION_270 that is -90, not 270.
        _rotationOffset = 0;
        _activity.getWindowManager().getDefaultDisplay().getDisplayId();
        switch (_activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90:
                _rotationOffset = 90;
                break;
            case Surface.ROTATION_180:
                _rotationOffset = 180;
                break;
            case Surface.ROTATION_270:
                _rotationOffset = 270;
                break;
        }
        handleOrientationChange();

        // Assign initial Y rotation

        float[] rotationMatrix = new float[16];
        // Starting matrix. With both drag angles still zero, it is a 90 degree turn about Z
        // followed by 90 degrees plus the view offset about Y.
        Matrix.setIdentityM(rotationMatrix, 0);

        Matrix.rotateM(rotationMatrix, 0, 90f, 0,0,1);
        Matrix.rotateM(rotationMatrix, 0, -_yAngle, 1, 0, 0);
        Matrix.rotateM(rotationMatrix, 0, 90f + _xAngle+_viewrotationOffsetX, 0, 1, 0);



        _renderer.setRotation(rotationMatrix);

        // setRenderMode has to follow setRenderer. From here on, frames are drawn only when
        // requestRender or requestRenderForced asks.
        this.setRenderMode(RENDERMODE_WHEN_DIRTY);

        // Request focus
        Log.i("Garrabex", "Setting focus");
        requestFocus();
        setFocusableInTouchMode(true);

        Log.i("Garrabex", "Enabling sensors");
        // Initialize movement sensor
        _sensorManager = (SensorManager) this.getContext().getSystemService(Context.SENSOR_SERVICE);
        _sensorManager.getSensorList(Sensor.TYPE_ALL);

        // On API 18 and later the game rotation vector, which does not use the magnetometer, is
        // preferred, with the plain rotation vector as fallback.
        if(android.os.Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
            _sensorRotationVector = _sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
            if (_sensorRotationVector == null) {
                _sensorRotationVector = _sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
            }
        }else{
            _sensorRotationVector = _sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
        // With no usable sensor the view switches to TOUCH and registers no listener.
        // supportsNavigationMode and setNavigationMode read this null to refuse MOTION.
        if (_sensorRotationVector == null) {
            _mode = PFNavigationMode.TOUCH;
        } else {
            _sensorManager.registerListener(this, _sensorRotationVector, SensorManager.SENSOR_DELAY_FASTEST);
        }
    }

    /**
     * Only clears the field when no asset is set.
     */
    public void releaseSource() {
        if (_asset != null)
            _asset.release();
        _asset = null;
    }

    /**
     * Marks the view as releasing first, so render requests made during teardown are ignored. It
     * then frees the renderer and stops sensor delivery.
     */
    public void release() {
        releasing = true;
        if (_renderer != null) {
            _renderer.release();
            _renderer = null;
        }
        _sensorManager.unregisterListener(this);
        _sensorManager = null;
    }
    /**
     * Displays the provided PFVideoAsset
     *
     * @param asset PFVideoAsset to be displayed
     */
    public void displayAsset(PFAsset asset) {
        // An asset that is not a PFVideoAsset throws ClassCastException here. Otherwise this view
        // becomes the asset's listener.
        _asset = (PFVideoAsset) asset;
        _asset.setAssetListener(this);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }



    /**
     * Return if a navigation mode is supported by the current view
     */
    public boolean supportsNavigationMode(PFNavigationMode mode) {
        return ((mode == PFNavigationMode.TOUCH) || (mode == PFNavigationMode.MOTION && _sensorRotationVector != null));
    }
    /**
     * Re-entry guard and time of the last request that passed the throttle below.
     */
    boolean inrequest=false;
    long stime=0;
    /**
     * A request passes only if more than 33 ms have elapsed since the last one that passed; others
     * are dropped. For example, after a pass at 1000 ms, a call at 1020 ms is dropped, while one
     * at 1040 ms renders and sets stime to 1040. stime starts at 0, so the first call passes.
     */
    public void requestRender(){
        if(!releasing&&!inrequest){
            inrequest=true;
            long endTime = System.currentTimeMillis();
            if (endTime - stime > 33) {
                super.requestRender();
                stime=endTime;
            }
            inrequest=false;
        }
    }
    /**
     * Skips the 33 ms throttle, so video frames are not dropped by it.
     */
    public void requestRenderForced(){
        if(!releasing){super.requestRender();}
    }
    /**
     * Reused by updateOrientation on every sensor event instead of allocating a matrix each time.
     */
    float[] rotationMatrix=new float[16];
    /**
     * Time of the last redraw asked for by onSensorUpdate, kept apart from the stime throttle.
     */
    long startTime=0;
    /**
     * Records and handles when the phone is moved
     */
    public void onSensorChanged(SensorEvent event) {
        // Any exception thrown while handling the event is swallowed.
        try {
            if(_mode==PFNavigationMode.TOUCH){
                return;
            }
            // Readings marked unreliable are dropped, so the renderer keeps the last rotation it
            // was given.
            if(event.accuracy==SensorManager.SENSOR_STATUS_UNRELIABLE){
                return;
            }


            // The three rotation sensor types share the absolute orientation path. Only events of
            // the numeric type below are integrated as angular speed.
            switch (event.sensor.getType()) {
                case Sensor.TYPE_GYROSCOPE:
                    updateOrientation(event.values);
                    return;
                case Sensor.TYPE_ROTATION_VECTOR:
                    updateOrientation(event.values);
                    return;
                case Sensor.TYPE_GAME_ROTATION_VECTOR:
                    updateOrientation(event.values);
                    return;
                case 534535:
                    integrateRotation(event);
                    return;
            }

            return;
        } catch (Exception e) { return;
        }

    }
    /**
     * Quaternion (x, y, z, w) for the rotation over the latest gyroscope interval, reused across
     * calls.
     */
    private final float deltaRotationVector[] = new float [4];
    /**
     * Converts event timestamps from nanoseconds to seconds.
     */
    private static final float NS2S = 1.0f / 1000000000.0f;
    /**
     * Angular speeds at or below this value are not normalised to a unit axis.
     */
    private static final float EPSILON = 0.1f;
    private float[] gyrorot=new float[16];
    /**
     * Running total of gyroscope rotation built by integrateRotation; gyroinithappened tells
     * whether it has been seeded.
     */
    private float[] gyrorotcum=new float[16];
    private float[] gyrorotcum_temp=new float[16];
    private boolean gyroinithappened=false;
    private float[] mTempRotationMatrix = new float[16];
    private float correctionAngle=0,tempCorrectionAngle=0;
    private float _viewrotationOffsetX=0;
    public  int projtype=2;
    ArrayList<PFHotspot> _hotspots = new ArrayList<>();

    /**
     * Turns the rotation vector into the view rotation
     */
    private void updateOrientation(float[] values){
        // Fills the shared matrix from the rotation vector. It then turns about Z by the view
        // offset minus the horizontal drag angle, and last by 90 degrees about X. rotateM
        // post-multiplies, so the order of these turns matters.
        SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
        Matrix.rotateM(rotationMatrix, 0, -_xAngle + _viewrotationOffsetX, 0, 0, 1);
        Matrix.rotateM(rotationMatrix, 0, 90f, 1, 0, 0);

        if (_renderer != null){
            _renderer.setRotation(rotationMatrix);
        }
        if (_renderer != null) {
            requestRender();
        }
    }

    /**
     * Integrates the angular speed of the event into the cumulative view rotation
     */
    private void integrateRotation(SensorEvent event){
            // The first event only records its timestamp; the quaternion keeps its previous
            // contents for that call.
            if (timestamp != 0d) {
                // Interval in seconds; for example, events 10,000,000 ns apart give dT = 0.01.
                final double dT = (event.timestamp - timestamp) * NS2S;

                float x = event.values[0];
                // The Y and Z speeds are negated before integration, which flips those axes
                // relative to the sensor frame.
                float y = -event.values[1];
                float z = -event.values[2];
                float omegaMagnitude = (float) Math.sqrt(x * x + y * y + z * z);

                // Below EPSILON the axis is left unnormalised. The turn angle is tiny in that case
                // anyway, since it scales with the magnitude.
                if (omegaMagnitude > EPSILON) {
                    x /= omegaMagnitude;
                    y /= omegaMagnitude;
                    z /= omegaMagnitude;
                }

                // Half the angle turned over dT. For example, at 2 rad/s over 0.01 s, theta/2 =
                // 0.01 rad, giving w = cos(0.01) and an axis part scaled by sin(0.01).
                float thetaOverTwo = (float) (omegaMagnitude * dT * 0.5);
                float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
                float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
                deltaRotationVector[0] = sinThetaOverTwo * x;
                deltaRotationVector[1] = sinThetaOverTwo * y;
                deltaRotationVector[2] = sinThetaOverTwo * z;
                deltaRotationVector[3] = cosThetaOverTwo;
            }
            timestamp = event.timestamp;

            float[] deltaRotationMatrix = new float[16];

            SensorManager.getRotationMatrixFromVector(deltaRotationMatrix, deltaRotationVector);

            gyrorot=deltaRotationMatrix.clone();

            if(!gyroinithappened){
                gyrorotcum=gyrorot.clone();
                gyroinithappened=true;
            }
            else{
                gyrorotcum_temp=gyrorotcum.clone();
                // The new interval rotation multiplies the running total from the left. The total
                // is read from a copy, because multiplyMM's result must not overlap its inputs.
                Matrix.multiplyMM (gyrorotcum,0,gyrorot,0,gyrorotcum_temp,0);
            }

            // Works on a copy, so the 90 degree X turn for display does not enter the running
            // total.
            mTempRotationMatrix=gyrorotcum.clone();

            Matrix.rotateM(mTempRotationMatrix, 0, 90f, 1, 0, 0);
            if (_renderer != null) {
                _renderer.setRotation(mTempRotationMatrix);
            }
    }

    /**
     * Updates video source frame buffer and applies it to texture
     */
    public void onVideoFrame() {

        // Lets the renderer take the new frame, then forces a redraw past the throttle.
        if (_renderer != null)
            _renderer.onVideoFrame();

       requestRenderForced();
    }

    public void updateSource() {
        try {
            // Exceptions from getFrame are swallowed.
            if (_asset != null)
                _asset.getFrame();
        } catch (Exception e) {

        }
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Ignored in TOUCH mode. Otherwise the matrix returned by the sensor manager is turned 90
     * degrees about X in place and sent to the renderer. A redraw is asked for at most every 33 ms
     * by this method's own timer, on top of the requestRender throttle.
     */
    @Override
    public void onSensorUpdate(PFSensorManager sensormanager) {

        if (_mode!=PFNavigationMode.TOUCH) {
            float[] rm=sensormanager.getRotationMatrix();
            Matrix.rotateM(rm, 0, 90f, 1, 0, 0);
            _renderer.setRotation(rm);

            long endTime = System.currentTimeMillis();
            if (endTime - startTime > 33) {
                startTime=endTime;
                requestRender();
            }
        }

    }


    /**
     * Sets the navigation mode
     *
     * @param mode Navigation mode to be used
     */
    public void setNavigationMode(PFNavigationMode mode) {
        // Without a rotation sensor the requested mode is ignored and TOUCH is forced.
        if(_sensorRotationVector==null){
            _mode=PFNavigationMode.TOUCH;
            _renderer.setOrientationOffset(0,_activity.getResources().getConfiguration().orientation) ;
            return;
        }

        _mode=mode;

        // Switching to TOUCH rebuilds the matrix from the stored drag angles at once. Switching to
        // MOTION only restores the display offset and leaves the rotation to the next sensor
        // event.
        if (_mode == PFNavigationMode.TOUCH) {
             _renderer.setOrientationOffset(0,_activity.getResources().getConfiguration().orientation) ;
            float[] rotationMatrix = new float[16];
            Matrix.setIdentityM(rotationMatrix, 0);
            Matrix.rotateM(rotationMatrix, 0, -_yAngle, 1, 0, 0);
            Matrix.rotateM(rotationMatrix, 0, -_xAngle + 90f+_viewrotationOffsetX, 0, 1, 0);

            _renderer.setRotation(rotationMatrix);
        }else{
            _renderer.setOrientationOffset(_rotationOffset,_activity.getResources().getConfiguration().orientation) ;
        }
    }

    /**
     * Sets the current field of view.
     *
     * @param fov Field of View angle
     */
    public void setFieldOfView(float fov) {
        _fov = fov;
        _renderer.setFov(_fov);
    }

    /**
     * Moves the Y axis rotation by the amount of degrees specified
     *
     * @param rotation Y axis rotation
     */
    public void setViewRotationOffsetX(float rotation) {

        // Applied at once in TOUCH mode; in MOTION mode it takes effect the next time
        // updateOrientation runs.
        _viewrotationOffsetX = rotation;

        if(_mode==PFNavigationMode.TOUCH){

            _renderer.setOrientationOffset(0,_activity.getResources().getConfiguration().orientation) ;

            float[] rotationMatrix = new float[16];
            Matrix.setIdentityM(rotationMatrix, 0);
            Matrix.rotateM(rotationMatrix, 0, -_yAngle, 1, 0, 0);
            Matrix.rotateM(rotationMatrix, 0, -_xAngle + 90f+_viewrotationOffsetX, 0, 1, 0);

            _renderer.setRotation(rotationMatrix);
        }
    }

    @Override
    public void setViewRotation(float rotation) {
        _renderer.setViewRotation(rotation);
    }
    /**
     * Drag deltas in degrees from the latest move event.
     */
    float _dx=0f;
    float _dy=0f;
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // MotionEvent reports input details from the touch screen
        // and other input controls. In this case, you are only
        // interested in events where the touch position changed.

        float x = e.getX();
        float y = e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // Pixels become degrees through TOUCH_SCALE_FACTOR; for example, a 50 px drag adds
                // 5 degrees.
                _xAngle += ((x - _previousX) * TOUCH_SCALE_FACTOR);
                _dx=((x - _previousX) * TOUCH_SCALE_FACTOR);
                _dy=((y- _previousY) * TOUCH_SCALE_FACTOR);
                _yAngle += ((y- _previousY) * TOUCH_SCALE_FACTOR);
                // In MOTION mode a drag only updates the angles and the stored position, and the
                // 33 ms wait below is skipped.
                if (_mode == PFNavigationMode.MOTION){
                    _previousX = x;
                    _previousY = y;
                    break;
                }

                float[] rotationMatrix = new float[16];

                Matrix.setIdentityM(rotationMatrix, 0);
                // The vertical drag tilts about X first; the heading is then set about Y, with 90
                // degrees plus the view offset added.
                Matrix.rotateM(rotationMatrix, 0, -_yAngle, 1, 0, 0);
                Matrix.rotateM(rotationMatrix, 0, -_xAngle + 90f+_viewrotationOffsetX, 0, 1, 0);



                _renderer.setRotation(rotationMatrix);

                requestRender();
                // fall through
            default:
                // Every non-move event, and touch-mode moves through the fall-through, wait 33 ms
                // on the calling thread before storing the position. A down event therefore makes
                // the next move's delta start at the touch-down point.
                try {
                    Thread.sleep(33);
                } catch (InterruptedException ie) {
                    ie.printStackTrace();
                }
                _previousX = x;
                _previousY = y;

                break;
        }
        return true;
    }

    /**
     * Informs the view that a frame has changed
     *
     * @param b True if a frame change has been detected
     */
    public void drawingFrame(boolean b) {
        _drawingFrame = b;
    }

    /**
     * Sets the video mode of the camera.
     *
     */
    public void setMode(int mode, float aspect) {
        if (_renderer != null)
            _renderer.setMode(mode, aspect);
    }

    @Override
    public void setFormat(int format) {
        if (_renderer != null){
            _renderer.setFormat(format);
        }
    }

    /**
     * Degrees of rotation per pixel dragged.
     */
    private final static float TOUCH_SCALE_FACTOR = 0.1f;
}
