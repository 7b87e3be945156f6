/*
 * Serves as a base activity for contents grids. onCreate sets mContext and a Handler, so
 * ContentsGridAdapter must be built after super.onCreate. A category panel offers photo and video
 * choices. The left title button toggles the panel, and picking a category either collapses the
 * panel (when this activity already shows that type) or opens FolderGridActivity for that type and
 * finishes this one. onDestroy closes and then clears the adapter's thumbnail cache.
 */
package com.lge.tv.nfcapps.share.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lge.tv.nfcapps.Base.TopActivity;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.share.model.Contents;
import com.lge.tv.nfcapps.share.model.FolderInfo;
import com.lge.tv.nfcapps.share.utils.Constant;
import com.lge.tv.nfcapps.share.utils.ThumbnailLoader;

import java.util.ArrayList;

public class BaseGridActivity extends TopActivity {
	private static final String TAG = BaseGridActivity.class.getSimpleName();
	protected ContentsGridAdapter	mGridAdapter	= null;
	protected Context		mContext;

	protected View			mCategoryLayout;

	protected Handler		mHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		// The Handler is bound to the thread running onCreate, so runnables posted from the
		// adapter run on that thread.
		mHandler = new Handler();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The cache calls happen only if a subclass created the adapter.
		if (mGridAdapter != null) {
			mGridAdapter.closeCache();
			mGridAdapter.clearCache();
		}
	}

	/**
	 * The current layout must hold the layout_category, category_photo and category_video ids, so
	 * setContentView has to come first, or findViewById returns null and setting a listener fails.
	 */
	protected void initCategoryButton() {
		mCategoryLayout = (FrameLayout) findViewById(R.id.layout_category);

		((RelativeLayout) findViewById(R.id.category_photo)).setOnClickListener(onCategoryChangeListener);
		((RelativeLayout) findViewById(R.id.category_video)).setOnClickListener(onCategoryChangeListener);
		
		// The left title button, set up through TopActivity's setLeftImgButton, toggles the
		// category panel.
		setLeftImgButton(R.drawable.tag_myapp_icon, onCategoryButtonListener);
	}

	private View.OnClickListener onCategoryChangeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			FolderInfo folderInfo = null;
			// Any clicked id other than category_photo is handled as the video choice.
			int id = v.getId();
			if (id == R.id.category_photo) {
				// Choosing the type this activity already shows only collapses the panel; no new
				// activity starts.
				if (BaseGridActivity.this instanceof PhotoGridActivity) {
					mCategoryLayout.setVisibility(View.GONE);
					return;
				}
				folderInfo = new FolderInfo(
						getString(R.string.photo),
						Constant.CONTENTS_TYPE_PHOTO,
						0);
			} else {
				if (BaseGridActivity.this instanceof VideoGridActivity) {
					mCategoryLayout.setVisibility(View.GONE);
					return;
				}
				folderInfo = new FolderInfo(getString(R.string.video),
						Constant.CONTENTS_TYPE_VIDEO,
						0);
			}

			Intent intent = new Intent(mContext, FolderGridActivity.class);
			Bundle extras = new Bundle();
			// The folder is passed under a literal key, and any reader must use exactly the same
			// string.
			extras.putParcelable("com.lge.intent.extra.EXTRA_KEY_FOLDER_INFO", folderInfo);
			intent.putExtras(extras);			

			// CLEAR_TOP drops any activities above an existing FolderGridActivity in the task.
			// finish() then removes this activity, so Back does not come back to it.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			startActivity(intent);
			finish();
		}
	};
	
	private View.OnClickListener onCategoryButtonListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Flips the panel between VISIBLE and GONE; any other state counts as hidden and is
			// made VISIBLE.
			if ( mCategoryLayout.getVisibility() == View.VISIBLE ) {
				mCategoryLayout.setVisibility(View.GONE);
			} else {
				mCategoryLayout.setVisibility(View.VISIBLE);
			}
		}
	};

	public class ViewHolder {
		public ImageView	imageView;
		public TextView		textView;
	}

	public class ContentsGridAdapter extends BaseAdapter {
		private LayoutInflater			mLayoutInflater;
		private ArrayList<Contents>		mContentsList;
		private int						mGridItemId;
		private ThumbnailLoader			mThumbnailLoader;

		public ContentsGridAdapter(int id) {
			mGridItemId = id;
			mContentsList = new ArrayList<Contents>();
			mLayoutInflater = LayoutInflater.from(mContext);
			mThumbnailLoader = new ThumbnailLoader(mContext);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder = null;

			if (convertView == null) {
				convertView = mLayoutInflater.inflate(mGridItemId, null);
				viewholder = makeViewHolder(convertView);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}

			// Null for a position outside the list, in which case nothing is posted and the cell
			// is returned unchanged.
			Contents contents = (Contents) getItem(position);

			if (contents != null) {
				final Contents finalContents = contents;
				final ViewHolder holder = viewholder;
				// Binding is put off to the Handler's queue, so the cell is returned first and
				// filled on a later pass of the message loop. The item and holder are copied into
				// finals so the runnable can capture them.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mThumbnailLoader.loadThumbnail(finalContents, holder.imageView);
						holder.textView.setText(finalContents.getFileName());
					}
				});
			}

			return convertView;
		}

		private ViewHolder makeViewHolder(View convertView) {
			ViewHolder vh = new ViewHolder();
			vh.imageView = (ImageView) convertView.findViewById(R.id.imageview_contents);
			vh.textView = (TextView) convertView.findViewById(R.id.title);
			return vh;
		}

		@Override
		public int getCount() {
			return (mContentsList != null) ? mContentsList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			if (mContentsList != null && position >= 0 && position < mContentsList.size())
				return mContentsList.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A null argument keeps the current list; otherwise the given list object becomes the
		 * data, and the grid shows it once it is notified.
		 */
		public void setItems(ArrayList<Contents> items) {
			if (items != null) {
				mContentsList = items;
			}
		}

		/**
		 * Both cache calls go to the ThumbnailLoader; onDestroy calls closeCache first and then
		 * clearCache.
		 */
		public void clearCache() {
			mThumbnailLoader.clearCache();
		}

		public void closeCache() {
			mThumbnailLoader.closeCache();
		}
	}
}
