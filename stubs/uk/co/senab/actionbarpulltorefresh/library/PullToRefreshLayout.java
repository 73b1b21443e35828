// Stands in for ActionBar-PullToRefresh's PullToRefreshLayout, in the app's form that names the refreshable child by id.
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PullToRefreshLayout extends FrameLayout {

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPullToRefreshAttacher(PullToRefreshAttacher attacher, int viewId,
			PullToRefreshAttacher.OnRefreshListener listener) {
		attacher.addRefreshableView(findViewById(viewId), listener);
	}
}
