package com.garrabex.android.lib;

//PFAssetObserver is told of every status change of the assets it observes.
public interface PFAssetObserver {
    //Called with the asset and its new status.
    void onStatusMessage(PFAsset asset, PFAssetStatus status);
}
