/*
 * Serves as a base activity with a grid adapter over folder entries. Each cell shows a thumbnail
 * loaded through ThumbnailLoader, the folder's bucket name and its media count. mContext is never
 * assigned here, so a subclass must set it before constructing FolderGridAdapter, whose
 * constructor builds both the inflater and the loader from it. setItems swaps in a new list, and
 * the caller then has to tell the grid to redraw.
 */
package com.lge.tv.nfcapps.share.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lge.tv.nfcapps.Base.TopActivity;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.share.model.FolderInfo;
import com.lge.tv.nfcapps.share.utils.ThumbnailLoader;

import java.util.ArrayList;

public class BaseFolderGridActivity extends TopActivity {
	private static final String		TAG								= BaseFolderGridActivity.class
																			.getSimpleName();
	protected FolderGridAdapter		mFolderAdapter					= null;
	protected Context				mContext;
	protected int					mContentsType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Holds a cell's child views, found once when the cell is inflated and stored as its tag, so
	 * reused cells skip findViewById.
	 */
	public class ViewHolder {
		public ImageView	imageView;
		public TextView		nameView;
		public TextView		countView;
	}

	public class FolderGridAdapter extends BaseAdapter {
		private LayoutInflater		mLayoutInflater;
		private ArrayList<FolderInfo>	mFolderList;
		private int					mGridItemId;
		private ThumbnailLoader		mThumbnailLoader;

		/**
		 * Reads the outer activity's mContext at construction time, so that field must already be
		 * non-null.
		 */
		public FolderGridAdapter(int id) {
			mGridItemId = id;
			mFolderList = new ArrayList<FolderInfo>();
			mLayoutInflater = LayoutInflater.from(mContext);
			
			mThumbnailLoader = new ThumbnailLoader(mContext);
		}

		/**
		 * Inflates and tags a new cell only when none is offered for reuse; otherwise it takes the
		 * holder from the tag. A position outside the list gives a null item, and the cell is then
		 * returned unchanged.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewholder = null;

			if (convertView == null) {
				convertView = mLayoutInflater.inflate(mGridItemId, null);
				viewholder = makeViewHolder(convertView);
				convertView.setTag(viewholder);
			} else {
				viewholder = (ViewHolder) convertView.getTag();
			}

			FolderInfo folderInfo = (FolderInfo) getItem(position);
			if (folderInfo != null) {
				setViewHolder(viewholder, folderInfo);
			}

			return convertView;
		}

		private ViewHolder makeViewHolder(View convertView) {
			ViewHolder vh = new ViewHolder();
			vh.imageView = (ImageView) convertView.findViewById(R.id.imageview_contents);
			vh.nameView = (TextView) convertView.findViewById(R.id.name);
			vh.countView = (TextView) convertView.findViewById(R.id.count);
			return vh;
		}

		/**
		 * The thumbnail request goes to ThumbnailLoader with the target ImageView. A count of zero
		 * or less leaves the count view untouched, so a reused cell keeps whatever count text it
		 * had.
		 */
		private void setViewHolder(final ViewHolder vh, FolderInfo folderInfo) {
			mThumbnailLoader.loadThumbnail(folderInfo.getContents(), vh.imageView);

			vh.nameView.setText(folderInfo.getBucketName());
			int contentsCount = folderInfo.getMediaCount();
			if (contentsCount > 0) {
				vh.countView.setText(Integer.toString(contentsCount));
			}
		}

		@Override
		public int getCount() {
			return (mFolderList != null) ? mFolderList.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			if (mFolderList != null && position >= 0 && position < mFolderList.size())
				return mFolderList.get(position);
			else
				return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * A null argument is ignored and the current list stays. The given list object itself
		 * becomes the data, and the grid shows it only after notifyDataSetChanged is called.
		 */
		public void setItems(ArrayList<FolderInfo> items) {
			if (items != null) {
				mFolderList = items;
			}
		}
		
		public void setDefaultImage(final int reourceId) {
			if ( mThumbnailLoader != null ) {
				mThumbnailLoader.setDefaultImage(reourceId);
			}
		}
	}
}
