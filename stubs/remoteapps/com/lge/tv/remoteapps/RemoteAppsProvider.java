/*
 * Any path other than /info gives a null cursor; /info gives one row whose column names and values
 * are both the constructor's strings.
 */
package com.lge.tv.remoteapps;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * Stand-in for the LG TV remote app's provider (content://com.lge.tv.remoteapps/info): one row
 * whose columns tell what the installed remote app supports, "nfc:support" and "version:3.0" for
 * a remote app that takes NFC hand-overs.
 */
public class RemoteAppsProvider extends ContentProvider {
	private final String[] mInfo;

	public RemoteAppsProvider(String... info) {
		mInfo = info;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!"/info".equals(uri.getPath())) {
			return null;
		}
		MatrixCursor cursor = new MatrixCursor(mInfo);
		cursor.addRow(mInfo);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
