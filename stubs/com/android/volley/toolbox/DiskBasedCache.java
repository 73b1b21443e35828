// Stands in for the app's fork of Volley's DiskBasedCache: per cache key, the body in one file (so it is the url's own file) and the headers beside it.
package com.android.volley.toolbox;

import com.android.volley.Cache;
import com.android.volley.Request;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class DiskBasedCache implements Cache {
	private final File root;

	/**
	 * Keeps no size limit, unlike Volley's DiskBasedCache, which with this constructor caps its
	 * files at 5 MB and prunes entries on put.
	 */
	public DiskBasedCache(File root) {
		this.root = root;
	}

	@Override
	public synchronized void initialize() {
		// Only creates the folder, while Volley's DiskBasedCache also reads every stored header
		// into memory here.
		root.mkdirs();
	}

	@Override
	public synchronized Entry get(String key) {
		File body = fileFor(key);
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(headers(body)));
			try {
				Entry entry = new Entry();
				entry.etag = in.readBoolean() ? in.readUTF() : null;
				entry.serverDate = in.readLong();
				entry.lastModified = in.readLong();
				entry.ttl = in.readLong();
				entry.softTtl = in.readLong();
				entry.responseHeaders = new HashMap<String, String>();
				for (int n = in.readInt(); n > 0; n--)
					entry.responseHeaders.put(in.readUTF(), in.readUTF());
				entry.data = new byte[(int) body.length()];
				DataInputStream data = new DataInputStream(new FileInputStream(body));
				try {
					data.readFully(entry.data);
				} finally {
					data.close();
				}
				return entry;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// The files stay in place here, while Volley's DiskBasedCache removes the entry before
			// returning null.
			return null;
		}
	}

	@Override
	public synchronized void put(String key, Entry entry) {
		File body = fileFor(key);
		root.mkdirs();
		try {
			FileOutputStream data = new FileOutputStream(body);
			try {
				data.write(entry.data);
			} finally {
				data.close();
			}
			DataOutputStream out = new DataOutputStream(new FileOutputStream(headers(body)));
			try {
				out.writeBoolean(entry.etag != null);
				if (entry.etag != null)
					out.writeUTF(entry.etag);
				out.writeLong(entry.serverDate);
				out.writeLong(entry.lastModified);
				out.writeLong(entry.ttl);
				out.writeLong(entry.softTtl);
				out.writeInt(entry.responseHeaders.size());
				for (Map.Entry<String, String> header : entry.responseHeaders.entrySet()) {
					out.writeUTF(header.getKey());
					out.writeUTF(header.getValue());
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			remove(key);
		}
	}

	@Override
	public synchronized void invalidate(String key, boolean fullExpire) {
		Entry entry = get(key);
		if (entry != null) {
			entry.softTtl = 0;
			if (fullExpire)
				entry.ttl = 0;
			put(key, entry);
		}
	}

	@Override
	public synchronized void remove(String key) {
		File body = fileFor(key);
		headers(body).delete();
		body.delete();
	}

	@Override
	public synchronized void clear() {
		File[] files = root.listFiles();
		if (files != null) {
			for (File file : files)
				file.delete();
		}
	}

	/** The file holding the body of the GET of this url. */
	public File getFilenamePath(String url) {
		return fileFor(Request.Method.GET + ":" + url);
	}

	private File fileFor(String key) {
		return new File(root, UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString());
	}

	private static File headers(File body) {
		return new File(body.getPath() + ".h");
	}
}
