/*
 * Shows a list of category entries and opens the screen for whichever entry is tapped. The layout
 * comes from the tablet layout on tablets and from the JSON "layout" field otherwise, and data is
 * filled in once content preparation reports success, except for the "tabslide" layout. A tap
 * builds the target fragment from the item's JSON plus the category path extended by the tapped
 * position. In the tab layout that fragment is added in place on the main thread; otherwise a
 * secondary activity is started with the fragment class and its arguments.
 */
package com.solmevo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

import org.json.JSONObject;

public class AppsBuilderFragmentCategory extends AppsBuilderFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentPrepared = new AppsBuilderApplication.OnJobCompleteListener() {			
			@Override
			public void callback(AppsBuilderApplication.ABResult success) {
				if (success.equals(AppsBuilderApplication.ABResult.SUCCESS)) {
					// For the "tabslide" layout setData is not called from this callback.
					if (!sLayout.equalsIgnoreCase("tabslide"))
						setData();
				}
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		JSONObject layoutoption = json.optJSONObject("layoutoption");
		boolean isTablet = Utilities.isTablet(getActivity());
		
		String theLayout = isTablet ? Utilities.getTabletLayout(getActivity(), home) : this.json.optString("layout", "");
		setLayout(inflater, container, theLayout, layoutoption);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		super.onItemClick(adapter, v, position, id);
		itemClick(position);
	}
	
	@Override
	public void itemClick(int position) {
		super.itemClick(position);
		final AppsBuilderApplication app = (AppsBuilderApplication)getActivity().getApplication();
		// Cloned so that adding the position does not change this fragment's own path, e.g. path
		// [2] with position 4 gives [2, 4] for the child.
		final ArrayList<Integer> cat = (ArrayList<Integer>)treeCategory.clone();
		cat.add(position);
		
		try {
			final JSONObject elem = items.getJSONObject(position);
			final Fragment fragment = Utilities.getFragment(getActivity(), elem, cat);
			// Items for which no fragment can be built do nothing when tapped.
			if (fragment == null)
				return;
			
			if(app.isAppLayoutTab() && !fragment.getArguments().getBoolean("tabletContent")) {
				if (fragment != null) {
					AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
						@Override
						public void run() {
							FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
							if(!app.isAppLayoutTab())
								ft.setCustomAnimations(R.anim.push_left_in, R.anim.push_left_out, R.anim.push_right_in, R.anim.push_right_out);
							ft.add(R.id.content_frame, fragment);
							ft.addToBackStack(null);
							// Detaching rather than removing keeps the current fragment, so the
							// back stack can attach it again when the user goes back.
							ft.detach(getFragment());
							ft.commit();
						}
					});
				}
			} else {
				final Intent intent = new Intent(getActivity(), AppsBuilderFragmentActivity.class);
				intent.putExtra("isSecondaryActivity", true);
				intent.putExtra("fragmentClass", fragment.getClass().getCanonicalName());
				intent.putExtra("treeCategory", treeCategory);
				// The fragment is not shown here; its class name and arguments let the new
				// activity create it again.
				intent.putExtras(fragment.getArguments());
				Utilities.startActivity(getActivity(), intent, false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
