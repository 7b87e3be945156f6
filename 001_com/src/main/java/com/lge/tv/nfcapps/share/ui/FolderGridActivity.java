/*
 * Lists the media-store folders for one contents type, photo or video, using the FolderInfo that
 * arrives in the extras. Tapping a folder opens PhotoGridActivity or VideoGridActivity with that
 * folder's FolderInfo. mContentsType is read from the extra before the adapter is built, because
 * it chooses both the default icon and the MediaStore table to query. A left title button toggles
 * a category panel. The panel switches type by relaunching this activity with a fresh top-level
 * FolderInfo and finishing the current instance.
 */
package com.lge.tv.nfcapps.share.ui;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.share.model.FolderInfo;
import com.lge.tv.nfcapps.share.utils.BucketManager;
import com.lge.tv.nfcapps.share.utils.Constant;

import java.util.ArrayList;

/**
 * This is activity for viewing video or photo folder list.
 * 
 */
public class FolderGridActivity extends BaseFolderGridActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = FolderGridActivity.class.getSimpleName();
	protected View mCategoryLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;

		setBodyView(R.layout.activity_folder_grid);

		Intent intent = getIntent();
		FolderInfo folderInfo = intent.getParcelableExtra("com.lge.intent.extra.EXTRA_KEY_FOLDER_INFO");
		// Without the extra, the title is not set and mContentsType keeps its inherited value.
		if (folderInfo != null) {
			setTopTitle(folderInfo.getBucketName());
			mContentsType = folderInfo.getContentsType();
		}

		GridView gridView = (GridView) findViewById(R.id.folder_grid_view);
		mFolderAdapter = new FolderGridAdapter(R.layout.folder_grid_item);

		// Only the photo type gets the picture icon; every other value gets the movie icon.
		if (mContentsType == Constant.CONTENTS_TYPE_PHOTO) {
			mFolderAdapter.setDefaultImage(R.drawable.tag_picture_icon);
		} else {
			mFolderAdapter.setDefaultImage(R.drawable.tag_movie_icon);
		}

		gridView.setAdapter(mFolderAdapter);
		gridView.setOnItemClickListener(this);

		ArrayList<FolderInfo> itemList = loadFolderInfoList();
		if (itemList != null) {
			mFolderAdapter.setItems(itemList);
		}

		initCategoryButton();
	}

	/**
	 * Must run after setBodyView, because it looks up the panel and its two category views in that
	 * layout.
	 */
	protected void initCategoryButton() {

		mCategoryLayout = (FrameLayout) findViewById(R.id.layout_category);
		RelativeLayout categoryPhoto = (RelativeLayout) findViewById(R.id.category_photo);
		categoryPhoto.setOnClickListener(onCategoryChangeListener);
		RelativeLayout categoryVideo = (RelativeLayout) findViewById(R.id.category_video);
		categoryVideo.setOnClickListener(onCategoryChangeListener);
		setLeftImgButton(R.drawable.tag_myapp_icon, onCategoryButtonListener);
	}

	/**
	 * 폴더에 대한 정보를 읽어 리스트에 추가하여 반환한다.
	 * 
	 * @return 폴더 정보를 가지는 폴더 리스트 정보
	 */
	private ArrayList<FolderInfo> loadFolderInfoList() {

		ArrayList<FolderInfo> infoList;
		// The photo type queries the image table; any other type queries the video table. The
		// result can be null, which onCreate checks.
		if (mContentsType == Constant.CONTENTS_TYPE_PHOTO) {
			infoList = BucketManager.getFolderInfoList(mContext.getContentResolver(),
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mContentsType);
		} else {
			infoList = BucketManager.getFolderInfoList(mContext.getContentResolver(),
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, mContentsType);
		}

		return infoList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		FolderInfo folderInfo = (FolderInfo) mFolderAdapter.getItem(position);
		if (folderInfo != null) {
			Intent intent = null;
			// The route follows the tapped folder's own type, not mContentsType.
			if (folderInfo.getContentsType() == Constant.CONTENTS_TYPE_PHOTO) {
				intent = new Intent(mContext, PhotoGridActivity.class);
			} else {
				intent = new Intent(mContext, VideoGridActivity.class);
			}

			Bundle data = new Bundle();
			data.putParcelable("com.lge.intent.extra.EXTRA_KEY_FOLDER_INFO", folderInfo);
			intent.putExtras(data);
			startActivity(intent);
		}
	}

	private View.OnClickListener onCategoryButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// VISIBLE becomes GONE; GONE or INVISIBLE becomes VISIBLE.
			if (mCategoryLayout.getVisibility() == View.VISIBLE) {
				mCategoryLayout.setVisibility(View.GONE);
			} else {
				mCategoryLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	private View.OnClickListener onCategoryChangeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			int id = v.getId();
			FolderInfo folderInfo = null;

			// Choosing the type already shown only closes the panel. Choosing the other type
			// builds the same kind of FolderInfo that ContentsGridActivity sends.
			if (id == R.id.category_photo) {
				if (mContentsType == Constant.CONTENTS_TYPE_PHOTO) {
					mCategoryLayout.setVisibility(View.GONE);
					return;
				} else {
					folderInfo = new FolderInfo(getString(R.string.photo), Constant.CONTENTS_TYPE_PHOTO, 0);
				}
			} else if (id == R.id.category_video) {
				if (mContentsType == Constant.CONTENTS_TYPE_VIDEO) {
					mCategoryLayout.setVisibility(View.GONE);
					return;
				} else {
					folderInfo = new FolderInfo(getString(R.string.video), Constant.CONTENTS_TYPE_VIDEO, 0);
				}
			}

			Intent intent = new Intent(mContext, FolderGridActivity.class);
			Bundle data = new Bundle();
			data.putParcelable("com.lge.intent.extra.EXTRA_KEY_FOLDER_INFO", folderInfo);
			intent.putExtras(data);
			// CLEAR_TOP closes the activities stacked above an existing FolderGridActivity in the
			// task, and finish() removes this instance, so back does not return to the list of the
			// previous type.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);

			FolderGridActivity.this.finish();
		}
	};

}
