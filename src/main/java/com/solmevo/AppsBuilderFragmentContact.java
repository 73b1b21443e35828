/*
 * Shows a contact's email, phone, address and website as a list and opens the matching app on tap.
 * When content is ready, each non-empty value from the JSON "option" object becomes a row, and a
 * URI is built for it from the scheme at the same index. Because the rows and the URIs are added
 * together, a row's position is also its index into the stored URIs.
 */
package com.solmevo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONObject;

public class AppsBuilderFragmentContact extends AppsBuilderFragment {

	private static final String[] KEYS = { "email", "phone", "address", "url" };
	/**
	 * Parallel to KEYS by index; the website value gets an empty prefix, so it must already be a
	 * full URI.
	 */
	private static final String[] SCHEMES = { "mailto:", "tel:", "geo:0,0?q=", "" };
	private final ArrayList<String> uris = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		contentPrepared = new AppsBuilderApplication.OnJobCompleteListener() {
			@Override
			public void callback(AppsBuilderApplication.ABResult success) {
				AppsBuilderApplication.prepareRunnableMainThread(getActivity(), new Runnable() {
					@Override
					public void run() {
						JSONObject option = json.optJSONObject("option");
						ArrayList<String> values = new ArrayList<String>();
						// Cleared on each callback so that repeated content updates do not append
						// duplicates.
						uris.clear();
						for (int i = 0; i < KEYS.length; i++) {
							String value = option != null ? option.optString(KEYS[i]) : "";
							if (!value.equals("")) {
								values.add(value);
								// Only the address is encoded, since it is placed in a geo query,
								// e.g. "Main St" becomes "geo:0,0?q=Main%20St", while phone "555"
								// becomes "tel:555".
								uris.add(SCHEMES[i] + (i == 2 ? Uri.encode(value) : value));
							}
						}
						ListView list = (ListView) view.findViewById(android.R.id.list);
						list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, values));
						list.setOnItemClickListener(AppsBuilderFragmentContact.this);
					}
				});
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.listview, container, false);
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		try {
			// Failures to start the view activity are printed and ignored.
			Utilities.startActivity(getActivity(), new Intent(Intent.ACTION_VIEW, Uri.parse(uris.get(position))), false, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
