/*
 * Renders PFViewGL's scene on the GL thread. Each frame first frees textures queued for removal,
 * rebuilds the sphere mesh if the view's projection type changed, refreshes the video texture,
 * then draws one or two eye viewports. Other threads change state only through setters: the
 * synchronized ones rebuild the view matrix or queue objects, and only onDrawFrame makes the GL
 * calls that free them. The view matrix combines the screen roll, the sensor or touch rotation and
 * the view's yaw offset; getOrientation and the hit test read the view direction back out of it.
 */
package com.garrabex.android.lib.implementation;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;

import com.garrabex.android.lib.PFHotspot;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * PFViewGL's renderer. It draws the asset's video texture, or an injected image, on the inside
 * of a sphere around the camera, then the blind spot image and the hotspots, for one view or for
 * both eyes side by side. Angles are in degrees; a view direction of horizontal 0 and vertical 0
 * looks along -Z.
 */
public class PFRenderer implements GLSurfaceView.Renderer {
    /**
     * Frame layouts for setFormat: one picture, or a stereo pair whose halves go to the eyes.
     */
    public static final int FORMAT_MONO = 0;
    /**
     * Top-bottom gives eye 0 the top half and eye 1 the bottom half; side-by-side gives eye 0 the
     * left half and eye 1 the right.
     */
    public static final int FORMAT_STEREO_TOP_BOTTOM = 1;
    public static final int FORMAT_STEREO_SIDE_BY_SIDE = 2;
    /**
     * The view's projtype for a 180 degree video; 2, the default, is a full 360 one.
     */
    public static final int PROJECTION_180 = 1;

    private static final float SPHERE_RADIUS = 10f;
    /**
     * Hotspots at 5 and the blind spot at 9 lie inside the sphere of radius 10, and all lie within
     * the projection's 0.1 to 100 depth range.
     */
    private static final float HOTSPOT_DISTANCE = 5f;
    private static final float BLINDSPOT_DISTANCE = 9f;
    private static final float BLINDSPOT_SIZE = 5f;
    /**
     * Bytes per interleaved vertex: three position floats, then two texture coordinates, matching
     * the buffer offsets 0 and 3 used in draw.
     */
    private static final int STRIDE = 5 * 4;

    // Directions of PFHotspot's positions, by their value: horizontal and vertical degrees.
    private static final float[] POSITION_HORIZONTAL = {0, 180, -90, 90, 0, 0, 0, 180, -90, 90, 0, 180, -90, 90};
    private static final float[] POSITION_VERTICAL = {0, 0, 0, 0, 90, -90, 45, 45, 45, 45, -45, -45, -45, -45};

    /**
     * uTexRect maps the mesh's 0 to 1 texture coordinates into a sub-rectangle: xy is its origin
     * and zw its size, and a negative size mirrors it.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMVP;\n" +
            "uniform vec4 uTexRect;\n" +
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = uMVP * aPosition;\n" +
            "  vTexCoord = uTexRect.xy + aTexCoord * uTexRect.zw;\n" +
            "}\n";
    /**
     * The video arrives as an external OES texture, which needs this extension and
     * samplerExternalOES instead of sampler2D.
     */
    private static final String VIDEO_FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision mediump float;\n" +
            "uniform samplerExternalOES sTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";
    /**
     * Used for ordinary 2D textures: the injected image, the blind spot and the hotspots.
     */
    private static final String IMAGE_FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "uniform sampler2D sTexture;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_FragColor = texture2D(sTexture, vTexCoord);\n" +
            "}\n";

    private final PFViewGL _view;

    /**
     * _rotation comes from setRotation and feeds _viewMatrix. _projection, _mvp, _model and
     * _placeTemp are per-draw scratch written only by drawEye and place, and _temp is written only
     * by updateViewMatrix.
     */
    private final float[] _rotation = new float[16];
    private final float[] _viewMatrix = new float[16];
    private final float[] _projection = new float[16];
    private final float[] _mvp = new float[16];
    private final float[] _model = new float[16];
    private final float[] _temp = new float[16];
    private final float[] _placeTemp = new float[16];

