/*
 * Callback interface with one no-argument notification, onVideoFrame.
 */
package com.garrabex.android.lib.implementation;

public interface PFAssetListener {
    public void onVideoFrame();
}
