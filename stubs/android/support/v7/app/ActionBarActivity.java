// Stands in for appcompat-v7's ActionBarActivity: a support-v4 FragmentActivity whose support action bar is the platform one.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;

public class ActionBarActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		android.app.ActionBar bar = getActionBar();
		// Makes a new wrapper on each call, where appcompat returns one kept instance.
		return bar == null ? null : new ActionBar(bar);
	}
}
