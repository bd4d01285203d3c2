/*
 * Callback interface that receives the hit hotspot as its argument.
 */
package com.garrabex.android.lib;

//Told when a hotspot is hit.
public interface PFHotspotClickListener {
    void onClick(PFHotspot hotspot);
}
