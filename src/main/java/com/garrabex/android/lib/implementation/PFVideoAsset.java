/*
 * Plays a video from a content Uri, an asset file descriptor, or a URL first downloaded into the
 * app's data directory, feeding decoded frames into an external GL texture. Construction builds a
 * MediaPlayer and starts asynchronous preparation; onPrepared marks the clip ready and starts
 * playback if play was requested earlier. The texture and its Surface are made on the first
 * getFrame call on the GL thread and handed to the current player, or to one built later by load.
 * Statuses go to one observer, directly from player callbacks and control calls, and through the
 * main-thread handler from the download thread and load failures.
 */
package com.garrabex.android.lib.implementation;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.garrabex.android.lib.PFAsset;
import com.garrabex.android.lib.PFAssetObserver;
import com.garrabex.android.lib.PFAssetStatus;
import com.garrabex.android.lib.PFObjectFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * One object acts as the PFAsset and as the listener for the media player and frame callbacks,
 * so all their events arrive here. Times are in milliseconds.
 */
public class PFVideoAsset implements PFAsset,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        SurfaceTexture.OnFrameAvailableListener {

    private PFAssetObserver _observer = null;
    private PFAssetStatus _assetStatus;
    /**
     * A percentage from 0 to 100, written by the download thread and read by getDownloadProgress.
     */
    private int _downloadProgress = 0;

    /**
     * Holds the one GL texture name, made in init.
     */
    private int[] _textureArray;

    /**
     * For a cached or downloaded file, this becomes the local file's path.
     */
    private String _url;// url to the asset

    private MediaPlayer _mediaPlayer;
    private SurfaceTexture _surfaceTexture;
    private Surface _surface;
    private Context _context;
    private Uri _uri;
    /**
     * Used once by load, which closes it after handing it to the player.
     */
    private AssetFileDescriptor _afd;
    private PFAssetListener _assetListener;
    /**
     * Handler on the main looper, used by the download thread and by load failures to report
     * statuses.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * initialized: the GL texture exists. autotriggerplay: play was asked for before preparation
     * ended. prepared: the player may be queried and started.
     */
    private boolean initialized;
    private boolean autotriggerplay;
    private boolean prepared;
    /**
     * Kept so that a player built later in load gets the same settings.
     */
    private boolean loop;
    private float volume = 1.0f;
    /**
     * Written and read on different threads: the frame callback, the download thread and the GL
     * thread.
     */
    private volatile boolean frameAvailable;
    private volatile boolean released;

    private PFVideoAsset(Context context) {
        _context = context;
        _assetListener = null;

        initialized = false;
        autotriggerplay = false;

        // A new asset starts in the ERROR status.
        _assetStatus = PFAssetStatus.ERROR;

    }

    public PFVideoAsset(Context context, Uri uri) {
        this(context);
        _uri = uri;
        _url = uri.toString();
        // load takes the Uri branch here because _afd is still null.
        load();
    }

    public PFVideoAsset(Context context, AssetFileDescriptor afd) {
        this(context);
        _afd = afd;
        load();
    }

    /**
     * Plays the clip from <dataDir>/<md5 of url>.mp4, the file that assetFromUrlExists checks,
     * after downloading it there when it is not there yet.
     */
    public PFVideoAsset(Activity activity, String url) {
        this(activity);
        _url = url;
        // Only the final name counts; a leftover .part file does not.
        File file = new File(activity.getApplicationInfo().dataDir, PFObjectFactory.getMd5Hash(url) + ".mp4");
        if (file.exists()) {
            loadFile(file);
        } else {
            download(file);
        }
    }

    private void loadFile(File file) {
        _uri = Uri.fromFile(file);
        // After this, getUrl reports the local path rather than the remote address.
        _url = file.getPath();
        load();
    }

    private void load() {
        _mediaPlayer = new MediaPlayer();
        _mediaPlayer.setOnPreparedListener(this);
        _mediaPlayer.setOnCompletionListener(this);
        _mediaPlayer.setOnErrorListener(this);
        // Settings made before this player existed are applied to each new one.
        _mediaPlayer.setLooping(loop);
        _mediaPlayer.setVolume(volume, volume);
        // Non-null only if getFrame already ran, as when a download finishes after rendering
        // began; otherwise init attaches the surface later.
        if (_surface != null) {
            _mediaPlayer.setSurface(_surface);
        }
        try {
            if (_afd != null) {
                _mediaPlayer.setDataSource(_afd.getFileDescriptor(), _afd.getStartOffset(), _afd.getLength());
                // The descriptor can be closed once setDataSource returns.
                _afd.close();
            } else {
                _mediaPlayer.setDataSource(_context, _uri);
            }
            // Returns at once; onPrepared or onError follows.
            _mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // A missing descriptor or source ends here too. Posted, so that an observer added
            // after the constructor hears of it.
            post(PFAssetStatus.ERROR);
        }
    }

