/*
 * Shows the entry screen: a grid with two entries, photo first and video second. Tapping an entry
 * opens FolderGridActivity and passes that entry's FolderInfo in the extras under the folder-info
 * key. A static flag is set in onCreate and cleared in onDestroy, so other code can ask
 * isActivate() whether this screen is alive. Leaving the app takes two back presses within two
 * seconds.
 */
package com.lge.tv.nfcapps.share.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.share.model.FolderInfo;
import com.lge.tv.nfcapps.share.utils.Constant;

import java.util.ArrayList;

/**
 * This is activity for viewing contents type of video and photo.
 * 
 */
public class ContentsGridActivity extends BaseFolderGridActivity implements AdapterView.OnItemClickListener {

	private static final String TAG = ContentsGridActivity.class.getSimpleName();
	
	/**
	 * Static, so it is one value shared by all instances; it is true from onCreate until
	 * onDestroy.
	 */
	private static boolean sIsActivate = false;
	protected Toast mAppCloseToast;
    /**
     * The first back press arms this flag, and a timer disarms it 2000 ms later; a back press
     * while it is armed exits the app.
     */
    protected boolean mFlagEnableCloseApp;
    
    /**
	 * 해당 액티비티의 실행 여부를 확인한다.
	 * 
	 * @return 액티비티의 실행 여부
	 */
	public static boolean isActivate() {
		Log.d(TAG, "isActivate() : " + sIsActivate);
		return sIsActivate;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mContext = this;
		sIsActivate = true;
		
		setBodyView(R.layout.activity_contents_grid);
		
		setTopTitle(R.string.phone_to_tv);
		
		GridView gridView = (GridView) findViewById(R.id.contents_grid_view);
		mFolderAdapter = new FolderGridAdapter(R.layout.folder_grid_item);
		mFolderAdapter.setDefaultImage(R.drawable.folder);
		
		gridView.setAdapter(mFolderAdapter);
		gridView.setOnItemClickListener(this);
		
		ArrayList<FolderInfo> itemList = loadContentsInfoList();
		if(itemList != null) {
			mFolderAdapter.setItems(itemList);
		}
		
		mAppCloseToast = Toast.makeText(this, R.string.back_app_close, Toast.LENGTH_LONG);
        mFlagEnableCloseApp = false;
	}
	
	@Override
	public void onBackPressed() {
		// For example, presses at 0 ms and 1500 ms exit, but presses at 0 ms and 2500 ms only show
		// the toast a second time.
		if(!mFlagEnableCloseApp ) {
			mAppCloseToast.show();
			mFlagEnableCloseApp = true;
			int delayTime = 2000;
			new Handler().postDelayed(new Runnable() {       
	            public void run() {
	            	// The timer resets the state only if it is still armed, which leaves alone the
	            	// case where the second press already went to doExit.
	            	if(mFlagEnableCloseApp) {
	            		mAppCloseToast.cancel();
	            		mFlagEnableCloseApp =false;
	            	}
	            }
	        }, delayTime);
		}else{
			mAppCloseToast.cancel();
			doExit();
		}
	}
	
	@Override
	protected void onDestroy() {
		sIsActivate = false;
		super.onDestroy();
	}
	
	/**
	 * 컨텐츠 폴더 정보 리스트를 생성한다.
	 * 
	 * @return 컨텐츠 폴더 리스트
	 */
	private ArrayList<FolderInfo> loadContentsInfoList() {
		
		ArrayList<FolderInfo> infoList = new ArrayList<FolderInfo>();
	
		FolderInfo photoFolder = new FolderInfo(getString(R.string.photo), 
				Constant.CONTENTS_TYPE_PHOTO, 0);
		
		FolderInfo videoFolder = new FolderInfo(getString(R.string.video), 
				Constant.CONTENTS_TYPE_VIDEO, 0);
		
		// The order of the adds fixes the grid order: photo is position 0 and video is position 1.
		infoList.add(photoFolder);
		infoList.add(videoFolder);
		
		return infoList;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		FolderInfo folderInfo = (FolderInfo) mFolderAdapter.getItem(position);
		// A null item opens nothing.
		if(folderInfo != null) {
			
			Bundle data = new Bundle();
			data.putParcelable("com.lge.intent.extra.EXTRA_KEY_FOLDER_INFO", folderInfo);
			
			//launch folder viewer
			Intent intent = new Intent(mContext, FolderGridActivity.class);
			intent.putExtras(data);
			startActivity(intent);
		}
	}
	 
}
