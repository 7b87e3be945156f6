/*
 * install registers the provider under the authority "media", so MediaStore content URIs reach it.
 * Every call picks its table from the URI path. insert numbers rows from one counter for both
 * tables. openTypedAssetFile finds a row's _data path by the id at the end of the URI.
 */
package com.lge.tv.nfcservice;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

/**
 * Plays the phone's media provider under Robolectric: images and videos that a test adds, in an
 * in-memory database, queried as MediaStore's external image and video tables, with one id sequence
 * for both as Android's files table has; their thumbnails are the photo itself and a video's first
 * frame (by ffmpeg).
 */
public class MediaStoreHost extends ContentProvider {
	private static final String COLUMNS = "(_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, mime_type TEXT,"
			+ " _size INTEGER, title TEXT, duration INTEGER, bucket_id TEXT, bucket_display_name TEXT, datetaken INTEGER)";

	private SQLiteDatabase mDatabase;
	private long mLastId;

	public static MediaStoreHost install() {
		return Robolectric.setupContentProvider(MediaStoreHost.class, "media");
	}

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so the rows last only as long as this provider
		// instance.
		mDatabase = SQLiteDatabase.create(null);
		mDatabase.execSQL("CREATE TABLE images " + COLUMNS);
		mDatabase.execSQL("CREATE TABLE video " + COLUMNS);
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(table(uri));
		// Only the query parameter distinct=true turns on SELECT DISTINCT; any other value or none
		// leaves it off.
		builder.setDistinct("true".equals(uri.getQueryParameter("distinct")));
		return builder.query(mDatabase, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues values) {
		// The copy keeps the caller's values unchanged, and the counter's id replaces any _id
		// given. An image and then a video get ids 1 and 2.
		ContentValues row = new ContentValues(values);
		row.put("_id", ++mLastId);
		// The returned URI ends in the row id that SQLite reports, which is -1 if the insert
		// fails.
		return ContentUris.withAppendedId(uri, mDatabase.insert(table(uri), null, row));
	}

	@Override
	public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
		String file = null;
		try (Cursor c = mDatabase.query(table(uri), new String[] { "_data" }, "_id = ?",
				new String[] { uri.getLastPathSegment() }, null, null, null)) {
			if (c.moveToFirst()) {
				file = c.getString(0);
			}
		}
		if (file == null) {
			throw new FileNotFoundException(uri.toString());
		}
		// A video's frame is extracted again on every call, to the video's path plus ".jpg",
		// overwriting any earlier one. The exit code is not read; a missing frame surfaces as
		// FileNotFoundException from ParcelFileDescriptor.open.
		if ("video".equals(table(uri))) {
			String frame = file + ".jpg";
			try {
				new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-i", file, "-frames:v", "1", frame)
						.inheritIO().start().waitFor();
			} catch (Exception e) {
				throw new FileNotFoundException(e.toString());
			}
			file = frame;
		}
		return new AssetFileDescriptor(ParcelFileDescriptor.open(new File(file), ParcelFileDescriptor.MODE_READ_ONLY), 0,
				AssetFileDescriptor.UNKNOWN_LENGTH);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDatabase.delete(table(uri), selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDatabase.update(table(uri), values, selection, selectionArgs);
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().contains("video") ? "video" : "images";
	}
}
