/*
 * Values a PFAsset passes to its observer's onStatusMessage as downloading and playback proceed.
 */
package com.garrabex.android.lib;

//PFAssetStatus lists the states that a PFAsset reports to its PFAssetObserver.
public enum PFAssetStatus {
    LOADED,
    DOWNLOADING,
    DOWNLOADED,
    DOWNLOADCANCELLED,
    PLAYING,
    PAUSED,
    STOPPED,
    COMPLETE,
    ERROR
}