    private float _fov = 80f;
    /**
     * Screen rotation in degrees, applied as a roll about the view axis.
     */
    private int _orientationOffset = 0;
    private float _viewRotation = 0f;
    private int _mode = 0;
    /**
     * 0 means each eye uses its own viewport's width-to-height ratio.
     */
    private float _aspect = 0f;
    private int _format = FORMAT_MONO;
    /**
     * These start at 1 so the aspect division has a nonzero height before onSurfaceChanged runs.
     */
    private int _width = 1;
    private int _height = 1;
    /**
     * Set from the frame callback's thread and read on the GL thread. Until it is set, only the
     * blind spot and hotspots are drawn over the clear colour.
     */
    private volatile boolean _videoFrame = false;
    private boolean _hitOnFocus = false;

    // The injected image and the blind spot keep their textures as hotspots do.
    private PFHotspotGL _image;
    private PFHotspotGL _blindSpot;
    private int _blindSpotPosition = PFHotspot.DownPosition;
    private float _blindSpotScale = 1f;

    /**
     * _hotspots is guarded by this object's lock. Removed hotspots and replaced images wait in
     * _removedHotspots because their textures are freed in onDrawFrame on the GL thread.
     */
    private final ArrayList<PFHotspotGL> _hotspots = new ArrayList<>();
    private final ArrayList<PFHotspotGL> _removedHotspots = new ArrayList<>();

    private FloatBuffer _sphere;
    private int _sphereVertices;
    /**
     * The projection type that _sphere was built for; a different value from getProjection makes
     * onDrawFrame rebuild the mesh.
     */
    private int _sphereProjection = -1;
    private FloatBuffer _square;
    private int _videoProgram;
    private int _imageProgram;
    private boolean _released = false;

    public PFRenderer(PFViewGL view) {
        _view = view;
        Matrix.setIdentityM(_rotation, 0);
        // With the identity rotation, the first view looks along -Z before any sensor or touch
        // input.
        updateViewMatrix();
    }

    /**
     * Has the view's asset bind its video texture with the newest frame.
     */
    protected void updateSource() {
        _view.updateSource();
    }

    protected int getProjection() {
        // Read on every frame, so changing projtype on the view swaps the mesh on the next frame.
        return _view.projtype;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // The programs are built here because a GL context exists only from this callback on, and
        // a recreated context calls it again.
        _videoProgram = createProgram(VERTEX_SHADER, VIDEO_FRAGMENT_SHADER);
        _imageProgram = createProgram(VERTEX_SHADER, IMAGE_FRAGMENT_SHADER);
        // The unit square used for the blind spot and every hotspot; draw uses six of its
        // vertices, two triangles.
        _square = new PFSquareMesh(1f, 1f).createInterleaved();
        GLES20.glClearColor(0f, 0f, 0f, 1f);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        _width = width;
        // Clamped to 1 so the width / _height division in drawEye stays finite when the surface
        // briefly has zero height.
        _height = Math.max(height, 1);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Freeing the queue and checking _released under the lock keeps removeHotspot,
        // replaceImage and release from changing the list while it is iterated.
        synchronized (this) {
            for (PFHotspotGL hotspot : _removedHotspots) {
                hotspot.release(gl);
            }
            _removedHotspots.clear();
            if (_released) {
                // After release, the programs are deleted once on the GL thread and every later
                // frame returns before drawing; resetting _videoProgram to 0 keeps the deletion
                // from running twice.
                if (_videoProgram != 0) {
                    GLES20.glDeleteProgram(_videoProgram);
                    GLES20.glDeleteProgram(_imageProgram);
                    _videoProgram = 0;
                }
                return;
            }
        }

        int projection = getProjection();
        // Example: a 180 view gets a 50 by 50 PF180Mesh, and switching projtype to 2 builds a 32
        // by 32 PFSphereMesh on the next frame. The index count is later passed to glDrawArrays,
        // so the interleaved buffer holds one vertex per index.
        if (_sphere == null || projection != _sphereProjection) {
            PFMesh mesh = projection == PROJECTION_180
                    ? new PF180Mesh(SPHERE_RADIUS, 50, 50)
                    : new PFSphereMesh(SPHERE_RADIUS, 32, 32);
            _sphere = mesh.createInterleaved();
            _sphereVertices = mesh.getNumberOfIndices();
            _sphereProjection = projection;
        }

        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Unit 0 matches the sTexture sampler value that draw sets.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // While an image is injected, the video texture is left untouched.
        if (_image == null) {
            updateSource();
        }

        // The hit test runs once per frame, before drawing, against the current view direction.
        if (_hitOnFocus) {
            hitTest();
        }

        // Example: width 1081 gives eye 0 x 0 and width 540, and eye 1 x 540 and width 541, so the
        // odd pixel goes to the right eye.
        if (_mode == 2) {
            drawEye(gl, 0, 0, _width / 2);
            drawEye(gl, 1, _width / 2, _width - _width / 2);
        } else {
            drawEye(gl, 0, 0, _width);
        }
    }

