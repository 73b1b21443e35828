/*
 * Home activity that places the category fragment in the content frame. It registers itself as
 * activityCallback before super.onCreate, because the base onCreate invokes that callback for
 * launches that are not secondary.
 */
package com.solmevo;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

public class AppsBuilderFragmentActivityCategory extends
		AppsBuilderFragmentActivity implements AppsBuilderApplication.OnJobCompleteListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		activityCallback = this;	
		super.onCreate(savedInstanceState);				
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void callback(AppsBuilderApplication.ABResult success) {	
		// The result value is ignored. On every call, the category fragment is installed with
		// "home" set to true.
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		// Instantiate a new fragment.
		Fragment fragment = Fragment.instantiate(getContext(),
				AppsBuilderFragmentCategory.class.getName());

		// Add the fragment to the activity.
		Bundle args = new Bundle();
		args.putBoolean("home", true);
		fragment.setArguments(args);
		ft.replace(R.id.content_frame, fragment, null).commit();
	}
}
