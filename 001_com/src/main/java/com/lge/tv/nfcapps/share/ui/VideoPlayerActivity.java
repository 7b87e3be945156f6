/*
 * Plays one video file, named by a Contents extra, on a SurfaceView, with controls that hide
 * themselves, a seek bar, hold-to-skip buttons, a volume overlay and a long-press then swipe-up
 * gesture for sharing. initialize wires the views, runnables and listeners but never touches the
 * player; the player is built only once surfaceCreated fires, in a 10 ms delayed post where it is
 * prepared synchronously and started. From then on mOnUpdateRunningTimeRunnable polls the position
 * each second to drive the seek bar and the time label, while mHandler also carries the 3 s timer
 * that hides the controls. Separate handlers repeat the forward and rewind jumps every 300 ms
 * while a button is held. The MediaPlayer is static, exposed through getMediaPlayer, and is
 * released and cleared in onDestroy.
 */
package com.lge.tv.nfcapps.share.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lge.tv.nfcapps.R;
import com.lge.tv.nfcapps.share.model.Contents;
import com.lge.tv.nfcapps.share.utils.Utils;
import com.lge.tv.nfcapps.share.utils.ViewVideoSurface;

import java.io.IOException;

/**
 * Serves as its own surface callback and player listener, so the player built in surfaceCreated
 * reports preparation, completion and errors back to this activity.
 */
