/*
 * A Parcelable value for one media item passed between the share screens. It is filled either from
 * a media-store cursor, which gives id, path, name and, for a video, duration, or from just an id
 * and type. The playback fields, start time and the HLS codec flag, are set later through setters.
 * The Parcel form writes every field in a fixed order that the private Parcel constructor reads
 * back.
 */
package com.lge.tv.nfcapps.share.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.lge.tv.nfcapps.share.utils.Constant;

/**
 * One photo or video row of the media store. Length is in milliseconds and start time in
 * seconds, both as the video screens set them.
 */
public class Contents implements Parcelable {
	private long mFileId;
	private int mContentsType;
	private String mFilePath;
	private String mFileName;
	private long mLength;
	private long mStartTime;
	private boolean mIsSupportedCodecInHls;

	/**
	 * Only id and type are set. Path and name stay null, and length, start time and the HLS flag
	 * keep their defaults of 0, 0 and false.
	 */
	public Contents(long fileId, int contentsType) {
		mFileId = fileId;
		mContentsType = contentsType;
	}

	/**
	 * The cursor must hold Constant.IMAGE_PROJECTION for a photo and Constant.VIDEO_PROJECTION for
	 * any other type. Only a video reads its duration.
	 */
	public Contents(Cursor cursor, int contentsType) {
		mContentsType = contentsType;
		// This branch picks both the column index set and whether duration is read, so a photo
		// always keeps length 0.
		if (contentsType == Constant.CONTENTS_TYPE_PHOTO) {
			mFileId = cursor.getLong(Constant.IMAGE_PROJECTION_ID_INDEX);
			mFilePath = cursor.getString(Constant.IMAGE_PROJECTION_DATA_INDEX);
			mFileName = cursor.getString(Constant.IMAGE_PROJECTION_DISPLAY_NAME_INDEX);
		} else {
			mFileId = cursor.getLong(Constant.VIDEO_PROJECTION_ID_INDEX);
			mFilePath = cursor.getString(Constant.VIDEO_PROJECTION_DATA_INDEX);
			mFileName = cursor.getString(Constant.VIDEO_PROJECTION_DISPLAY_NAME_INDEX);
			mLength = cursor.getLong(Constant.VIDEO_PROJECTION_DURATION_INDEX);
		}
	}

	/**
	 * Reads in exactly the order writeToParcel writes. A new field must be added at the same
	 * position in both methods.
	 */
	private Contents(Parcel in) {
		mFileId = in.readLong();
		mContentsType = in.readInt();
		mFilePath = in.readString();
		mFileName = in.readString();
		mLength = in.readLong();
		mStartTime = in.readLong();
		// The boolean travels as an int: 1 for true and 0 for false.
		mIsSupportedCodecInHls = in.readInt() != 0;
	}

	public long getFileId() {
		return mFileId;
	}

	public int getContentsType() {
		return mContentsType;
	}

	public String getFilePath() {
		return mFilePath;
	}

	public String getFileName() {
		return mFileName;
	}

	public long getLength() {
		return mLength;
	}

	/**
	 * Overwrites the cursor duration, for example once the player reports its own length.
	 */
	public void setLength(long length) {
		mLength = length;
	}

	public long getStartTime() {
		return mStartTime;
	}

	public void setStartTime(long startTime) {
		mStartTime = startTime;
	}

	public boolean isSupportedCodeInHls() {
		return mIsSupportedCodecInHls;
	}

	public void setSupportedCodeInHls(boolean isSupported) {
		mIsSupportedCodecInHls = isSupported;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mFileId);
		dest.writeInt(mContentsType);
		dest.writeString(mFilePath);
		dest.writeString(mFileName);
		dest.writeLong(mLength);
		dest.writeLong(mStartTime);
		dest.writeInt(mIsSupportedCodecInHls ? 1 : 0);
	}

	public static final Parcelable.Creator<Contents> CREATOR = new Parcelable.Creator<Contents>() {
		public Contents createFromParcel(Parcel in) {
			return new Contents(in);
		}

		public Contents[] newArray(int size) {
			return new Contents[size];
		}
	};
}
