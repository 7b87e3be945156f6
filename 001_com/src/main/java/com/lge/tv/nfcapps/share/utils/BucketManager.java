/*
 * Reads media-store buckets (folders) for a given content URI and turns them into folder
 * summaries. getFolderInfoList runs one query for bucket id and display-name pairs. For each row
 * it then calls getBucketContentsCount and getBucketDefaultContents, so listing N buckets costs
 * 2N+1 queries. Every query sorts by bucket display name ascending through sortOrder and closes
 * its own cursor in a finally block. A null cursor gives an empty map or list, zero, or null
 * rather than an exception.
 */
package com.lge.tv.nfcapps.share.utils;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lge.tv.nfcapps.share.model.Contents;
import com.lge.tv.nfcapps.share.model.FolderInfo;

import java.util.ArrayList;
import java.util.HashMap;

public class BucketManager {

	/**
	 * Maps bucket id to display name; if a bucket id comes back more than once, only the last
	 * display name is kept.
	 */
	public static HashMap<String, String> getBucketIds(
			ContentResolver contentResolver, Uri uriType) {
		HashMap<String, String> bucketIds = null;
		// The "distinct" query parameter is appended, and both the local and the uriType parameter
		// end up holding the flagged URI.
		Uri buckerUri = uriType = uriType.buildUpon()
				.appendQueryParameter("distinct", "true")
				.build();
		String[] projection = { MediaStore.Images.Media.BUCKET_ID, // 0
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor c = null;
		try {
			c = MediaStore.Images.Media.query(contentResolver, buckerUri,
					projection, null, null, sortOrder());
			bucketIds = new HashMap<String, String>();
			if (c == null)
				return bucketIds;
			while (c.moveToNext()) {
				bucketIds.put(c.getString(0), c.getString(1));
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return bucketIds;
	}

	public static String sortOrder() {
		return MediaStore.Images.Media.BUCKET_DISPLAY_NAME + " ASC";
	}

	/**
	 * Counts the rows whose bucket id equals bucketId by taking the row count of a query that
	 * projects only _ID; an unknown id or a null cursor gives 0.
	 */
	public static int getBucketContentsCount(ContentResolver contentResolver,
			Uri uri, String bucketId) {
		int count = 0;
		String where = MediaStore.Images.Media.BUCKET_ID + " = ?";
		String[] projection = { MediaStore.Images.Media._ID };

		Cursor c = null;
		try {
			c = MediaStore.Images.Media.query(contentResolver, uri, projection,
					where, new String[] { bucketId }, sortOrder());
			if (c == null)
				return count;
			c.moveToFirst();
			count = c.getCount();
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return count;
	}

	/**
	 * Within one bucket every row has the same display name, so the sort does not pick the row.
	 * The first row is whatever order the provider returns. A null or empty cursor yields null.
	 */
	public static Contents getBucketDefaultContents(
			ContentResolver contentResolver, Uri uri, String bucketId,
			int contentType) {
		Contents contents = null;
		String where = MediaStore.Images.Media.BUCKET_ID + " = ?";
		String[] projection = { MediaStore.MediaColumns._ID };

		Cursor c = null;
		try {
			c = MediaStore.Images.Media.query(contentResolver, uri, projection,
					where, new String[] { bucketId }, sortOrder());
			// no row left in the bucket: no default contents
			if (c == null || !c.moveToFirst())
				return contents;
			contents = new Contents(c.getLong(0), contentType);
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return contents;
	}

	public static ArrayList<FolderInfo> getFolderInfoList(
			ContentResolver contentResolver, Uri uri, int contentsType) {
		ArrayList<FolderInfo> folderInfoList = null;

		// Only the bucket listing uses the distinct-flagged URI; the per-bucket count and
		// default-contents queries below get the plain uri.
		Uri buckerUri = uri.buildUpon()
				.appendQueryParameter("distinct", "true")
				.build();
		String[] projection = { MediaStore.Images.Media.BUCKET_ID, // 0
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor c = null;
		try {
			c = MediaStore.Images.Media.query(contentResolver, buckerUri,
					projection, null, null, sortOrder());
			folderInfoList = new ArrayList<FolderInfo>();
			if (c == null)
				return folderInfoList;
			// Column 0 is the bucket id and column 1 the display name, following the projection
			// order above.
			while (c.moveToNext()) {
				int contentsCount = getBucketContentsCount(contentResolver, uri,
						c.getString(0));
				Contents contents = getBucketDefaultContents(contentResolver,
						uri, c.getString(0), contentsType);
				FolderInfo folderInfo = new FolderInfo(contentsType,
						c.getString(0), c.getString(1), contentsCount, contents);
				if (folderInfo != null) {
					folderInfoList.add(folderInfo);
				}
			}
		} finally {
			if (c != null) {
				c.close();
			}
		}

		return folderInfoList;
	}
}
