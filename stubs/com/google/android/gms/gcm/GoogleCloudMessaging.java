// Stands in for Google Play services' GoogleCloudMessaging: hands out a registration id and reads the type of a received message.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/**
	 * Makes the id locally and never throws, unlike Play services, which asks the server and can
	 * throw IOException.
	 */
	public String register(String... senderIds) throws IOException {
		return UUID.nameUUIDFromBytes((context.getPackageName() + ":" + TextUtils.join(",", senderIds)).getBytes()).toString();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type != null ? type : MESSAGE_TYPE_MESSAGE;
	}
}
