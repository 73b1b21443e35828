// Stands in for ActionBar-PullToRefresh's actionbarcompat extra: the attacher for an ActionBarActivity.
package uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat;

import android.app.Activity;

public class PullToRefreshAttacher extends uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher {

	protected PullToRefreshAttacher(Activity activity) {
		super(activity);
	}

	public static PullToRefreshAttacher get(Activity activity) {
		return new PullToRefreshAttacher(activity);
	}
}
