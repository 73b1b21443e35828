/*
 * Bound service that keeps an in-memory list of application names and reports whether a name is
 * registered. A client sends a Messenger message whose data bundle holds the name under
 * "application". Register adds the name once and unregister removes it. A query gets an
 * MSG_RESPONSE reply whose arg1 is 1 when the name is registered and 0 when it is not.
 */
package com.solmevo;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;

public class ABServerService extends Service {
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_IS_CLIENT = 3;
	static final int MSG_RESPONSE = 4;

	final Messenger mMessenger = new Messenger(new IncomingHandler());

	/**
	 * The contains check on register keeps each name in the list at most once, so a single remove
	 * clears it.
	 */
	ArrayList<String> mClients = new ArrayList<String>();

	// Handler of incoming messages from clients.
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REGISTER_CLIENT:
				Log.i("XXX", "Register application");
				if (!mClients.contains(msg.getData().getString("application")))
					mClients.add(msg.getData().getString("application"));
				break;
			case MSG_UNREGISTER_CLIENT:
				Log.i("XXX", "UnRegister application");
				mClients.remove(msg.getData().getString("application"));
				break;
			case MSG_IS_CLIENT:
				Log.i("XXX", "Question");
				Message msg2 = Message.obtain(null, MSG_RESPONSE, mClients
						.contains(msg.getData().getString("application")) ? 1
						: 0, 0);	
				try {
					// The reply goes to the Messenger the client placed in replyTo; a failed send
					// is only logged.
					msg.replyTo.send(msg2);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Log.i("XXX", "Bind");
		return mMessenger.getBinder();
	}
}
