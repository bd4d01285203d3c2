/*
 * A FrameLayout with only the context constructor and no behaviour of its own.
 */
package com.quanenia.jc3companion.views;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * A view for zooming into the map.
 */
public class ZoomView extends FrameLayout {

    public ZoomView(Context context) {
        super(context);
    }
}
