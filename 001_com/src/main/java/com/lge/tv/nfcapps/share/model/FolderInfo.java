/*
 * A Parcelable summary of one media folder or category for the folder lists. It holds the type,
 * the bucket id and name, the item count and the Contents used for the thumbnail. Both
 * constructors only store values, and nothing is computed.
 */
package com.lge.tv.nfcapps.share.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A media folder (bucket) or a whole category. Contents type 0 is photo and 1 is video, and
 * contents is the item whose thumbnail stands for the folder.
 */
public class FolderInfo implements Parcelable {
	private int mContentsType;
	private String mBucketId;
	private String mBucketName;
	private int mMediaCount;
	private Contents mContents;

	/**
	 * A category entry: no bucket id and no thumbnail item.
	 */
	public FolderInfo(String bucketName, int contentsType, int mediaCount) {
		// Bucket id and contents stay null here, and writeToParcel then writes those nulls as they
		// are.
		mBucketName = bucketName;
		mContentsType = contentsType;
		mMediaCount = mediaCount;
	}

	public FolderInfo(int contentsType, String bucketId, String bucketName, int mediaCount, Contents contents) {
		mContentsType = contentsType;
		mBucketId = bucketId;
		mBucketName = bucketName;
		mMediaCount = mediaCount;
		mContents = contents;
	}

	/**
	 * The field order matches writeToParcel: type, bucket id, name, count, then the nested
	 * Contents.
	 */
	private FolderInfo(Parcel in) {
		mContentsType = in.readInt();
		mBucketId = in.readString();
		mBucketName = in.readString();
		mMediaCount = in.readInt();
		// Contents' own class loader lets the nested Parcelable be found. A null written by
		// writeParcelable comes back as null.
		mContents = in.readParcelable(Contents.class.getClassLoader());
	}

	public int getContentsType() {
		return mContentsType;
	}

	public String getBucketId() {
		return mBucketId;
	}

	public String getBucketName() {
		return mBucketName;
	}

	public int getMediaCount() {
		return mMediaCount;
	}

	public Contents getContents() {
		return mContents;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mContentsType);
		dest.writeString(mBucketId);
		dest.writeString(mBucketName);
		dest.writeInt(mMediaCount);
		// The flags are passed on, so the nested Contents is written under the same flags as its
		// folder.
		dest.writeParcelable(mContents, flags);
	}

	public static final Parcelable.Creator<FolderInfo> CREATOR = new Parcelable.Creator<FolderInfo>() {
		public FolderInfo createFromParcel(Parcel in) {
			return new FolderInfo(in);
		}

		public FolderInfo[] newArray(int size) {
			return new FolderInfo[size];
		}
	};
}
