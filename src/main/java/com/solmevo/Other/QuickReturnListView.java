/*
 * Estimates the list's scroll position in pixels from the cumulative heights of every adapter
 * item, measured at the list's width, minus the first visible child's top.
 */
package com.solmevo.Other;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class QuickReturnListView extends ListView {

	private int[] mItemOffsetY;

	public QuickReturnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public boolean scrollYIsComputed() {
		return mItemOffsetY != null;
	}

	public void computeScrollY() {
		ListAdapter adapter = getAdapter();
		// offsets[i] sums the heights of items before i: heights 40 and 60 give {0, 40, 100}.
		int[] offsets = new int[adapter.getCount() + 1];
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, this);
			item.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			offsets[i + 1] = offsets[i] + item.getMeasuredHeight();
		}
		mItemOffsetY = offsets;
	}

	public int getComputedScrollY() {
		// computeScrollY must run first, or mItemOffsetY is null. After that the offsets are
		// redone only when the item count changes.
		if (mItemOffsetY.length != getAdapter().getCount() + 1)
			computeScrollY();
		View first = getChildAt(0);
		return mItemOffsetY[getFirstVisiblePosition()] - (first == null ? 0 : first.getTop());
	}
}
