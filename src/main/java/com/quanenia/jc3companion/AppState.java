/*
 * Keeps one shared object for the whole process that the screens use to say where to go next and
 * to control the background music. A screen stores a code in destination, and for a video it also
 * stores a path in content. next turns that code into the activity to launch. startMusic and
 * stopMusic own a single looping MediaPlayer, which switches between two tracks on each successful
 * start. getFD reads audio and video files from the expansion zip, under its "files" folder.
 */
package com.quanenia.jc3companion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.android.vending.expansion.zipfile.ZipResourceFile;

public class AppState {
    private static AppState _instance = null;

    public boolean loop = false;
    /**
     * Codes used by next: 0 splash, 1 home, 2 video player, 3 map, 4 credits, 99 quit. -1 and any
     * other value launch nothing, but the fade transition still runs.
     */
    public int destination = -1;
    /**
     * Sent as the "video" extra when destination is 2. A path containing "loop" restarts the music
     * right after the player is launched.
     */
    public String content = "";
    private MediaPlayer player = null;
    /**
     * While this is null, every getFD returns null, so startMusic fails and clears its player.
     */
    public ZipResourceFile expansion = null;
    /**
     * 0 selects beauty.wav and 1 selects variation.wav.
     */
    private int playerfile = 0;
    public boolean support4k = false;

    public static AppState instance() {
        if (_instance == null) {
            _instance = new AppState();
            _instance.destination = -1;
            _instance.content = "";
        }

        return _instance;
    }

    /**
     * Does nothing while a player exists, so repeated calls from onResume and focus changes never
     * start a second track. If getFD returns null or the player can't be prepared, the player is
     * released and cleared, so a later call tries again.
     */
    public void startMusic(Context ctx){

        if(player == null){
            try{
                //Create and prepare a Media Player to play the audio file
                player = new MediaPlayer();
                AssetFileDescriptor afd;
                if(playerfile == 0)
                    afd = getFD("/music/beauty.wav");
                else
                    afd = getFD("/music/variation.wav");

                player.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
                afd.close();


                player.setLooping(true);
                player.prepare();
                player.start();

                // The track flips only after start succeeds, so a failed attempt retries the same
                // track and the next successful start plays the other one.
                if(playerfile == 0)
                    playerfile = 1;
                else
                    playerfile = 0;
            }
            catch (Exception e){
                player.release();
                player = null;
            }
        }
    }

    public AssetFileDescriptor getFD(String file){
        // The "files" prefix is prepended to the path, so "/music/beauty.wav" is looked up as
        // "files/music/beauty.wav" inside the zip.
        return expansion == null ? null : expansion.getAssetFileDescriptor("files" + file);
    }

    public void stopMusic(){
        if(player != null){
            player.stop();
            player.release();
            player = null;
        }
    }

    public void next(Activity activity){
        switch(destination){
            case(0):
                Intent splash = new Intent(activity,SplashActivity.class);
                activity.startActivityForResult(splash, 0);
                break;
            case(1):
                Intent home = new Intent(activity,HomeActivity.class);
                activity.startActivityForResult(home, 0);
                break;
            case(3):
                Intent map = new Intent(activity,MapActivity.class);
                activity.startActivityForResult(map, 0);
                break;
            case(4):
                Intent credits = new Intent(activity,CreditsActivity.class);
                activity.startActivityForResult(credits, 0);
                break;

            case(2):
                // Music is stopped before the video player opens.
                stopMusic();
                Intent video = new Intent(activity,PlayerActivity.class);
                video.putExtra("video", content);
                activity.startActivityForResult(video, 0);
                if(content.contains("loop"))
                     startMusic(activity.getApplicationContext());

                break;
            case(99):
                activity.finish();
                // Finishes the calling activity and then ends the whole process, not only this
                // screen.
                System.exit(0);
                break;
        }

        activity.overridePendingTransition(R.anim.fade_in,R.anim.fade_out);

    }
}
