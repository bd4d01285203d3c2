package com.garrabex.android.lib.implementation;

import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmManagerClient;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.TextureView;

import com.garrabex.android.lib.PFAsset;
import com.garrabex.android.lib.PFAssetObserver;
import com.garrabex.android.lib.PFAssetStatus;

/**
 * One object acts as the PFAsset and as the listener for the texture view, media player, DRM
 * client and frame callbacks, so all their events arrive here.
 */
public class PFVideoAssetLegacy implements TextureView.SurfaceTextureListener,
        PFAsset,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener,
        DrmManagerClient.OnErrorListener,
        SurfaceTexture.OnFrameAvailableListener {

    private PFAssetObserver _observer = null;
    private PFAssetStatus _assetStatus;
    private int _status = 0;

    private int[] _textureArray;

    private String _url;// url to the asset

    private MediaPlayer _mediaPlayer;
    private TextureView _textureView;
    private Context _context;
    private Uri _uri;
    private PFAssetListener _assetListener;

    private boolean initialized;
    private boolean autotriggerplay;

    public PFVideoAssetLegacy(Context context, Uri uri) {
        _context = context;
        _uri = uri;
        _assetListener = null;

        initialized = false;
        autotriggerplay = false;

        // A new asset starts in the ERROR status.
        _assetStatus = PFAssetStatus.ERROR;

    }

    private void init() {
        // The view is bound to the stored context, and registering this object routes the surface
        // texture lifecycle callbacks below to it.
        _textureView = new TextureView(_context);
        _textureView.setSurfaceTextureListener(this);
    }

    @Override
    public void play() {

    }

    @Override
    public void stop() {

    }

    @Override
    public void pause() {

    }

    @Override
    public float getPlaybackTime() {

        return 0;
    }

    @Override
    public void setPLaybackTime(float value) {

    }

    @Override
    public float getDuration() {

        return 0;
    }

    @Override
    public String getUrl() {

        return null;
    }

    @Override
    public PFAssetStatus getStatus() {

        return null;
    }

    @Override
    public int getDownloadProgress() {
        return 0;
    }

    @Override
    public void release() {

    }

    @Override
    public void setVolume(float volume) {

    }

    @Override
    public void enableLoop(boolean bLoop) {

    }

    public void getFrame() {

        // The TextureView is created lazily on a frame request rather than in the constructor, so
        // building an asset creates no view.
        if (!initialized) {
            init();
        }
    }

    // TextureView.SurfaceTextureListener:
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {

        // Returning false tells TextureView not to release the SurfaceTexture when the view is
        // destroyed, leaving its release to this object.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    //MediaPlayer.OnPreparedListener:
    @Override
    public void onPrepared(MediaPlayer mp) {

    }

    //MediaPlayer.OnCompletionListener:
    @Override
    public void onCompletion(MediaPlayer mp) {

    }

    //MediaPlayer.OnVideoSizeChangedListener:
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {

    }

    //DrmManagerClient.OnErrorListener:
    @Override
    public void onError(DrmManagerClient client, DrmErrorEvent event) {

    }

    //SurfaceTexture.OnFrameAvailableListener:
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {

    }
}
