// Stands in for appcompat-v7's ActionBar: hands each call on to the activity's platform action bar.
package android.support.v7.app;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Concrete here and wrapping the platform action bar, whereas appcompat's own ActionBar is an
 * abstract class.
 */
public class ActionBar {
	private final android.app.ActionBar bar;

	ActionBar(android.app.ActionBar bar) {
		this.bar = bar;
	}

	public void setLogo(int resId) {
		bar.setLogo(resId);
	}

	public void setLogo(Drawable logo) {
		bar.setLogo(logo);
	}

	public int getHeight() {
		return bar.getHeight();
	}

	public boolean isShowing() {
		return bar.isShowing();
	}

	public void show() {
		bar.show();
	}

	public void hide() {
		bar.hide();
	}

	public void setCustomView(View view) {
		bar.setCustomView(view);
	}

	public void setDisplayShowCustomEnabled(boolean showCustom) {
		bar.setDisplayShowCustomEnabled(showCustom);
	}

	public void setDisplayShowTitleEnabled(boolean showTitle) {
		bar.setDisplayShowTitleEnabled(showTitle);
	}

	public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
		bar.setDisplayHomeAsUpEnabled(showHomeAsUp);
	}

	public void setHomeButtonEnabled(boolean enabled) {
		bar.setHomeButtonEnabled(enabled);
	}

	public void setBackgroundDrawable(Drawable d) {
		bar.setBackgroundDrawable(d);
	}
}
