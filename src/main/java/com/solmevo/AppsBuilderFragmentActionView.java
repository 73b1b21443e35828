/*
 * Fragment that opens its "uri" argument in another app instead of showing content of its own. It
 * installs a contentPrepared listener. When that listener reports SUCCESS and the uri is not
 * empty, it starts an ACTION_VIEW intent. If the "itype" argument is "sms" in any letter case, it
 * also adds an "sms_body" extra.
 */
package com.solmevo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class AppsBuilderFragmentActionView extends AppsBuilderFragment {
	
	public AppsBuilderFragmentActionView() {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentPrepared = new AppsBuilderApplication.OnJobCompleteListener() {
			@Override
			public void callback(AppsBuilderApplication.ABResult success) {
				if (success.equals(AppsBuilderApplication.ABResult.SUCCESS) && !getArguments().getString("uri").equals("")){
					try {
						Uri uri = Uri.parse(getArguments().getString("uri"));
				        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				        String itype = getArguments().getString("itype");
				        if (itype!=null && itype.equalsIgnoreCase("sms"))
				        	intent.putExtra("sms_body", getArguments().getString("sms_body")); 
				        Utilities.startActivity(getActivity(), intent, false, false);	
					} catch (Exception e){
						e.printStackTrace();
					}
				}
			}
		};					
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout is stored in the inherited view field. The view actually returned comes from
		// the superclass.
		view = inflater.inflate(R.layout.gridview_horizontal, container,
				false);		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}	
		
	@Override
	public void onPause() {
		super.onPause();	
		Utilities.clearHistory(getActivity(), false);
	}
}
