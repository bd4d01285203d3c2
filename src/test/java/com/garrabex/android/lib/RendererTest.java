/*
 * Tests the panorama view library under Robolectric by taking a view's private renderer through
 * reflection and driving its surface and frame callbacks by hand. Touch is faked with
 * down-then-move events, and sensor input comes through the shadow sensor manager. Frames that
 * call hotspot listeners run on a separate thread, so the tests can check that clicks are posted
 * to the main looper.
 */
package com.garrabex.android.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.garrabex.android.lib.implementation.PFRenderer;
import com.garrabex.android.lib.implementation.PFSensorManager;
import com.garrabex.android.lib.implementation.PFViewGL;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Jobs 17 to 19: the 360 view, its overlays and the VR view. No GL surface is made under
 * Robolectric, so the tests call the renderer as the GL thread would.
 */
@RunWith(RobolectricTestRunner.class)
public class RendererTest {
    private Activity activity;
    /**
     * One small blank bitmap serves as the texture for every hotspot, injected image and blind
     * spot.
     */
    private final Bitmap image = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);

    @Before
    public void setUp() {
        activity = Robolectric.setupActivity(Activity.class);
    }

    private static GLSurfaceView.Renderer renderer(PFView view) {
        // The renderer sits in a private field named _renderer; the surface callbacks run once at
        // 800 by 400, so later onDrawFrame calls have a viewport.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(view, "_renderer");
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 800, 400);
        return renderer;
    }

    private static void drag(PFView view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share one time and the down is at the origin, so the move reports the full x
        // and y as a single drag step.
        view.getView().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.getView().onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
    }

    @Test
    public void touchTurnsTheViewItsDegreesAndOrientation() {
        PFView view = PFObjectFactory.view(activity);
        view.setViewRotationOffsetX(0);
        assertEquals(90f, view.getHorizontalDegrees(), 0.01f);
        assertEquals(0f, view.getVerticalDegrees(), 0.01f);

        drag(view, 100, 100);
        // A 100 by 100 pixel drag turns the view 10 degrees each way: horizontal falls from 90 to
        // 80 and vertical rises from 0 to 10.
        assertEquals(80f, view.getHorizontalDegrees(), 0.01f);
        assertEquals(10f, view.getVerticalDegrees(), 0.01f);
        view.setViewRotationOffsetX(0);
        assertEquals(80f, view.getHorizontalDegrees(), 0.01f);
        double h = Math.toRadians(80);
        double v = Math.toRadians(10);
        // Expected unit vector for heading h and pitch v: x = cos v sin h, y = sin v, z = -cos v
        // cos h; at 80 and 10 degrees that is about 0.970, 0.174, -0.171.
        assertArrayEquals(new float[]{(float) (Math.cos(v) * Math.sin(h)), (float) Math.sin(v),
                (float) (-Math.cos(v) * Math.cos(h))}, view.getOrientation(), 0.0001f);
    }

    @Test
    public void sensorUpdatesTurnTheViewInMotionMode() {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The shadow game rotation vector sensor is registered before the view is made, and the
        // same sensor object is put on the event fed below.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(sensor);
        PFViewGL view = (PFViewGL) PFObjectFactory.view(activity);
        assertEquals(0f, view.getVerticalDegrees(), 0.01f);

        // A device lying flat with its screen up looks straight down.
        new PFSensorManager(view).onSensorChanged(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(new float[]{0, 0, 0}).build());
        assertEquals(-90f, view.getVerticalDegrees(), 0.01f);
    }

    /**
     * Draws a frame on a thread of its own, as GLSurfaceView's GL thread does, then lets the main
     * thread run what it was handed.
     */
    private static void frame(GLSurfaceView.Renderer renderer) throws InterruptedException {
        Thread gl = new Thread(() -> renderer.onDrawFrame(null));
        gl.start();
        gl.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hitOnFocusCallsOnlyTheHotspotAtTheCentreOnceOnTheMainThread() throws InterruptedException {
        PFView view = PFObjectFactory.view(activity);
        activity.setContentView(view.getView());
        view.setViewRotationOffsetX(0);
        GLSurfaceView.Renderer renderer = renderer(view);
        List<Integer> hits = new ArrayList<>();
        // A click counts only when the listener runs on the main thread, where it may touch views.
        PFHotspotClickListener listener = hotspot -> {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                hits.add(hotspot.getTag());
            }
        };
        // Three hotspots: one at the 90-degree heading in focus, one at 0 degrees, and a disabled
        // one at the centre that must never fire.
        PFHotspot centre = view.createHotspot(image);
        centre.setCoordinates(90, 0, 0);
        centre.setTag(1);
        centre.setClickListener(listener);
        PFHotspot aside = view.createHotspot(image);
        aside.setCoordinates(0, 0, 0);
        aside.setTag(2);
        aside.setClickListener(listener);
        PFHotspot disabled = view.createHotspot(image);
        disabled.setCoordinates(90, 0, 0);
        disabled.setTag(3);
        disabled.setEnabled(false);
        disabled.setClickListener(listener);

        // Two frames with the centre hotspot in focus still give one hit, so a focused hotspot
        // fires once, not on every frame.
        view.setHitOnFocus(true);
        frame(renderer);
        frame(renderer);
        assertEquals(List.of(1), hits);

        view.removeHotspot(centre);
        frame(renderer);
        // After the centre hotspot is removed, a 900 pixel drag turns the heading 90 degrees, from
        // 90 to 0, bringing the aside hotspot into focus.
        drag(view, 900, 0);
        frame(renderer);
        assertEquals(List.of(1, 2), hits);
    }

    @Test
    public void framesRunInStereoModeAndWithAnInjectedImageAndBlindSpot() {
        PFView view = PFObjectFactory.view(activity);
        view.displayAsset(PFObjectFactory.assetFromUri(activity, android.net.Uri.parse("file:///clip.mp4"), null));
        GLSurfaceView.Renderer renderer = renderer(view);
        // This test asserts nothing; it passes as long as each frame in this mode and side-by-side
        // format, and after the overlays are set, draws without throwing.
        view.setMode(2, 0f);
        view.setFormat(PFRenderer.FORMAT_STEREO_SIDE_BY_SIDE);
        renderer.onDrawFrame(null);

        view.injectImage(image);
        view.setBlindSpotImage(image);
        view.setBlindSpotPosition(PFHotspot.DownPosition);
        view.setBlindSpotScale(2f);
        PFHotspot pulsing = view.createHotspot(image);
        pulsing.animate();
        renderer.onDrawFrame(null);
        view.release();
        // A frame drawn after release must still return without error.
        renderer.onDrawFrame(null);
    }

    @Test
    public void vrViewDrawsTheAssetForBothEyes() {
        PFView vr = PFObjectFactory.vr(activity);
        vr.displayAsset(PFObjectFactory.assetFromUri(activity, android.net.Uri.parse("file:///clip.mp4"), null));
        renderer(vr).onDrawFrame(null);
        // The VR view starts at a heading of 0, unlike the 360 view, which reads 90 after
        // setViewRotationOffsetX(0).
        assertEquals(0f, vr.getHorizontalDegrees(), 0.01f);
    }
}