    /**
     * Downloads on a thread of its own to a partial file that is renamed when complete. Status
     * changes are reported on the main thread.
     */
    private void download(final File file) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Writing under .part means an interrupted download leaves no file under the final
                // name for the constructor to find later.
                File part = new File(file.getPath() + ".part");
                try {
                    URLConnection connection = new URL(_url).openConnection();
                    // getContentLength gives -1 when the length is unknown, and then no
                    // DOWNLOADING progress is posted.
                    long total = connection.getContentLength();
                    InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(part);
                    try {
                        byte[] buffer = new byte[8192];
                        long done = 0;
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            // Checked for each chunk, so release stops the download after the
                            // current read; the exception leads to the cleanup below and reports
                            // DOWNLOADCANCELLED.
                            if (released) {
                                throw new IOException("Download cancelled");
                            }
                            out.write(buffer, 0, n);
                            done += n;
                            // Posts only when the whole percentage changes. Example: for 2,000,000
                            // bytes, 8192 bytes gives 0 and nothing is posted, while 20,000 bytes
                            // reaches 1.
                            if (total > 0 && done * 100 / total != _downloadProgress) {
                                _downloadProgress = (int) (done * 100 / total);
                                post(PFAssetStatus.DOWNLOADING);
                            }
                        }
                    } finally {
                        // Both streams are closed even when the loop throws, and before the
                        // rename.
                        in.close();
                        out.close();
                    }
                    // renameTo reports failure by returning false, so the failure is turned into
                    // an IOException to share the error path.
                    if (!part.renameTo(file)) {
                        throw new IOException("Cannot write " + file);
                    }
                    // The rest runs on the main thread, so the status and the new player are set
                    // up there.
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            _downloadProgress = 100;
                            _url = file.getPath();
                            setStatus(PFAssetStatus.DOWNLOADED);
                            // A release before this runnable runs skips building a player.
                            if (!released) {
                                loadFile(file);
                            }
                        }
                    });
                } catch (IOException e) {
                    // The partial file is removed either way; a release during the download
                    // reports DOWNLOADCANCELLED instead of ERROR.
                    part.delete();
                    post(released ? PFAssetStatus.DOWNLOADCANCELLED : PFAssetStatus.ERROR);
                }
            }
        }).start();
    }

    private void post(final PFAssetStatus status) {
        // Defers setStatus to the main thread, so the observer runs there after the current call
        // returns.
        _handler.post(new Runnable() {
            @Override
            public void run() {
                setStatus(status);
            }
        });
    }

    private void setStatus(PFAssetStatus status) {
        // The status is recorded even with no observer, so getStatus reflects it.
        _assetStatus = status;
        if (_observer != null) {
            _observer.onStatusMessage(this, status);
        }
    }

    public void addObserver(PFAssetObserver observer) {
        // Replaces any earlier observer; only one is told of status changes.
        _observer = observer;
    }

    public void setAssetListener(PFAssetListener listener) {
        _assetListener = listener;
    }

    /**
     * Before the clip is prepared, this only asks for playback to start once it is.
     */
    @Override
    public void play() {
        // Example: play right after construction only sets autotriggerplay; onPrepared then calls
        // play again, which now starts the player.
        if (!prepared) {
            autotriggerplay = true;
            return;
        }
        _mediaPlayer.start();
        setStatus(PFAssetStatus.PLAYING);
    }

    /**
     * Rewinds, so that play starts from the beginning again.
     */
    @Override
    public void stop() {
        // Clearing the request keeps a later onPrepared from starting playback.
        autotriggerplay = false;
        if (prepared) {
            if (_mediaPlayer.isPlaying()) {
                _mediaPlayer.pause();
            }
            // Rewinds even when the clip is already paused.
            _mediaPlayer.seekTo(0);
        }
        // STOPPED is reported even before preparation.
        setStatus(PFAssetStatus.STOPPED);
    }

    @Override
    public void pause() {
        // Clears any pending play. PAUSED is reported only if the player was actually playing.
        autotriggerplay = false;
        if (prepared && _mediaPlayer.isPlaying()) {
            _mediaPlayer.pause();
            setStatus(PFAssetStatus.PAUSED);
        }
    }

    @Override
    public float getPlaybackTime() {
        // Returns 0 before preparation and after release or an error, since both clear prepared.
        return prepared ? _mediaPlayer.getCurrentPosition() : 0;
    }

    @Override
    public void setPLaybackTime(float value) {
        if (prepared) {
            // Fractions are truncated to whole milliseconds; the call is ignored before
            // preparation.
            _mediaPlayer.seekTo((int) value);
        }
    }

    @Override
    public float getDuration() {
        return prepared ? _mediaPlayer.getDuration() : 0;
    }

    @Override
    public String getUrl() {
        return _url;
    }

    @Override
    public PFAssetStatus getStatus() {
        return _assetStatus;
    }

    @Override
    public int getDownloadProgress() {
        return _downloadProgress;
    }

    /**
     * Also cancels a download that is still running.
     */
    @Override
    public void release() {
        // Set first, so the download loop sees it on its next chunk.
        released = true;
        autotriggerplay = false;
        // With prepared false, the getters return 0 and stop and pause leave the released player
        // alone.
        prepared = false;
        if (_mediaPlayer != null) {
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        // _surface exists only after init, which made _surfaceTexture before it.
        if (_surface != null) {
            _surface.release();
            _surfaceTexture.release();
        }
    }

    @Override
    public void setVolume(float volume) {
        // Stored, so a player built later gets it too.
        this.volume = volume;
        if (_mediaPlayer != null) {
            _mediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void enableLoop(boolean bLoop) {
        loop = bLoop;
        if (_mediaPlayer != null) {
            _mediaPlayer.setLooping(bLoop);
        }
    }

    /**
     * Called by the views on the GL thread before each frame is drawn. It leaves the video's
     * external texture bound, updated with the newest frame.
     */
    public void getFrame() {

        // The texture is made lazily on a frame request rather than in the constructor, so
        // building an asset needs no GL context.
        if (!initialized) {
            init();
        }
        // Bound on every call, because the renderer then draws with whatever texture is bound.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, _textureArray[0]);
        // updateTexImage must run on the thread that owns the texture's GL context, so the frame
        // callback only sets a flag. Frames that arrive between draws are skipped, and the newest
        // one is latched.
        if (frameAvailable) {
            frameAvailable = false;
            _surfaceTexture.updateTexImage();
        }
    }

    private void init() {
        _textureArray = new int[1];
        GLES20.glGenTextures(1, _textureArray, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, _textureArray[0]);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamping keeps sampling at the frame's edges from wrapping to the opposite edge.
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

        // The SurfaceTexture writes decoded frames into this texture, and the Surface that wraps
        // it is what the player draws into.
        _surfaceTexture = new SurfaceTexture(_textureArray[0]);
        _surfaceTexture.setOnFrameAvailableListener(this);
        _surface = new Surface(_surfaceTexture);
        // The player is null after release; load attaches the surface when it builds a player
        // later.
        if (_mediaPlayer != null) {
            _mediaPlayer.setSurface(_surface);
        }
        initialized = true;
    }

    //MediaPlayer.OnPreparedListener:
    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // Reports LOADED first, then PLAYING if a play request was waiting.
        setStatus(PFAssetStatus.LOADED);
        if (autotriggerplay) {
            autotriggerplay = false;
            play();
        }
    }

    //MediaPlayer.OnCompletionListener:
    @Override
    public void onCompletion(MediaPlayer mp) {
        setStatus(PFAssetStatus.COMPLETE);
    }

    //MediaPlayer.OnErrorListener:
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Clearing prepared makes later controls skip the failed player. Returning true tells
        // MediaPlayer the error was handled, so OnCompletionListener is not called for it.
        prepared = false;
        setStatus(PFAssetStatus.ERROR);
        return true;
    }

    //SurfaceTexture.OnFrameAvailableListener:
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // Only sets a flag and tells the listener; getFrame does the GL work on the GL thread.
        frameAvailable = true;
        if (_assetListener != null) {
            _assetListener.onVideoFrame();
        }
    }
}
