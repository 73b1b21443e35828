/*
 * Bitmap cache for Volley's ImageLoader with two layers: a static map of soft references, checked
 * first and emptied once it holds more than 25 entries, and the LRU cache, which every put also
 * fills.
 */
package com.solmevo;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {
	private final String TAG = this.getClass().getSimpleName();
	/**
	 * Static, so all instances share it, and each constructor replaces it with a new empty map.
	 */
	static HashMap<String, SoftReference<Bitmap>> bitmapMap;
	SoftReference<Bitmap> bitmapRef;

	public BitmapLruImageCache(int maxSize) {
		super(maxSize);
		bitmapMap = new HashMap<String, SoftReference<Bitmap>>();
	}

	@Override
	protected int sizeOf(String key, Bitmap value) {
		// Sizes are in bytes, so maxSize is a byte budget; a 100x100 ARGB_8888 bitmap counts 400 *
		// 100 = 40,000.
		return value.getRowBytes() * value.getHeight();
	}

	@Override
	public Bitmap getBitmap(String url) {
		if (bitmapMap != null) {
			bitmapRef = bitmapMap.get(url);
			if (bitmapRef != null) {
				return bitmapRef.get();
			}
		}
		return this.get(url);
	}

	@Override
	public void putBitmap(String url, Bitmap bitmap) {
		if (bitmapMap != null) {
			if (bitmapMap.size() > 25) {
				bitmapMap.clear();
			}
			bitmapRef = new SoftReference<Bitmap>(bitmap);
			try {
				bitmapMap.put(url, bitmapRef);
			} catch (NullPointerException e) {
				e.printStackTrace();
				// no bitmap
			}
		}
		this.put(url, bitmap);
	}
}
