/*
 * A two-level thumbnail store. Lookups go to memory first through getBitmapFromCache and then to
 * disk through getBitmapFromDiskCache, and addBitmapToCache fills both levels. closeCache switches
 * the disk level off for good, while clearCache only drops memory entries.
 */
package com.lge.tv.nfcapps.share.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Thumbnails kept in memory (an LRU of an eighth of the heap) and as JPEG files in the app's
 * cache directory, one file per key.
 */
public class ThumbnailCache {
	private static final String TAG = ThumbnailCache.class.getSimpleName();

	private static final String DISK_CACHE_DIRECTORY_NAME = "thumbnails";

	private LruCache<String, BitmapDrawable> mMemoryCache;
	/**
	 * Volatile because closeCache may null it from another thread. Each method reads it once into
	 * a local and uses that single value throughout.
	 */
	private volatile File mDiskCacheDir;

	public ThumbnailCache(Context context) {
		// The limit is in kilobytes: a 256 MB heap gives 262144 / 8 = 32768 KB.
		int cacheSizeKb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mMemoryCache = new LruCache<String, BitmapDrawable>(cacheSizeKb) {
			@Override
			protected int sizeOf(String key, BitmapDrawable value) {
				// Entries are weighed in kilobytes to match the limit. A bitmap under 1 KB still
				// counts as 1, so it never weighs nothing.
				return Math.max(1, value.getBitmap().getByteCount() / 1024);
			}
		};
		mDiskCacheDir = new File(context.getCacheDir(), DISK_CACHE_DIRECTORY_NAME);
	}

	public BitmapDrawable getBitmapFromCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * Null when the file is missing or the disk cache is closed.
	 */
	public Bitmap getBitmapFromDiskCache(String key) {
		File dir = mDiskCacheDir;
		if (dir == null) return null;

		File file = new File(dir, key);
		// A missing file gives null without any decode. BitmapFactory also returns null for a file
		// it cannot decode.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	/**
	 * Adds to memory, and writes the file unless it already exists. The file is written under a
	 * temporary name and renamed, so a reader never sees half of it.
	 */
	public void addBitmapToCache(String key, BitmapDrawable draw) {
		if (key == null || draw == null) return;
		// Memory is updated even when the file already exists or the disk level is closed.
		mMemoryCache.put(key, draw);

		File dir = mDiskCacheDir;
		if (dir == null) return;
		File file = new File(dir, key);
		// The first write for a key wins, so a later bitmap under the same key never reaches disk.
		if (file.exists()) return;

		// Creates the thumbnails directory on first use and does nothing if it already exists.
		dir.mkdirs();
		File tmpFile = new File(dir, key + ".tmp");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(tmpFile);
			// JPEG at quality 80, so a bitmap read back from disk is a lossy copy without
			// transparency.
			draw.getBitmap().compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			// Nulled after a good close so that the finally block does not close it a second time.
			out = null;
			tmpFile.renameTo(file);
		} catch (IOException e) {
			Log.e(TAG, "addBitmapToCache() / " + e.toString());
		} finally {
			if (out != null) {
				try { out.close(); } catch (IOException e) {}
			}
		}
	}

	/**
	 * Empties the memory cache. The files stay for the next screen.
	 */
	public void clearCache() {
		mMemoryCache.evictAll();
	}

	/**
	 * Stops reading and writing files. The memory cache keeps working.
	 */
	public void closeCache() {
		mDiskCacheDir = null;
	}
}
