package com.garrabex.android.lib;

//PFAsset is the interface common for all video assets.
//  PFAsset provides:
//      - APIs for allowing your application get information about the asset, such as the duration and its URL.
//      - APIs for managing the playback of video assets.
public interface PFAsset {
    //Starts playback of the Asset.
    void play();
    //Pauses playback of the Asset.
    void pause();
    //Stops playback of the Asset.
    void stop();
    //Sets the playback time of the Asset.
    void setPLaybackTime(float time);
    //Returns the current playback time of the Asset.
    float getPlaybackTime();
    //Returns the duration of the Asset.
    float getDuration();
    //Sets the volume of the Asset.
    void setVolume(float volume);
    //Enables or disables a loop for the Asset.
    void enableLoop(boolean enabled);
    //Releases the Asset.
    void release();
	//Returns the status of the asset
    PFAssetStatus getStatus();
    //Returns the url of the asset
    String getUrl();
    //Returns the download progress of the asset
    int getDownloadProgress();

}
