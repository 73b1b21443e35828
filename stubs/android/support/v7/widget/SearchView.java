// Stands in for appcompat-v7's SearchView: the platform SearchView, its close button and plate under the app's ids.
package android.support.v7.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import com.solmevo.R;

public class SearchView extends android.widget.SearchView {

	public SearchView(Context context) {
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources res = getResources();
		findViewById(res.getIdentifier("search_close_btn", "id", "android")).setId(R.id.search_close_btn);
		findViewById(res.getIdentifier("search_plate", "id", "android")).setId(R.id.search_plate);
	}
}
