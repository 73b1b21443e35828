/*
 * Handles a beacon event by id. It reads the stored rows for that beacon from the local beacon
 * database. For each row, it either shows the message in a bar whose OK returns to the main
 * screen, or opens the row's redirect URL in a web view activity.
 */
package com.solmevo;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.solmevo.Other.MessageBar;

public class BeaconsDisplay extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		setContentView(layout);

		// getInt returns 0 when the "ibeacon" key is absent; getExtras() itself must not be null.
		int beaconId = getIntent().getExtras().getInt("ibeacon");
		DBBeaconsAdapter dbHelper = new DBBeaconsAdapter( getApplicationContext() ) ;
		dbHelper.open();
		Cursor cursor = dbHelper.getBeaconDetails(beaconId);
		if(cursor.getCount() > 0) {

			while (cursor.moveToNext()) {
				String message = cursor.getString(cursor.getColumnIndex("message"));
				String redirect = cursor.getString(cursor.getColumnIndex("redirect"));
				
				// An empty redirect means the row carries only a message; a null redirect is not
				// handled here.
				if(redirect.isEmpty()){

					MessageBar mb = MessageBar.getInstance(this);	
					mb.init(this, false);
					mb.show(message, "OK", -1, new MessageBar.OnMessageClickListener()
					{
						@Override
						public void onMessageClick()
						{
							Intent intent = new Intent(BeaconsDisplay.this, AppsBuilderMain.class);
							// REORDER_TO_FRONT brings an existing main activity forward instead of
							// stacking a new one.
							intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							startActivity(intent);
						}
					});

				} else {

					Fragment fragment = Utilities.prepareWebViewFragmentUrl(getApplicationContext(), redirect);
					Intent intent = new Intent(this, AppsBuilderFragmentActivity.class);
					intent.putExtra("isSecondaryActivity", true);
					intent.putExtra("fragmentClass", fragment.getClass().getCanonicalName());
					intent.putExtras(fragment.getArguments());
					Utilities.startActivity(this, intent, false, false);

				}
			}
		}
		// The cursor is closed before the database that produced it.
		cursor.close();
		dbHelper.close();
	}
}
