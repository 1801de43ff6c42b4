/*
 * Stand-in for GestureImageView (com.polites.android): not the real pinch-zoom view; a plain
 * ImageView that shows the image without gestures.
 */
package com.polites.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view inflated from a layout.
 */
public class GestureImageView extends ImageView {

	public GestureImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
