/*
 * Stand-in for the VR device view: a GLSurfaceView with an OpenGL ES 2.0 context. Its renderer
 * draws both eyes itself.
 */
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class VRView extends GLSurfaceView {
    public VRView(Context context) {
        super(context);
        setEGLContextClientVersion(2);
    }

    /**
     * The renderer keeps its own clipping planes, so these are not used.
     */
    public void setZPlanes(float zNear, float zFar) {
    }
}
