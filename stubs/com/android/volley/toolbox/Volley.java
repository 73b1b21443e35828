// Stands in for the app's fork of Volley's Volley: request queues whose disk cache lives in a folder of external storage (else of the cache dir).
package com.android.volley.toolbox;

import android.content.Context;
import android.os.Environment;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

	public static RequestQueue newRequestQueue(Context context, String cacheDir) {
		RequestQueue queue = new RequestQueue(new DiskBasedCache(folder(context, cacheDir)), new BasicNetwork(new HurlStack()));
		queue.start();
		return queue;
	}

	public static void clear(Context context, String cacheDir) {
		new DiskBasedCache(folder(context, cacheDir)).clear();
	}

	private static File folder(Context context, String cacheDir) {
		return new File(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
				? Environment.getExternalStorageDirectory() : context.getCacheDir(), cacheDir);
	}
}
