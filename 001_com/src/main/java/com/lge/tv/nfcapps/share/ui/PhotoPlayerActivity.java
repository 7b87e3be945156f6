/*
 * Shows the photos of one MediaStore image bucket, or every external image when no bucket id is
 * given, as a full-screen ViewPager paired with a thumbnail Gallery strip. Both widgets are backed
 * by the same list, sorted by display name. The intent's contents and folder info choose the list
 * and the starting photo. Moving either widget moves the other, and mUserEventOfGallery and
 * mUserEventOfPager mark the change the code itself caused so the echoed callback is swallowed
 * instead of bounced back. Tapping a page toggles low-profile mode; a long press reveals a share
 * image that an upward swipe flings away before calling processContentsPushEvent.
 */
package com.lge.tv.nfcapps.share.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lge.tv.nfcapps.NfcApplication;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.share.model.Contents;
import com.lge.tv.nfcapps.share.model.FolderInfo;
import com.lge.tv.nfcapps.share.utils.Constant;
import com.lge.tv.nfcapps.share.utils.SimpleMessageProcesser;
import com.lge.tv.nfcapps.share.utils.ThumbnailLoader;
import com.lge.tv.nfcapps.share.utils.Utils;
import com.lge.tv.nfcservice.INfcServiceManager;

import java.util.ArrayList;

