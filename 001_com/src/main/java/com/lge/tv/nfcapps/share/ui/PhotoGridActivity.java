/*
 * Shows the photos of one media-store bucket, sorted by display name, or all external images when
 * there is no bucket id. The FolderInfo from the extras narrows the query. Each cursor row becomes
 * a Contents. Tapping a photo opens PhotoPlayerActivity with that Contents and the same
 * FolderInfo.
 */
package com.lge.tv.nfcapps.share.ui;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.share.model.Contents;
import com.lge.tv.nfcapps.share.model.FolderInfo;
import com.lge.tv.nfcapps.share.utils.Constant;

import java.util.ArrayList;

/**
 * This is activity for viewing photo contents list.
 * 
 */
public class PhotoGridActivity extends BaseGridActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = PhotoGridActivity.class.getSimpleName();
	
	/**
	 * Null when the intent has no extras; the query is then unfiltered.
	 */
	protected FolderInfo mFolderInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setBodyView(R.layout.activity_photo_grid);
		
		setTopTitle(R.string.photo);
		
		GridView gridView = (GridView) findViewById(R.id.photo_grid_view);
		mGridAdapter = new ContentsGridAdapter(R.layout.photo_grid_item);
		
		gridView.setAdapter(mGridAdapter);
		gridView.setOnItemClickListener(this);
		
		Intent intent = getIntent();
		Bundle data = intent.getExtras();
		if(data != null) {
			mFolderInfo = data.getParcelable("com.lge.intent.extra.EXTRA_KEY_FOLDER_INFO");
		}
		
		ArrayList<Contents> itemList = loadContentsList();
		if(itemList != null) {
			mGridAdapter.setItems(itemList);
		}

		initCategoryButton();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * 사진 컨텐츠 리스트를 read하여 List에 추가하여 반환한다.
	 * 
	 * @return 사진 컨텐츠 리스트
	 */
	private ArrayList<Contents> loadContentsList() {
	
		Cursor cursor = null;
		ArrayList<Contents> itemList = new ArrayList<Contents>();

		String sortOrder = MediaStore.Images.ImageColumns.DISPLAY_NAME + " ASC";
		String selection = null;
		String[] selectionArgs = null;
		if(mFolderInfo != null) {
			String bucketId = mFolderInfo.getBucketId();
			// A null or empty bucket id leaves the selection null, which returns every external
			// image.
			if(!TextUtils.isEmpty(bucketId)) {
				// bucket id is bound as an argument instead of being concatenated into the query
				selection = MediaStore.Images.ImageColumns.BUCKET_ID + " = ?";
				selectionArgs = new String[] { bucketId };
			}
		}
		
		try {
			final ContentResolver resolver = mContext.getContentResolver();
			// IMAGE_PROJECTION supplies the columns the Contents constructor reads.
			cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
					Constant.IMAGE_PROJECTION, selection, selectionArgs, sortOrder);
			if(cursor != null) {
				while(cursor.moveToNext()) {
					// A row that fails to convert is skipped, and the loop goes on with the next
					// row.
					try {
						Contents contentsInfo = new Contents(cursor, Constant.CONTENTS_TYPE_PHOTO);
						itemList.add(contentsInfo);
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
			} 
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			// The finally block closes the cursor whether the loop ends normally or throws.
			if(cursor != null) {
				cursor.close();
			}
		}
		
		return itemList;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		Contents contents = (Contents) mGridAdapter.getItem(position);
		if(contents != null) {
			
			Bundle data = new Bundle();
			data.putParcelable("com.lge.intent.extra.EXTRA_KEY_CONTENTS", contents);
			// Passed even when it is null, so the player receives the same folder filter or none.
			data.putParcelable("com.lge.intent.extra.EXTRA_KEY_FOLDER_INFO", mFolderInfo);
			
			//launch photo player
			Intent intent = new Intent(mContext, PhotoPlayerActivity.class);
			intent.putExtras(data);
			startActivity(intent);
		}
	}
	
}
