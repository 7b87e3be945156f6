/*
 * Lists the videos of the folder bucket named in the intent in a grid, read from MediaStore's
 * external video table and sorted by display name. A tap starts a CheckContentsAsyncTask that asks
 * the NFC service, off the main thread, whether the file's codec is supported for HLS. The task
 * also fills in a missing duration and the start time. It then opens VideoPlayerActivity with that
 * contents or shows an error toast, and a progress view is shown while the check runs.
 */
package com.lge.tv.nfcapps.share.ui;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.lge.tv.nfcapps.NfcApplication;
import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.share.model.Contents;
import com.lge.tv.nfcapps.share.model.FolderInfo;
import com.lge.tv.nfcapps.share.utils.Constant;
import com.lge.tv.nfcservice.INfcServiceManager;

import java.util.ArrayList;

/**
 * @class : VideoGridActivity
 * @description : 비디오 목록 화면
 */
public class VideoGridActivity extends BaseGridActivity implements AdapterView.OnItemClickListener {
    private static final String TAG = VideoGridActivity.class.getSimpleName();

    private INfcServiceManager mNfcServiceManager;
    private View mProgressView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBodyView(R.layout.activity_video_grid);
        setTopTitle(R.string.video);

        // init members
        GridView gridview = (GridView) findViewById(R.id.video_grid_view);
        mGridAdapter = new ContentsGridAdapter(R.layout.video_grid_item);
        gridview.setAdapter(mGridAdapter);
        gridview.setOnItemClickListener(this);
        mProgressView = findViewById(R.id.progress_view);

        // load initial data
        ArrayList<Contents> list = loadContentsList();
        if (list != null) {
            mGridAdapter.setItems(list);
        }

        initCategoryButton();
        mNfcServiceManager = NfcApplication.getNfcServiceManager();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    /**
     * @description : contents 리스트를 DB에서 읽어들이는 메소드
     */
    private ArrayList<Contents> loadContentsList() {
        ArrayList<Contents> list = new ArrayList<Contents>();
        Cursor cursor = null;
        String sortOrder = "_display_name ASC";
        Bundle bundle = getIntent().getExtras();
        FolderInfo folderInfo = null;
        String where = null;

        if (bundle != null) {
            folderInfo = (FolderInfo) bundle.getParcelable("com.lge.intent.extra.EXTRA_KEY_FOLDER_INFO");
        }

        // No folder info means no query at all and an empty list; the bucket id is passed as a
        // bound argument rather than spliced into the clause.
        if (folderInfo != null) {
            where = "bucket_id = ?";
            String[] whereArgs = new String[] { String.valueOf(folderInfo.getBucketId()) };

            try {
                cursor = mContext.getContentResolver()
                        .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Constant.VIDEO_PROJECTION, where, whereArgs, sortOrder);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        // Rows that fail to build a Contents are skipped, a failing query leaves
                        // the rows gathered so far, and the cursor is closed in every case.
                        try {
                            Contents metaData = new Contents(cursor, Constant.CONTENTS_TYPE_VIDEO);
                            list.add(metaData);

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
        }

        return list;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Contents contents = (Contents) mGridAdapter.getItem(position);
        if (contents != null) {
            // A new task runs per tap, and it fills in the same Contents object the grid adapter
            // holds.
            new CheckContentsAsyncTask(contents).execute();

        }
    }


    /**
     * @class : CheckContentsAsyncTask
     * @description : 선택된 콘텐츠의 지원가능 여부를 체크하는 비동기 태스크
     */
    class CheckContentsAsyncTask extends AsyncTask<Void, Void, Void> {
        private Contents mContents;

        public CheckContentsAsyncTask(Contents contents) {
            mContents = contents;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the background check; onPostExecute hides the view
            // again.
            mProgressView.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            Log.d(TAG, "doInBackground()");
            checkContents(mContents);
            return null;
        }

        protected void checkContents(Contents contents) {
            String filePath = contents.getFilePath();
            // With no service or an empty path nothing is checked, so the supported flag keeps
            // whatever value the contents already had.
            if (mNfcServiceManager != null && !TextUtils.isEmpty(filePath)) {
                long contentsDuration = 0;
                try {
                    // get supported, duration and start time
                    int isSupported = mNfcServiceManager.checkSupportedCodecInHls(filePath);
                    Log.d(TAG, "isSupportedCodec() / isSupported : " + isSupported);

                    // The service reports 0 for a supported codec; any other value marks it
                    // unsupported.
                    if (isSupported == 0) {
                        mContents.setSupportedCodeInHls(true);
                    } else {
                        mContents.setSupportedCodeInHls(false);
                    }

                    contentsDuration = contents.getLength();
                    Log.d(TAG, "isSupportedCodec() / contentsDuration : " + contentsDuration);

                    // Asks the service for a duration only when the stored length is zero or
                    // negative.
                    if (contentsDuration <= 0) {
                        int duration = mNfcServiceManager.getDuration(filePath);
                        contents.setLength(duration);
                    }

                    int startTime = mNfcServiceManager.getStartTime(filePath);
                    // A negative start time is clamped to 0 and then divided by 1000 with integer
                    // division, so 12500 becomes 12.
                    if (startTime < 0) {
                        startTime = 0;
                    }

                    contents.setStartTime(startTime / 1000);

                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            Log.d(TAG, "onPostExecute()");
            mProgressView.setVisibility(View.GONE);

            // Back on the main thread, only contents marked supported are passed to the player.
            if (mContents.isSupportedCodeInHls()) {
                Bundle bundle = new Bundle();
                bundle.putParcelable("com.lge.intent.extra.EXTRA_KEY_CONTENTS", mContents);

                Intent intent = new Intent(mContext, VideoPlayerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            } else {
                Toast.makeText(VideoGridActivity.this, R.string.unknown_error_tv, Toast.LENGTH_SHORT).show();
            }

            super.onPostExecute(result);
        }
    }
}
