/*
 * Loads media-store thumbnails into ImageViews asynchronously, checking ThumbnailCache first. Each
 * pending load is an AsyncTask whose placeholder AsyncDrawable sits on the view and holds a weak
 * reference back to the task, so the view's current drawable identifies the owning task. A new
 * request cancels the view's running task unless that task is for the same file id. A finished
 * task only sets its image if the view still holds its placeholder, so a reused view does not show
 * another item's thumbnail.
 */
package com.lge.tv.nfcapps.share.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.share.model.Contents;

import java.lang.ref.WeakReference;

public class ThumbnailLoader {
	private static final String TAG = ThumbnailLoader.class.getSimpleName();

	private ContentResolver mContentResolver;
	private BitmapFactory.Options mOptions;

	private ThumbnailCache mThumbnailCache;

	private Resources mResources;

	private int mDefaultResourceId;
	private Bitmap mLoadingBitmap;

	public ThumbnailLoader(Context context) {
		mResources = context.getResources();
		mContentResolver = context.getContentResolver();

		mOptions = new BitmapFactory.Options();
		// A sample size of 2 decodes thumbnails at half width and height, a quarter of the pixels.
		mOptions.inSampleSize = 2;

		// The placeholder bitmap is decoded once here and shared by every AsyncDrawable;
		// mDefaultResourceId stays 0 until setDefaultImage is called.
		setLoadingImage(R.drawable.empty_photo);
		mThumbnailCache = new ThumbnailCache(context);
	}

	/**
	 * A null contents shows the default image; otherwise view must not be null, since both the
	 * cache-hit and the load paths use it directly.
	 */
	public void loadThumbnail(Contents contents, ImageView view) {
		if (contents == null) {
			if (view != null) {
				view.setImageResource(mDefaultResourceId);
			}
		} else {
			String id = String.valueOf(contents.getFileId());

			// The cache key is the file id as a decimal string, the same key the worker task uses.
			BitmapDrawable draw = mThumbnailCache
					.getBitmapFromCache(String.valueOf(contents.getFileId()));
			if (draw != null) {
				view.setImageDrawable(draw);
			} else if (cancelPotentialWork(id, view)) {
				BitmapWorkerTask task = new BitmapWorkerTask(view);
				AsyncDrawable asyncDrawable = new AsyncDrawable(mResources,
						mLoadingBitmap, task);
				view.setImageDrawable(asyncDrawable);

				try {
					task.execute(contents);
				} catch (Exception e) {
					e.printStackTrace();
					// If execute throws, the task is cancelled and the placeholder stays on the
					// view.
					task.cancel(true);
				}
			}
		}
	}
	
	public void setLoadingImage(int resId) {
		mLoadingBitmap = BitmapFactory.decodeResource(mResources, resId);
	}

	private Bitmap loadThumbnailBitmap(Contents contents) {
		if (contents == null)
			return null;
		// Any contents type other than CONTENTS_TYPE_PHOTO is treated as video.
		if (contents.getContentsType() == Constant.CONTENTS_TYPE_PHOTO) {

			return MediaStore.Images.Thumbnails.getThumbnail(
					mContentResolver, contents.getFileId(),
					MediaStore.Images.Thumbnails.MINI_KIND, mOptions);

		} else {
			return MediaStore.Video.Thumbnails.getThumbnail(mContentResolver,
					contents.getFileId(), MediaStore.Video.Thumbnails.MINI_KIND,
					mOptions);
		}

	}

	/**
	 * The weak reference keeps the placeholder drawable from holding a finished or abandoned task
	 * alive.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		private final WeakReference<BitmapWorkerTask> bitmapWorkerTaskReference;

		public AsyncDrawable(Resources res, Bitmap bitmap,
				BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			bitmapWorkerTaskReference = new WeakReference<BitmapWorkerTask>(
					bitmapWorkerTask);
		}

		public BitmapWorkerTask getBitmapWorkerTask() {
			return bitmapWorkerTaskReference.get();
		}
	}

	private class BitmapWorkerTask extends
			AsyncTask<Contents, Void, BitmapDrawable>
	{
		private final WeakReference<ImageView> imageViewReference;

		private String id;

		public BitmapWorkerTask(ImageView imageView) {
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected BitmapDrawable doInBackground(Contents... params) {
		    BitmapDrawable draw = null;
		    
			// id is set only once the task runs, so until then cancelPotentialWork sees null and
			// cancels the task.
			id = String.valueOf(params[0].getFileId());

			Bitmap bitmap = null;

			if (mThumbnailCache != null) {
				bitmap = mThumbnailCache.getBitmapFromDiskCache(id);
			}
			// The disk cache is tried first and only a miss queries MediaStore; either result is
			// then handed back to addBitmapToCache.
			if (bitmap == null) {
				bitmap = loadThumbnailBitmap(params[0]);
			}

			if (bitmap != null) {
				draw = new BitmapDrawable(mResources,
						bitmap);
				mThumbnailCache.addBitmapToCache(id, draw);
			}

			return draw;
		}

		@Override
		protected void onPostExecute(BitmapDrawable draw) {
			// A cancelled task shows the default image instead of its result, but only if the view
			// still belongs to it.
			if (isCancelled()) {
				draw = null;
			}
			final ImageView imageView = getAttachedImageView();
			if (imageView != null) {
				if (draw != null) {
					imageView.setImageDrawable(draw);
				} else {
					imageView.setImageResource(mDefaultResourceId);
				}
			}
		}

		/**
		 * Returns the view only while its drawable still points to this task; a view since reused
		 * for another item yields null.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}
	}

	private static boolean cancelPotentialWork(String id, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		if (bitmapWorkerTask != null) {
			final String bitmapData = bitmapWorkerTask.id;
			// If bitmapData is not yet set or it differs from the new data
			if (bitmapData == null || !bitmapData.equals(id)) {
				bitmapWorkerTask.cancel(true);
			} else {
				// The same work is already in progress
				return false;
			}
		}
		// No task associated with the ImageView, or an existing task was
		// cancelled
		return true;
	}

	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();
			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
				return asyncDrawable.getBitmapWorkerTask();
			}
		}
		return null;
	}

	public void clearCache() {
		mThumbnailCache.clearCache();
	}

	public void closeCache() {
		mThumbnailCache.closeCache();
	}
	
	public void setDefaultImage(int reourceId) {
	    mDefaultResourceId = reourceId;
	}
}
