// Stands in for the support library's android.support.v7.widget.GridLayout: the platform GridLayout.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayout extends android.widget.GridLayout {

	public GridLayout(Context context) {
		super(context);
	}

	/**
	 * This reads only android: grid attributes; the support class reads app: ones.
	 */
	public GridLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