    private void drawEye(GL10 gl, int eye, int x, int width) {
        GLES20.glViewport(x, 0, width, _height);
        // Example: a 1080x1200 surface in mode 2 gives each eye 540 / 1200 = 0.45 unless setMode
        // forced an aspect.
        float aspect = _aspect > 0 ? _aspect : (float) width / _height;
        Matrix.perspectiveM(_projection, 0, _fov, aspect, 0.1f, 100f);

        // The picture's part for this eye, in image coordinates with v = 0 at the top.
        float rx = 0, ry = 0, rw = 1, rh = 1;
        // Example: top-bottom eye 1 samples v from 0.5 to 1, the lower half; side-by-side eye 1
        // samples u from 0.5 to 1.
        if (_format == FORMAT_STEREO_TOP_BOTTOM) {
            rh = 0.5f;
            ry = eye * 0.5f;
        } else if (_format == FORMAT_STEREO_SIDE_BY_SIDE) {
            rw = 0.5f;
            rx = eye * 0.5f;
        }

        // The sphere has no model matrix and is centred on the camera, so only the view's rotation
        // moves it.
        Matrix.multiplyMM(_mvp, 0, _projection, 0, _viewMatrix, 0);
        // The sphere is seen from inside, so u runs backwards; video frames and bitmaps both
        // have v = 0 at the top.
        PFHotspotGL image = _image;
        if (image != null) {
            image.render(gl);
            // Example: for mono, u runs from 1 down to 0; for side-by-side eye 0, rx + rw is 0.5
            // and du is -0.5, so u runs from 0.5 to 0.
            draw(_imageProgram, _sphere, _sphereVertices, _mvp, rx + rw, ry, -rw, rh);
        } else if (_videoFrame) {
            draw(_videoProgram, _sphere, _sphereVertices, _mvp, rx + rw, ry, -rw, rh);
        }

        PFHotspotGL blindSpot = _blindSpot;
        if (blindSpot != null) {
            blindSpot.render(gl);
            place(POSITION_HORIZONTAL[_blindSpotPosition], POSITION_VERTICAL[_blindSpotPosition],
                    BLINDSPOT_DISTANCE, BLINDSPOT_SIZE * _blindSpotScale);
            // The square's origin is at the bottom left, so v starts at 1 and steps -1 to put the
            // bitmap's top row at the top.
            draw(_imageProgram, _square, 6, _mvp, 0, 1, 1, -1);
        }
        // Locked while drawing so removeHotspot and createHotspot cannot change the list during
        // the loop.
        synchronized (this) {
            for (PFHotspotGL hotspot : _hotspots) {
                // Binds the hotspot's texture, uploading it first, turns blending on and moves
                // its pulse on.
                hotspot.render(gl);
                place(hotspot._roty, hotspot._rotx, HOTSPOT_DISTANCE, hotspot._radius);
                draw(_imageProgram, _square, 6, _mvp, 0, 1, 1, -1);
            }
        }
        // Turned off so that the next eye's sphere is drawn without blending.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * Sets _mvp for a unit square centred on the given direction, facing the camera, with its
     * origin at the bottom left.
     */
    private void place(float horizontal, float vertical, float distance, float size) {
        // Applied to a vertex in reverse order: centre the square on the origin, scale it, push it
        // distance along -Z, tilt it by vertical about X, then turn it by -horizontal about Y.
        // Example: horizontal 90, vertical 0 and distance 5 centre it at (5, 0, 0), on +X.
        Matrix.setIdentityM(_model, 0);
        Matrix.rotateM(_model, 0, -horizontal, 0, 1, 0);
        Matrix.rotateM(_model, 0, vertical, 1, 0, 0);
        Matrix.translateM(_model, 0, 0, 0, -distance);
        Matrix.scaleM(_model, 0, size, size, 1);
        Matrix.translateM(_model, 0, -0.5f, -0.5f, 0);
        // Model, then view, then projection: the same order as the sphere's MVP, with the model
        // added.
        Matrix.multiplyMM(_placeTemp, 0, _viewMatrix, 0, _model, 0);
        Matrix.multiplyMM(_mvp, 0, _projection, 0, _placeTemp, 0);
    }

    private void draw(int program, FloatBuffer vertices, int count, float[] mvp,
                      float u, float v, float du, float dv) {
        GLES20.glUseProgram(program);
        // Locations are looked up on every call, so one method serves both programs.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "sTexture"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uMVP"), 1, false, mvp, 0);
        GLES20.glUniform4f(GLES20.glGetUniformLocation(program, "uTexRect"), u, v, du, dv);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        // Client-side arrays: the buffer's position selects where each attribute starts, float 0
        // for position and float 3 for the texture coordinates, with STRIDE between vertices.
        vertices.position(0);
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, STRIDE, vertices);
        vertices.position(3);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, STRIDE, vertices);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, count);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
    }

    private static int createProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, createShader(GLES20.GL_VERTEX_SHADER, vertexSource));
        GLES20.glAttachShader(program, createShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource));
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged, and the program id is returned all the same.
        if (status[0] != GLES20.GL_TRUE) {
            Log.e("Garrabex", "Could not link program: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int createShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile is only logged, and the shader id is still attached by createProgram.
        if (status[0] != GLES20.GL_TRUE) {
            Log.e("Garrabex", "Could not compile shader: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * Marks the enabled hotspot under the view's centre hit, telling its listener once, on the
     * main thread, until the centre leaves it.
     */
    private void hitTest() {
        // The direction is read first, under getOrientation's own lock, and the hotspot loop then
        // takes the lock again.
        float[] direction = getOrientation();
        ArrayList<PFHotspotGL> hit = new ArrayList<>();
        synchronized (this) {
            for (PFHotspotGL hotspot : _hotspots) {
                double h = Math.toRadians(hotspot._roty);
                double v = Math.toRadians(hotspot._rotx);
                // The dot product of the view direction with the hotspot's unit direction (sin h
                // cos v, sin v, -cos h cos v), the direction that place gives it. Example: a
                // hotspot at 0, 0 seen while looking along -Z gives cos 1 and angle 0.
                double cos = direction[0] * Math.sin(h) * Math.cos(v) + direction[1] * Math.sin(v)
                        - direction[2] * Math.cos(h) * Math.cos(v);
                // Clamping keeps rounding just past ±1 from making acos return NaN.
                double angle = Math.acos(Math.max(-1, Math.min(1, cos)));
                // A hotspot counts as under the centre within half its square's angular width:
                // size 1 at distance 5 gives atan(0.5 / 5), about 5.7 degrees. A disabled hotspot
                // is never under.
                boolean under = hotspot._enabled && angle <= Math.atan(hotspot._radius / 2 / HOTSPOT_DISTANCE);
                // Only the change from not under to under is collected, so keeping the centre on a
                // hotspot reports it once.
                if (under && !hotspot._ishit) {
                    hit.add(hotspot);
                }
                hotspot._ishit = under;
            }
        }
        // Listeners are posted after the lock is released, so a listener that removes a hotspot
        // never runs inside the loop above.
        for (PFHotspotGL hotspot : hit) {
            if (hotspot._listener != null) {
                _view.post(() -> hotspot._listener.onClick(hotspot));
            }
        }
    }

    private void updateViewMatrix() {
        // The screen's rotation turns the picture around the view axis, and the view rotation
        // turns the scene around its vertical axis.
        Matrix.setRotateM(_temp, 0, -_orientationOffset, 0, 0, 1);
        Matrix.multiplyMM(_viewMatrix, 0, _temp, 0, _rotation, 0);
        Matrix.rotateM(_viewMatrix, 0, _viewRotation, 0, 1, 0);
    }

    public synchronized void setRotation(float[] rotation) {
        // Needs at least 16 floats in column-major order, as android.opengl.Matrix uses; the
        // values are copied, so the caller may reuse its array.
        System.arraycopy(rotation, 0, _rotation, 0, 16);
        updateViewMatrix();
    }

    public synchronized void setOrientationOffset(int offset, int orientation) {
        _orientationOffset = offset;
        updateViewMatrix();
    }

    public synchronized void setViewRotation(float rotation) {
        _viewRotation = rotation;
        updateViewMatrix();
    }

    public void setFov(float fov) {
        // Read by the next drawEye as the vertical field of view in degrees for perspectiveM.
        _fov = fov;
    }

    /**
     * Mode 2 draws both eyes side by side, 0 one view. An aspect above 0 replaces the viewport's
     * own.
     */
    public void setMode(int mode, float aspect) {
        _mode = mode;
        _aspect = aspect;
    }

    public void setFormat(int format) {
        _format = format;
    }

    /**
     * The asset has a frame to draw.
     */
    public void onVideoFrame() {
        // Nothing here resets the flag, so once a frame has arrived the sphere keeps drawing the
        // video texture's content.
        _videoFrame = true;
    }

    /**
     * The unit vector in the scene that the view's centre points at.
     */
    public synchronized float[] getOrientation() {
        // The view matrix is a rotation: its third row is the camera's +Z axis in the scene.
        return new float[]{-_viewMatrix[2], -_viewMatrix[6], -_viewMatrix[10]};
    }

    public float getHorizontalDegrees() {
        float[] direction = getOrientation();
        // atan2(x, -z): looking along -Z gives 0 and along +X gives 90, which matches place and
        // the position tables.
        return (float) Math.toDegrees(Math.atan2(direction[0], -direction[2]));
    }

    public float getVerticalDegrees() {
        float[] direction = getOrientation();
        // Clamped so rounding above 1 cannot make asin return NaN; looking straight up gives 90.
        return (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, direction[1]))));
    }

    public void setHitOnFocus(boolean focus) {
        _hitOnFocus = focus;
    }

    public synchronized PFHotspot createHotspot(Bitmap image) {
        PFHotspotGL hotspot = new PFHotspotGL();
        hotspot.setImage(image);
        // Added under the lock, so the next frame's hotspot loop and hit test include it.
        _hotspots.add(hotspot);
        return hotspot;
    }

    public synchronized void removeHotspot(PFHotspot hotspot) {
        // A hotspot that is not in the list, or is removed a second time, is ignored, so its
        // texture is queued for freeing only once. The cast cannot fail, because only PFHotspotGL
        // objects enter _hotspots.
        if (_hotspots.remove(hotspot)) {
            _removedHotspots.add((PFHotspotGL) hotspot);
        }
    }

    /**
     * Shows the image on the sphere instead of the video; null shows the video again.
     */
    public synchronized void injectImage(Bitmap image) {
        _image = replaceImage(_image, image);
    }

    public synchronized void setBlindSpotImage(Bitmap image) {
        _blindSpot = replaceImage(_blindSpot, image);
    }

    /**
     * The old image's texture is freed on the GL thread's next frame.
     */
    private PFHotspotGL replaceImage(PFHotspotGL old, Bitmap image) {
        // Callers hold this object's lock, because _removedHotspots is shared with onDrawFrame.
        if (old != null) {
            _removedHotspots.add(old);
        }
        if (image == null) {
            return null;
        }
        // Each image gets a new holder, so the old one's texture can be freed on its own.
        PFHotspotGL holder = new PFHotspotGL();
        holder.setImage(image);
        return holder;
    }

    public void setBlindSpotPosition(int position) {
        // Must be 0 to 13, since drawEye indexes the direction tables with it.
        _blindSpotPosition = position;
    }

    public void setBlindSpotScale(float scale) {
        // Multiplies BLINDSPOT_SIZE: scale 2 draws a 10-unit square at distance 9.
        _blindSpotScale = scale;
    }

    /**
     * GL objects can only be freed on the GL thread: they go on its next frame, or with its
     * context.
     */
    public synchronized void release() {
        _released = true;
        // Every object holding a texture is queued; the next onDrawFrame frees them, deletes the
        // programs and stops drawing.
        _removedHotspots.addAll(_hotspots);
        _hotspots.clear();
        _image = replaceImage(_image, null);
        _blindSpot = replaceImage(_blindSpot, null);
    }
}
