/*
 * Passing null to the base leaves its view unset, so the two overrides route frame updates and the
 * projection type through the VR view instead.
 */
package com.garrabex.android.lib.implementation;

/**
 * PFViewVR's renderer: PFRenderer's drawing, always for both eyes side by side.
 */
public class PFStereoRenderer extends PFRenderer {
    private final PFViewVR _vrview;

    public PFStereoRenderer(PFViewVR view) {
        super(null);
        _vrview = view;
        setMode(2, 0f);
    }

    @Override
    protected void updateSource() {
        _vrview.updateSource();
    }

    @Override
    protected int getProjection() {
        return _vrview.projtype;
    }
}
