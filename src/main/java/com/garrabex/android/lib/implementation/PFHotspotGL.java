/*
 * Hotspot drawn with OpenGL ES 2.0. It holds a size, two rotation angles, a tag, an enabled flag
 * and an optional click listener. On the first render call on the GL thread, it turns its bitmap
 * into a texture. render also binds that texture to unit 0, enables alpha blending and advances
 * the pulse animation that animate starts. release deletes the texture and drops the bitmap.
 */
package com.garrabex.android.lib.implementation;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.garrabex.android.lib.PFHotspot;
import com.garrabex.android.lib.PFHotspotClickListener;

import javax.microedition.khronos.opengles.GL10;

public class PFHotspotGL implements PFHotspot {

    private int _tag = 0;

    public int _red = 0;
    public int _green = 0;
    public int _blue = 0;
    public float _radius = 1.0f;

    /**
     * Size saved when a pulse starts; the pulse grows from this size and settles back to it.
     */
    public float _radiusorg = 1.0f;

    public float _rotx = 0.0f;
    public float _roty = 0.0f;
    private float _rotz = 0.0f;

    /**
     * animatedir is +1 while the pulse grows and -1 while it shrinks.
     */
    public float animatedir = 1.0f;
    public boolean animating = false;

    public PFHotspotClickListener _listener = null;

    public boolean _enabled = true;
    public boolean _ishit = false;

    private Bitmap _image = null;
    private int _texture = -1;
    private int _textureId = -1;

    public PFHotspotGL() {
    }

    @Override
    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    @Override
    public void setSize(float size) {
        _radius = size;
    }

    @Override
    public void setCoordinates(float rotY, float rotX, float rotZ) {
        _rotx = rotX;
        _roty = rotY;
    }

    @Override
    public void setTag(int tag) {
        _tag = tag;
    }

    @Override
    public int getTag() {
        return _tag;
    }

    public int hittest() {
        return 0;
    }

    @Override
    public void setClickListener(PFHotspotClickListener listener) {
        _listener = listener;
    }

    @Override
    public void animate() {
        // A second call during a running pulse is ignored. Otherwise _radiusorg would capture an
        // already enlarged size and the hotspot would stay bigger.
        if (!animating) {
            _radiusorg = _radius;
            animating = true;
        }
    }

    public void setImage(Bitmap image) {
        _image = image;
    }

    public int loadGLTextureFromBitmap(Bitmap bitmap, GL10 gl) {
        int[] textureNumber = new int[1];
        GLES20.glGenTextures(1, textureNumber, 0);
        int textureId = textureNumber[0];

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);

        // Set filtering
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

        // Set wrapping mode
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // Uploads the bitmap as mip level 0 only, which suits the non-mipmapped linear
        // minification filter set above.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);

        return textureId;
    }	

    public void render(GL10 gl) {
        // The upload waits until render because GL calls need the current GL context. _texture
        // stays -1 until a bitmap has been set.
        if ((_texture == -1) && (_image != null))
            _texture = loadGLTextureFromBitmap(_image, gl);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, _texture);

        //alpha
        GLES20.glEnable(GLES20.GL_BLEND);
        // GL_ONE as the source factor means the texture colours are taken as already multiplied by
        // alpha.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // Example with _radiusorg 1.0: each frame adds 0.07, giving about 1.07, 1.14, 1.21 and
        // 1.28. At 1.28 the size passes 1.25 and the direction flips. It then steps back down
        // until it drops below 1.0, where the radius snaps to 1.0 and the pulse ends.
        if (animating) {
            _radius += 0.07f * animatedir;

            if (_radius > _radiusorg * 1.25)
                animatedir = -1.0f;

            if (_radius < _radiusorg) {
                animating = false;
                animatedir = 1.0f;
                _radius = _radiusorg;
            }
        }
    }

    public void release(GL10 gl) {
        int[] textures = new int[] { _texture };
        GLES20.glDeleteTextures(1, textures, 0);
        _image = null;
    }	

}