public class VideoPlayerActivity extends BasePlayerActivity implements SurfaceHolder.Callback,
                                                       OnPreparedListener, OnCompletionListener,
                                                       OnErrorListener, OnLongClickListener {

    private static final String TAG = VideoPlayerActivity.class.getSimpleName();

    /** Defines the constants which is related to control of media player */
    private static final int MEDIA_CONTROL_JUMP_TIME = 10000;

    /** Indicates a media error occurred */
    private boolean mIsErrorOccur;

    /** Indicates the total time about video */
    private int mMediaDuration;

    /** Indicates the current time about video */
    private int mCurrentPlayTime;

    /** Indicates the current paused time */
    private int mGeneralPausedTime;

    /** Indicates the background video component. */
    private ViewVideoSurface mVideoSurfaceView;

    private RelativeLayout mRootLayout;

    /** Indicates the play button */
    private ImageButton mImageButtonPlay;

    /** Indicates the past button */
    private ImageButton mImageButtonPast;

    /** Indicates the next button */
    private ImageButton mImageButtonNext;

    /** Indicates the layout to central play control */
    private FrameLayout mTopControlLayout;

    /** Indicate the layout that include the seek bar */
    private LinearLayout mBottomControlLayout;

    private TextView mTextViewTitle;
    private TextView mTextViewTotalTime;
    private TextView mTextViewPlayTime;
    private SeekBar mSeekBar;
    private ImageButton mBtnVolume;

    private AudioManager mAudioManager;
    /**
     * Hides the volume overlay 2 s after the last volume change.
     */
    private final Handler mVolumeHandler = new Handler(); // timer handler.
    private RelativeLayout mVolumeLayout;
    private SeekBar mVolumeBar;

    /**
     * The forward and rewind handlers carry only the repeating skip runnables, so removing one
     * never cancels the tick or the dismiss timer on mHandler.
     */
    private Handler mForwardHandler = new Handler();
    private Handler mRewindHandler = new Handler();
    private Handler mHandler = new Handler();

    private Runnable mForwardRunnable;
    private Runnable mRewindRunnable;
    private Runnable mDismissOnScreenControlRunnable;
    private Runnable mOnUpdateRunningTimeRunnable;

    private OnSeekBarChangeListener mSeekBarChangeListener;
    private OnTouchListener mControlBtnListener;

    /**
     * Static, so getMediaPlayer can hand out the current player without an activity reference;
     * onDestroy sets it back to null after release.
     */
    private static MediaPlayer mMediaPlayer;

    /**
     * Indicates the current visibility status about play control
     */
    private boolean mIsShowControllButton;

    /**
     * Indicates the playing state of video.
     */
    private boolean mIsPlayComplete;

    /**
     * Indicates the used path about video.
     */
    private String mVideoDataSource;
    /**
     * The layout must be set before initialize, because initialize looks up every view by id.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        initialize();
    }

    /**
     * Finishes quietly when the intent or its extras are missing, but throws when the extras lack
     * the Contents parcel.
     */
    protected void initialize() {
        Intent playIntent = getIntent();
        if (playIntent == null) {
            finish();
            return;
        }

        Bundle data = playIntent.getExtras();
        if (data == null) {
            finish();
            return;
        }

        // The key must match what the launching side put in the extras; a missing entry reaches
        // the throw below.
        mContents = (Contents) data.getParcelable("com.lge.intent.extra.EXTRA_KEY_CONTENTS");
        if (mContents == null) {
            throw new IllegalArgumentException("contents is null.");
        }

        mIsErrorOccur = false;

        // Passed to setDataSource both when the player is first created and in onResume.
        mVideoDataSource = mContents.getFilePath();
        Log.d(TAG, "initPlayProcess() - video data source : " + mVideoDataSource);

        mRootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        mImageButtonPlay = (ImageButton) findViewById(R.id.buttonPlay);
        mImageButtonPast = (ImageButton) findViewById(R.id.buttonPrevious);
        mImageButtonNext = (ImageButton) findViewById(R.id.buttonNext);

        mTopControlLayout = (FrameLayout) findViewById(R.id.layout_top_control);
        mBottomControlLayout = (LinearLayout) findViewById(R.id.layout_bottom_control);
        mTextViewTitle = (TextView) findViewById(R.id.main_title);
        mTextViewTitle.setText(mContents.getFileName());
        mTextViewTotalTime = (TextView) findViewById(R.id.total_time);
        mTextViewPlayTime = (TextView) findViewById(R.id.current_time);

        mShareImageView = (ImageView) findViewById(R.id.imageview_share);
        mShareBtn = (ImageButton) findViewById(R.id.btn_share);
        // Pauses any running playback before handing off to processContentsPushEvent.
        mShareBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(mMediaPlayer != null) {
                    if(mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                    }
                }
                processContentsPushEvent();
            }
        });
        mSeekBar = (SeekBar) findViewById(R.id.SeekBar01);

        mBtnVolume = (ImageButton) findViewById(R.id.buttonVolume);
        // Acts only while the overlay is hidden: it swaps both control bars for the volume overlay
        // and arms mVolumeRunner to hide it 2 s later.
        mBtnVolume.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (mVolumeLayout.getVisibility() == View.GONE) {
                    mTopControlLayout.setVisibility(View.GONE);
                    mBottomControlLayout.setVisibility(View.GONE);
                    mVolumeLayout.setVisibility(View.VISIBLE);
                    mVolumeHandler.postDelayed(mVolumeRunner, 2000);
                }
            }
        });

        // Looked up after the volume click listener is installed; that listener reads it only on a
        // click, by which time it is assigned.
        mVolumeLayout = (RelativeLayout) findViewById(R.id.layout_volume);
        mVolumeBar = (SeekBar) findViewById(R.id.seekbar_volume);

        // Runs 3 s after scheduleDismissOnScreenControls, hides both bars and refreshes the play
        // icon. Before the player exists it does nothing and is not re-posted, so the bars stay up
        // until a tap.
        mDismissOnScreenControlRunnable = new Runnable() {
            @Override
            public void run() {
                if (mMediaPlayer != null) {
                    mTopControlLayout.setVisibility(View.GONE);
                    mBottomControlLayout.setVisibility(View.GONE);
                    mIsShowControllButton = false;
                    checkPlay();
                }
            }
        };

        // Reschedules itself every 1000 ms before reading the position, so the loop survives a
        // paused player and updates the UI only while playing. It stops for good once
        // mIsPlayComplete is true, and onStop removes it; the play and skip buttons remove pending
        // copies before posting again, so only one loop runs.
        mOnUpdateRunningTimeRunnable = new Runnable() {
            @Override
            public void run() {
                if (mIsPlayComplete) {
                    return;
                }

                if (mHandler != null) {
                    mHandler.postDelayed(mOnUpdateRunningTimeRunnable, 1000);
                }

                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) {
                        mCurrentPlayTime = mMediaPlayer.getCurrentPosition();
                        setPlayingTime(mCurrentPlayTime);
                    }
                }
            }
        };

        // Player creation is driven by this surface's callbacks; SURFACE_TYPE_PUSH_BUFFERS is the
        // legacy surface type for video output, and newer platforms set it on their own.
        mVideoSurfaceView = (ViewVideoSurface) findViewById(R.id.video_surface_view);
        SurfaceHolder holder = mVideoSurfaceView.getHolder();
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        initListener();
        initPlayerVolumeStatus();

        // The Contents length sets the seek bar range and the total-time label before any player
        // exists.
        mMediaDuration = (int)mContents.getLength();

        mSeekBar.setMax(mMediaDuration);
        setEndPlaytime(mMediaDuration);
    }

    /**
     * Touch listeners, not click listeners, go on the three play buttons, so press and release can
     * be handled apart for hold-to-skip.
     */
    private void initListener() {
        mControlBtnListener = new GenericControlTouchLisener();
        mSeekBarChangeListener = new GenericSeekBarChangeListener();

        // The root layout gets both the long-click, which shows the share image, and raw touch for
        // toggling controls and swiping to share; the touch listener returns false so long-click
        // detection still runs.
        mRootLayout.setOnLongClickListener(this);
        mRootLayout.setOnTouchListener(mSurfaceTouchListner);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
        mImageButtonPlay.setOnTouchListener(mControlBtnListener);
        mImageButtonPast.setOnTouchListener(mControlBtnListener);
        mImageButtonNext.setOnTouchListener(mControlBtnListener);

        // Runs only from the button touch listener, which has already checked that the player
        // exists. Each tick pushes the dismiss timer back, jumps 10 s ahead clamped to
        // mMediaDuration and re-posts itself until ACTION_UP removes it; at 95,000 of 100,000 ms
        // only 5,000 remain, so it seeks to 100,000.
        mForwardRunnable = new Runnable() {

            @Override
            public void run() {
                scheduleDismissOnScreenControls();

                int seekPosition;
                if (mMediaDuration - mMediaPlayer.getCurrentPosition() >= MEDIA_CONTROL_JUMP_TIME) {
                    seekPosition = mMediaPlayer.getCurrentPosition() + MEDIA_CONTROL_JUMP_TIME;
                } else {
                    seekPosition = mMediaDuration;
                }
                mMediaPlayer.seekTo(seekPosition);
                setPlayingTime(seekPosition);

                mForwardHandler.postDelayed(mForwardRunnable, 300);
            }
        };

        // Mirrors the forward runnable with 0 as the floor: at 25,000 ms it seeks to 15,000 and at
        // 7,000 it clamps to 0. Exactly 10,000 falls to the else branch and also gives 0.
        mRewindRunnable = new Runnable() {

            @Override
            public void run() {
                scheduleDismissOnScreenControls();

                int seekPosition;
                if (mMediaPlayer.getCurrentPosition() > MEDIA_CONTROL_JUMP_TIME) {
                    seekPosition = mMediaPlayer.getCurrentPosition() - MEDIA_CONTROL_JUMP_TIME;
                } else {
                    seekPosition = 0;
                }
                mMediaPlayer.seekTo(seekPosition);
                setPlayingTime(seekPosition);

                mRewindHandler.postDelayed(mRewindRunnable, 300);
            }
        };
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Total-time label, formatted by the same helper as the running time.
     */
    protected void setEndPlaytime(final int endtime) {
        mTextViewTotalTime.setText(Utils.getIntToTimeFormat(endtime));
    }

    /**
     * The only place that moves both the seek bar and the time label. A programmatic setProgress
     * reaches onProgressChanged with fromUser false, so it does not feed back into
     * mCurrentPlayTime.
     */
    protected void setPlayingTime(final int playingTime) {
        mSeekBar.setProgress(playingTime);
        mTextViewPlayTime.setText(Utils.getIntToTimeFormat(playingTime));
    }

    @Override
    protected void onResume() {
        super.onResume();

        /* if occur stop state previously.. */
        if ((mGeneralPausedTime != 0) && (mMediaPlayer != null)) {
            mSeekBar.setMax(mMediaDuration);
            try {
                mMediaPlayer.setDataSource(mVideoDataSource);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            setPlayingTime(mGeneralPausedTime);
        }
        // Always shows both bars and starts the 3 s dismiss timer, so coming back to the screen
        // briefly reveals the controls.
        mTopControlLayout.setVisibility(View.VISIBLE);
        mBottomControlLayout.setVisibility(View.VISIBLE);
        mIsShowControllButton = true;
        scheduleDismissOnScreenControls();
    }

    /**
     * Saves the position only when playback was running, so a pause made by the user leaves
     * mGeneralPausedTime unchanged; the icon flips to play so it is right on return.
     */
    @Override
    protected void onPause() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                mGeneralPausedTime = mMediaPlayer.getCurrentPosition();
                mImageButtonPlay.setBackgroundResource(R.drawable.selector_btn_music_play);
            }

        }
        super.onPause();
    }

    /**
     * Cancels the dismiss timer and the tick so neither runs while the screen is stopped; onResume
     * re-arms only the dismiss timer.
     */
    @Override
    protected void onStop() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mDismissOnScreenControlRunnable);
            mHandler.removeCallbacks(mOnUpdateRunningTimeRunnable);
        }
        super.onStop();
    }

    /**
     * Stops and releases the shared player and clears the static field, so getMediaPlayer returns
     * null afterwards and a later surfaceCreated builds a new player.
     */
    @Override
    protected void onDestroy() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        super.onDestroy();
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    /**
     * Builds the player only when none exists; with an existing player a recreated surface is just
     * rebound. Creation runs 10 ms later on mHandler, and the post checks for null again,
     * resetting a player that appeared in the meantime instead of making a second one.
     */
    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        if (mMediaPlayer == null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (mMediaPlayer == null) {
                        mMediaPlayer = new MediaPlayer();
                    }
                    else {
                        mMediaPlayer.reset();
                    }
                    // Listeners are attached before the source is set, so this activity receives
                    // the preparation, completion and error callbacks.
                    mMediaPlayer.setOnPreparedListener(VideoPlayerActivity.this);
                    mMediaPlayer.setOnCompletionListener(VideoPlayerActivity.this);
                    mMediaPlayer.setOnErrorListener(VideoPlayerActivity.this);

                    boolean prepared = false;
                    try {
                        mMediaPlayer.setDataSource(mVideoDataSource);
                        mMediaPlayer.setDisplay(holder);
                        // prepare() is synchronous and blocks the main thread until the file is
                        // ready; any of the four exceptions leaves prepared false.
                        mMediaPlayer.prepare();
                        prepared = true;
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (IllegalStateException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // a file that cannot be played is told as the player's own errors are, and not started
                    if (!prepared) {
                        onError(mMediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                        return;
                    }

                    // Cleared before starting so the tick loop keeps rescheduling itself.
                    mIsPlayComplete = false;

                    mMediaPlayer.start();
                    mImageButtonPlay.setBackgroundResource(R.drawable.selector_btn_music_pause);
                    scheduleDismissOnScreenControls();
                    // The first tick comes 100 ms after start; after that it repeats every second.
                    mHandler.postDelayed(mOnUpdateRunningTimeRunnable, 100);
                }
            }, 10);
        }
        else {
            mMediaPlayer.setDisplay(holder);
        }
    }

    /**
     * Only delegates to checkPopupInfo.
     */
    @Override
    public void onPrepared(final MediaPlayer mp) {
        checkPopupInfo();
    }

    /**
     * Runs at the end of playback and also after onError returns false; the flag keeps the screen
     * open after an error so the toast can be read, and otherwise the activity closes when the
     * video ends.
     */
    @Override
    public void onCompletion(final MediaPlayer mp) {
        Log.d(TAG, "onCompletion()");
        if (!mIsErrorOccur) {
            finish();
        }
    }

    /**
     * Down records the starting Y and clears the move flag, and any move marks a drag. Up then
     * makes two separate choices: which controls to show and whether an upward swipe over the
     * share image should share. It returns false so the long-click on the same view still fires.
     */
    private OnTouchListener mSurfaceTouchListner = new OnTouchListener() {

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownPosition = event.getY();
                mIsPossibleShare = false;
                break;

            case MotionEvent.ACTION_MOVE:
                mIsPossibleShare = true;
                break;

            case MotionEvent.ACTION_UP:
                mUpPosition = event.getY();

                // Three-way toggle: an open volume overlay is closed first with the bars left
                // hidden; otherwise visible bars are hidden and their timer cancelled; otherwise
                // the bars are shown and the timer armed.
                if (mVolumeLayout.getVisibility() == View.VISIBLE) {
                    mVolumeLayout.setVisibility(View.GONE);
                    mVolumeHandler.removeCallbacks(mVolumeRunner);
                    mIsShowControllButton = false;
                } else if (mIsShowControllButton) {
                    mTopControlLayout.setVisibility(View.GONE);
                    mBottomControlLayout.setVisibility(View.GONE);
                    mIsShowControllButton = false;
                    checkPlay();
                    mHandler.removeCallbacks(mDismissOnScreenControlRunnable);
                } else {
                    mTopControlLayout.setVisibility(View.VISIBLE);
                    mBottomControlLayout.setVisibility(View.VISIBLE);
                    scheduleDismissOnScreenControls();
                    mIsShowControllButton = true;
                }

                // Sharing needs the share image showing, a move during the touch, and upward
                // travel beyond SWIPE_MIN_DISTANCE, measured as down Y minus up Y because Y grows
                // downward; down at 600 and up at 350 gives 250.
                if ((mShareImageView.getVisibility() == View.VISIBLE) && (mIsPossibleShare) && ((mDownPosition - mUpPosition) > SWIPE_MIN_DISTANCE)) {
                    if(mMediaPlayer != null) {
                        if(mMediaPlayer.isPlaying()) {
                            mMediaPlayer.pause();
                        }
                    }

                    // Whole seconds from the last ticked position: 65,432 ms gives 65.
                    mSyncTime = mCurrentPlayTime / 1000;

                    Animation animation = AnimationUtils.loadAnimation(VideoPlayerActivity.this, R.anim.slide_out_up);
                    mShareImageView.startAnimation(animation);
                    mShareImageView.setVisibility(View.GONE);

                    // Deferred 700 ms so processContentsPushEvent follows the slide-out animation
                    // just started.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            processContentsPushEvent();
                        }
                    }, 700);
                } else if (mShareImageView.getVisibility() == View.VISIBLE) {
                    // A tap or short drag while the share image is showing only hides it.
                    mShareImageView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
            }
            return false;
        }
    };

    /**
     * Does nothing; the display is rebound only in surfaceCreated or surfaceChanged.
     */
    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {

    }

    /**
     * Shows the unknown_error string as a toast and sets the error flag. Returning false tells
     * MediaPlayer the error was not handled, so it goes on to call onCompletion, where the flag
     * prevents finish. surfaceCreated also calls it directly when preparation throws.
     */
    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        Log.e(TAG, "onError() / what : " + what + " / extra : " + extra);

        String message = getString(R.string.unknown_error);
        if (!TextUtils.isEmpty(message)) {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
        }
        mIsErrorOccur = true;

        return false;
    }

    /**
     * Removing before posting keeps at most one dismiss pending, so each call restarts the 3 s
     * countdown rather than adding another.
     */
    private void scheduleDismissOnScreenControls() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mDismissOnScreenControlRunnable);
            mHandler.postDelayed(mDismissOnScreenControlRunnable, 3000);
        }
    }

    /**
     * Pause icon while playing, play icon otherwise, including when there is no player.
     */
    public void checkPlay() {
        try {
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                mImageButtonPlay.setBackgroundResource(R.drawable.selector_btn_music_pause);
            } else {
                mImageButtonPlay.setBackgroundResource(R.drawable.selector_btn_music_play);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            mImageButtonPlay.setBackgroundResource(R.drawable.selector_btn_music_play);
        }
    }

    /**
     * Hardware volume keys change the volume outside the overlay bar, so the bar re-reads
     * STREAM_MUSIC. When the value changed, setProgress triggers the bar listener, which writes
     * the same value back and re-arms the 2 s hide timer.
     */
    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            mVolumeBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * The bar range is the device's STREAM_MUSIC range, so each progress step is one stream volume
     * step.
     */
    private void initPlayerVolumeStatus() {
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        mVolumeBar.setMax(max);
        mVolumeBar.setProgress(current);

        mVolumeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Flags 0 means the system volume panel is not shown over the overlay; each change
                // restarts the 2 s hide timer.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                mVolumeHandler.removeCallbacks(mVolumeRunner);
                mVolumeHandler.postDelayed(mVolumeRunner, 2000);
            }
        });
    }

    /**
     * Hides only the volume overlay; the control bars stay hidden until the next tap.
     */
    private final Runnable mVolumeRunner = new Runnable() {
        @Override
        public void run() {
            mVolumeLayout.setVisibility(View.GONE);
        }
    };

    /**
     * Reveals the share image that the swipe-up gesture needs; returning false leaves the long
     * press unconsumed.
     */
    @Override
    public boolean onLongClick(View v) {

        if (mShareImageView.getVisibility() != View.VISIBLE) {
            mShareImageView.setVisibility(View.VISIBLE);
        }

        return false;
    }

    /**
     * Returns the shared player: null before the first surface post runs and after onDestroy.
     */
    public static MediaPlayer getMediaPlayer() {
        return mMediaPlayer;
    }

    /**
     * Shared by the play, next and previous buttons. It returns true, so the buttons consume every
     * touch and no click fires; with no player yet every touch is swallowed.
     */
    private class GenericControlTouchLisener implements OnTouchListener {

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            int action = event.getAction();
            if (mMediaPlayer == null) {
                return true;
            }

            if (v.getId() == R.id.buttonPlay) {
                // Playback toggles on press and the icon updates on release, so the icon shows the
                // state after the toggle. On resume the tick is removed and posted again 100 ms
                // later so only one loop runs.
                if (action == MotionEvent.ACTION_DOWN) {
                    if (mMediaPlayer.isPlaying()) {
                        mMediaPlayer.pause();
                    } else if (!mMediaPlayer.isPlaying()) {
                        mHandler.removeCallbacks(mOnUpdateRunningTimeRunnable);
                        if (mIsPlayComplete) {
                            mMediaPlayer.seekTo(0);
                            mIsPlayComplete = false;
                        }
                        mHandler.postDelayed(mOnUpdateRunningTimeRunnable, 100);
                        mMediaPlayer.start();
                    } else {
                        mHandler.removeCallbacks(mOnUpdateRunningTimeRunnable);
                        mMediaPlayer.seekTo(0);
                        mHandler.postDelayed(mOnUpdateRunningTimeRunnable, 100);
                        mMediaPlayer.start();
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    if (mMediaPlayer.isPlaying()) {
                        mImageButtonPlay.setBackgroundResource(R.drawable.selector_btn_music_pause);
                    } else if (!mMediaPlayer.isPlaying()) {
                        mImageButtonPlay.setBackgroundResource(R.drawable.selector_btn_music_play);
                    }
                    scheduleDismissOnScreenControls();
                }

            } else if (v.getId() == R.id.buttonNext) {
                // While next is held the tick is paused, so it does not overwrite the seek bar
                // between forward jumps; release stops the repeats and restarts the tick at once.
                if (action == MotionEvent.ACTION_DOWN) {
                    mImageButtonNext.setBackgroundResource(R.drawable.share_music_fast_sel);
                    mHandler.removeCallbacks(mOnUpdateRunningTimeRunnable);
                    mForwardHandler.postDelayed(mForwardRunnable, 0);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mImageButtonNext.setBackgroundResource(R.drawable.share_music_fast_nor);
                    mForwardHandler.removeCallbacks(mForwardRunnable);
                    mHandler.postDelayed(mOnUpdateRunningTimeRunnable, 0);
                }
            } else if (v.getId() == R.id.buttonPrevious) {
                // Same as next, with the rewind runnable and its own handler.
                if (action == MotionEvent.ACTION_DOWN) {
                    mImageButtonPast.setBackgroundResource(R.drawable.share_music_re_sel);
                    mHandler.removeCallbacks(mOnUpdateRunningTimeRunnable);
                    mRewindHandler.postDelayed(mRewindRunnable, 0);
                } else if (action == MotionEvent.ACTION_UP) {
                    mImageButtonPast.setBackgroundResource(R.drawable.share_music_re_nor);
                    mRewindHandler.removeCallbacks(mRewindRunnable);
                    mHandler.postDelayed(mOnUpdateRunningTimeRunnable, 0);
                }
            }
            return true;
        }
    }

    /**
     * A drag pauses playback at its start, updates mCurrentPlayTime and the labels on each user
     * move without seeking, then seeks once to the final value at the end and resumes, even when
     * playback was paused before the drag.
     */
    private class GenericSeekBarChangeListener implements OnSeekBarChangeListener {

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            if (mMediaPlayer != null) {
                mMediaPlayer.seekTo(mCurrentPlayTime);
                if (!mMediaPlayer.isPlaying()) {
                    mMediaPlayer.start();
                    mImageButtonPlay.setBackgroundResource(R.drawable.selector_btn_music_pause);
                }
                scheduleDismissOnScreenControls();
            }
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {
            if (mMediaPlayer != null) {
                scheduleDismissOnScreenControls();
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.pause();
                }
            }
        }

        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            if (fromUser) {
                scheduleDismissOnScreenControls();
                mCurrentPlayTime = progress;
                setPlayingTime(mCurrentPlayTime);
            }
        }
    }
}
