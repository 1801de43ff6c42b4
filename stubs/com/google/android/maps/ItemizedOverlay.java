/*
 * Stand-in for Google Maps v1 (com.google.android.maps): not the real renderer; markers are kept
 * but not drawn, and a tap is reached through MapView.tapItem(String).
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of markers. The subclass hands its items over through size() and createItem(int)
 * when it calls populate().
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

	private volatile List<Item> items = new ArrayList<Item>();

	/**
	 * The marker is not drawn, as no map is.
	 */
	public ItemizedOverlay(Drawable defaultMarker) {
	}

	/**
	 * Sets the bounds so that the bottom centre of the drawable is at the marker's point.
	 */
	protected static Drawable boundCenterBottom(Drawable drawable) {
		int width = drawable.getIntrinsicWidth();
		int height = drawable.getIntrinsicHeight();
		drawable.setBounds(-width / 2, -height, width - width / 2, 0);
		return drawable;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/**
	 * Takes the items from the subclass again, from createItem(0) to createItem(size() - 1).
	 */
	protected final void populate() {
		List<Item> populated = new ArrayList<Item>();
		for (int i = 0; i < size(); i++)
			populated.add(createItem(i));
		items = populated;
	}

	/**
	 * Sets the index of the item last focused, -1 for none. No item takes the focus in this
	 * stand-in.
	 */
	protected void setLastFocusedIndex(int lastFocusedIndex) {
	}

	/**
	 * The item at this position as of the last populate().
	 */
	public Item getItem(int position) {
		return items.get(position);
	}

	/**
	 * The number of items as of the last populate().
	 */
	int populatedSize() {
		return items.size();
	}

	/**
	 * Called when the item at this index is tapped. Returns whether the tap was handled.
	 */
	protected boolean onTap(int index) {
		return false;
	}
}
