// Stands in for ActionBar-PullToRefresh's PullToRefreshAttacher: a pull down at the top of a refreshable view starts a refresh, shown by a header over the window.
package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmevo.R;

/**
 * Unlike the library's attacher, this stub has no setRefreshing or isRefreshing, so a refresh can
 * only start from a pull and end through setRefreshComplete.
 */
public class PullToRefreshAttacher {

	public interface OnRefreshListener {
		void onRefreshStarted(View view);
	}

	/** How far, in dp, a pull must go to start a refresh. */
	private static final int PULL_DP = 48;

	private final View headerView;
	private boolean refreshing;

	protected PullToRefreshAttacher(Activity activity) {
		LinearLayout header = new LinearLayout(activity);
		ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleSmall);
		progress.setId(R.id.ptr_progress);
		TextView text = new TextView(activity);
		text.setId(R.id.ptr_text);
		text.setText("Loading...");
		header.addView(progress);
		header.addView(text);
		header.setVisibility(View.GONE);
		((ViewGroup) activity.getWindow().getDecorView()).addView(header, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		headerView = header;
	}

	public void addRefreshableView(View view, final OnRefreshListener listener) {
		view.setOnTouchListener(new View.OnTouchListener() {
			private float startY = -1;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					startY = v.canScrollVertically(-1) ? -1 : event.getY();
				} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && startY >= 0 && !refreshing
						&& event.getY() - startY > PULL_DP * v.getResources().getDisplayMetrics().density) {
					startY = -1;
					refreshing = true;
					headerView.setVisibility(View.VISIBLE);
					listener.onRefreshStarted(v);
				}
				return false;
			}
		});
	}

	public void setRefreshComplete() {
		refreshing = false;
		headerView.setVisibility(View.GONE);
	}

	public View getHeaderView() {
		return headerView;
	}
}