public class PhotoPlayerActivity extends BasePlayerActivity implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    private static final String TAG = PhotoPlayerActivity.class.getSimpleName();
    /**
     * What the delayed message carries is the gallery position the pager should show.
     */
    private static final int HANDLER_MESSAGE_SET_PAGER_PHOTO = 1000;

    private Context mContext;
    private ViewPager mViewPager;
    private PhotoPagerAdapter mPagerAdapter;
    private Gallery mGallery;
    private PhotoGalleryAdapter mGalleryAdapter;
    private TextView mTitleView;
    private RelativeLayout mLayoutControll;
    /**
     * Set just before the code moves the pager to match the gallery, so the resulting
     * onPageSelected only clears it instead of reselecting the gallery.
     */
    private boolean mUserEventOfGallery;
    /**
     * Set just before the code moves the gallery to match the pager, so the resulting
     * onItemSelected only clears it instead of posting another pager update.
     */
    private boolean mUserEventOfPager;
    /**
     * True until the first selectGalleryNPagerPhoto call. That call does not arm
     * mUserEventOfGallery for position 0, because the pager already shows that page and may report
     * no change, which would leave the flag set and swallow the next real swipe.
     */
    private boolean mIsFirstInitialize;

    protected FolderInfo mFolderInfo;

    // screen size
    private int mWidth;
    /**
     * Read once in initialize and used as the target size when pages pick their decode sample
     * size.
     */
    private int mHeight;



    /**
     * @overriding : {@link BasePlayerActivity#onCreate(android.os.Bundle)}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);

        initialize();
    }


    /**
     * @description : 클래스 멤버 변수 초기화와 초기 데이터 로딩을 함.
     */
    private void initialize() {
        // mContext must be set before the adapters below are built, since their field initializers
        // read it for the inflater and thumbnail loader.
        mContext = this;
        mIsFirstInitialize = true;

        mLayoutControll = (RelativeLayout) findViewById(R.id.layout_control);
        mTitleView = (TextView) findViewById(R.id.textview_title);
        mShareImageView = (ImageView) findViewById(R.id.imageview_share);

        mShareBtn = (ImageButton) findViewById(R.id.btn_share);
        mShareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processContentsPushEvent();
            }
        });

        // Gallery
        mGalleryAdapter = new PhotoGalleryAdapter();
        mGallery = (Gallery) findViewById(R.id.gallery);
        mGallery.setAdapter(mGalleryAdapter);
        mGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // A selection caused by the pager is only acknowledged. A user selection is
                // debounced: each new one cancels the pending message, so flinging through the
                // strip moves the pager once, 300 ms after the last selection.
                if (mUserEventOfPager) {
                    mUserEventOfPager = false;
                } else {
                    mHandler.removeMessages(HANDLER_MESSAGE_SET_PAGER_PHOTO);
                    Message msg = mHandler.obtainMessage(HANDLER_MESSAGE_SET_PAGER_PHOTO);
                    msg.obj = position;
                    mHandler.sendMessageDelayed(msg, 300);
                }
            }
        });

        // ViewPager
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mPagerAdapter = new PhotoPagerAdapter();
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setPageMargin(60);
        mViewPager.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                // Low-profile mode, toggled by tapping a page, hides the control layout; any other
                // state shows it.
                if ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0) {
                    mLayoutControll.setVisibility(View.INVISIBLE);
                } else {
                    mLayoutControll.setVisibility(View.VISIBLE);
                }
            }
        });
        mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // Runs for both swipes and code-driven page changes, so the current contents and
                // title follow the visible page.
                mContents = (Contents) mPagerAdapter.getItem(position);
                if (mContents != null) {
                    mTitleView.setText(mContents.getFileName());
                }
                if (mUserEventOfGallery) {
                    mUserEventOfGallery = false;
                } else {
                    selectGalleryNPagerPhoto(position, false);
                }
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // Any drag between pages dismisses a share image left by a long press.
                if (mShareImageView.getVisibility() == View.VISIBLE) {
                    mShareImageView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {}
        });

        // parameters
        Bundle parameters = getIntent().getExtras();
        // The contents extra names the photo to open, and the folder extra limits the list to its
        // bucket.
        if (parameters == null) {
            throw new IllegalArgumentException("bundle is null.");
        } else {
            mContents = (Contents) parameters.getParcelable("com.lge.intent.extra.EXTRA_KEY_CONTENTS");
            mFolderInfo = (FolderInfo) parameters.getParcelable("com.lge.intent.extra.EXTRA_KEY_FOLDER_INFO");
        }


        initScreenSize();
        initGallery();
        checkPopupInfo();
    }


    /**
     * @description : 디바이스의 윈도우 사이즈를 멤버변수에 저장함.
     */
    private void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // get windiw size
        mHeight = dm.heightPixels;
        mWidth = dm.widthPixels;
    }


    /**
     * @description : 최초에 갤러리와 뷰페이저를 초기화 하기위해 사진 목록을 로딩함.
     */
    private void initGallery() {
        ArrayList<Contents> list = loadContentsList();
        if (list != null) {
            mPagerAdapter.setItems(list);
            mGalleryAdapter.setItems(list);

            int selectIndex = 0;
            // Finds the index of the photo passed in by file id, and falls back to the first photo
            // when none matches. For example, with five photos and the passed id on the third,
            // selectIndex is 2.
            long fileID = mContents.getFileId();

            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getFileId() == fileID) {
                    selectIndex = i;
                    break;
                }
            }

            mGallery.setSelection(selectIndex);
            mViewPager.setCurrentItem(selectIndex, false);

            // For index 0 the pager is already on that page, so onPageSelected may not fire and
            // the title is filled in here instead.
            if (selectIndex == 0) {
                mContents = (Contents) mPagerAdapter.getItem(selectIndex);
                if (mContents != null) {
                    mTitleView.setText(mContents.getFileName());
                }
            }
        }
    }


    /**
     * isGallery true means the gallery chose the position and the pager must follow; false means
     * the pager moved and the gallery must follow. Each branch arms the flag that the other
     * widget's listener checks, so the sync stops after one round.
     */
    private void selectGalleryNPagerPhoto(int position, boolean isGallery) {
        if (isGallery) {
            if (mIsFirstInitialize && position == 0) {
                mUserEventOfGallery = false;
            } else {
                mUserEventOfGallery = true;
            }

            mViewPager.setCurrentItem(position, false);
        } else {
            mUserEventOfPager = true;
            mGallery.setSelection(position);
        }

        if (mIsFirstInitialize) {
            mIsFirstInitialize = false;
        }
    }


    /**
     * Built during construction on the main thread, so delayed gallery selections run on the UI
     * thread where the pager can be changed.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case HANDLER_MESSAGE_SET_PAGER_PHOTO:
                int position = (Integer) msg.obj;
                selectGalleryNPagerPhoto(position, true);
                break;
            }
        }
    };


    private ArrayList<Contents> loadContentsList() {
        // load photo
        ArrayList<Contents> list = new ArrayList<Contents>();
        Cursor cursor = null;
        String where = null;
        String[] whereArgs = null;
        // This order is shared by the thumbnails and the pages, because both adapters receive the
        // same returned list.
        String sortOrder = "_display_name ASC";

        // With no folder info or an empty bucket id, both selection values stay null and the query
        // returns every external image.
        if (mFolderInfo != null) {
            String bucketId = mFolderInfo.getBucketId();
            if(!TextUtils.isEmpty(bucketId)) {
                where = "bucket_id = ?";
                whereArgs = new String[] { bucketId };
            }
        }

        try {
            cursor = mContext.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    Constant.IMAGE_PROJECTION, where, whereArgs, sortOrder);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    // A row that fails to build a Contents is skipped, not fatal. A failing query
                    // yields the rows read so far, possibly none, and the cursor is closed either
                    // way, so the method never returns null.
                    try {
                        Contents contents = new Contents(cursor, Constant.CONTENTS_TYPE_PHOTO);
                        list.add(contents);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return list;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Because getItemPosition returns POSITION_NONE, this drops and rebuilds every live page,
        // re-decoding each bitmap with the stored mWidth and mHeight.
        mPagerAdapter.notifyDataSetChanged();
    }


    /**
     * @description : 리모트 디바이스에 사진 서버를 중지시킴.
     */
    @Override
    protected void onDestroy() {
        INfcServiceManager nfcService = NfcApplication.getNfcServiceManager();
        try {
            // The stop message is sent on its own thread so onDestroy does not block on it. The
            // HLS check below calls the NFC service, and its RemoteException is caught so
            // super.onDestroy still runs.
            new Thread() {
                public void run() {
                    SimpleMessageProcesser.sendControlMessage(PhotoPlayerActivity.this, "photo", "stop");
                }
            }.start();

            if (nfcService.isRunningHls() == true) {
                nfcService.stopHls();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }


    @Override
    public void onClick(View arg0) {
        // Each tap on a page flips low-profile mode; the visibility listener set in initialize
        // then hides or shows the control layout.
        int visibility = mViewPager.getSystemUiVisibility();
        if((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) != 0){
            mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            mViewPager.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }


    @Override
    public boolean onLongClick(View arg0) {

        // Only reveals the share image; onTouch decides on release whether it is swiped away to
        // share or just hidden.
        if (mShareImageView.getVisibility() != View.VISIBLE) {
            mShareImageView.setVisibility(View.VISIBLE);
        }

        return false;
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // Y grows downward, so an upward swipe leaves mDownPosition larger than mUpPosition.
            mDownPosition = event.getY();
            mIsPossibleShare = false;

        } else if (action == MotionEvent.ACTION_UP) {
            mUpPosition = event.getY();

            // Shares only when the share image is shown, the finger moved, and it rose more than
            // SWIPE_MIN_DISTANCE, e.g. down at 800 and up at 500 gives 300. The push runs 700 ms
            // after the slide-out animation starts; any other release just hides the share image.
            if ( (mShareImageView.getVisibility() == View.VISIBLE) && (mIsPossibleShare) && (mDownPosition - mUpPosition > SWIPE_MIN_DISTANCE) ) {
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.slide_out_up);
                mShareImageView.startAnimation(anim);
                mShareImageView.setVisibility(View.GONE);

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        processContentsPushEvent();
                    }
                }, 700);
            } else if (mShareImageView.getVisibility() == View.VISIBLE) {
                mShareImageView.setVisibility(View.GONE);
            }

        } else if (action == MotionEvent.ACTION_MOVE) {
            mIsPossibleShare = true;
        }

        // Returning false lets the page's own touch handling run, which drives its click and
        // long-click listeners.
        return false;
    }


    /**
     * @class    : Gallery Adapter
     */
    private class PhotoGalleryAdapter extends BaseAdapter {

        /**
         * setItems replaces this with the same list object the pager adapter holds.
         */
        private ArrayList<Contents> mItems = new ArrayList<Contents>();
        private LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);
        private ThumbnailLoader mThumbnailLoader = new ThumbnailLoader(mContext);

        @Override
        public int getCount() {
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, and getView then loads no thumbnail.
            return (mItems != null && position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Recycled item views are reused, and the thumbnail loader is pointed at the image
            // view for whatever position it now shows.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.photo_viewer_gallery_item, null);
            }

            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageview);
            Contents contents = (Contents) getItem(position);
            if (contents != null) {
                mThumbnailLoader.loadThumbnail(contents, imageView);
            }

            return convertView;
        }

        public void setItems(ArrayList<Contents> items) {
            // A null list is ignored and the current items are kept.
            if (items != null) {
                mItems = items;
                notifyDataSetChanged();
            }
        }
    }


    /**
     * @class    : ViewPager Adapter
     */
    private class PhotoPagerAdapter extends PagerAdapter {
        private ArrayList<Contents> mItems = new ArrayList<Contents>();
        private LayoutInflater mLayoutInflater = LayoutInflater.from(mContext);

        public Object getItem(int position) {
            return (mItems != null && position >= 0 && position < mItems.size()) ? mItems.get(position) : null;
        }

        public void setItems(ArrayList<Contents> items) {
            if (items != null) {
                mItems = items;
                notifyDataSetChanged();
            }
        }

        @Override
        public int getCount() {
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes every notifyDataSetChanged destroy and recreate all live pages
            // instead of keeping them.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            // Missing contents leave filePath empty, so decoding yields no bitmap and the page
            // shows an empty image view.
            String filePath = "";
            Bitmap bitmap = null;
            ImageView imageview_photoviewer = (ImageView) mLayoutInflater.inflate(R.layout.photo_viewer_viewpager_item, null);

            Contents contents = (Contents) getItem(position);
            if (contents != null) {
                filePath = contents.getFilePath();
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the image bounds, and a sample size is then picked from
            // them and the screen size before the full decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            options.inSampleSize = Utils.calculateInSampleSize(options, mWidth, mHeight);

            try {
                // decode it.
                options.inJustDecodeBounds = false;
                bitmap = BitmapFactory.decodeFile(filePath, options);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "PhotoPagerAdapter - Retry decodeFile() by options.inSampleSize * 2");

                // On running out of memory, retries once at double the sample size, about a
                // quarter of the pixels: 2 becomes 4. If that also fails, the page stays empty.
                options.inSampleSize = options.inSampleSize * 2;

                try {
                    bitmap = BitmapFactory.decodeFile(filePath, options);
                    if (bitmap != null) {
                        Log.e(TAG, "PhotoPagerAdapter - Success decodeFile()");
                    }
                } catch (OutOfMemoryError e2) {
                    e2.printStackTrace();
                }
            }
            if (imageview_photoviewer != null) {
                imageview_photoviewer.setOnClickListener(PhotoPlayerActivity.this);
                imageview_photoviewer.setOnLongClickListener(PhotoPlayerActivity.this);
                imageview_photoviewer.setOnTouchListener(PhotoPlayerActivity.this);

                if (bitmap != null) {
                    imageview_photoviewer.setImageBitmap(bitmap);
                    // The bitmap is kept in the tag so destroyItem can recycle it when the page
                    // leaves.
                    imageview_photoviewer.setTag(bitmap);
                }

                if (container instanceof ViewPager) {
                    ViewPager viewPager = (ViewPager) container;
                    viewPager.addView(imageview_photoviewer);
                }
            }
            // The view itself is the page key, which matches the identity check in
            // isViewFromObject.
            return imageview_photoviewer;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageView imageview_photoviewer = (ImageView) object;
            Bitmap bitmap = (Bitmap) imageview_photoviewer.getTag();

            if (bitmap != null) {
                // Each bitmap belongs to one page view, so it is recycled here before its view is
                // removed.
                bitmap.recycle();
            }

            container.removeView((View) object);
        }
    }
}
