/*
 * Plays a video from a URL passed in the launching intent. The video fills the screen area below
 * the status bar, and an overlay offers play/pause, mute and a seek bar. The surface callbacks
 * drive the player: a MediaPlayer is created and prepared asynchronously when the surface appears,
 * and it is released when the surface is destroyed or the activity stops. Once the player is
 * prepared, a 500 ms handler loop keeps the seek bar and time text in step with playback, while a
 * separate 5 s task on the same Handler hides the overlay. The end of playback closes the
 * activity.
 */
package jp.co.gallanix.mynicigas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.constraintlayout.widget.ConstraintLayout;

public class VideoActivity extends Activity implements SurfaceHolder.Callback {

    private static final String KEY_VIDEO_URL = "key_video_url";

    /**
     * Starts from the application context, which is not an activity, so FLAG_ACTIVITY_NEW_TASK is
     * needed for startActivity to accept the intent.
     */
    public static void startVideoActivity(Context context, String url) {
        Log.i(LOG_TAG, "startVideoActivity(" + context + ", " + url + ")");
        Bundle extras = new Bundle();
        extras.putString(KEY_VIDEO_URL, url);

        Intent intent = new Intent(context.getApplicationContext(), VideoActivity.class);
        intent.putExtras(extras);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(intent);
    }

    private ProgressBar mLoadingProgress;

    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;

    private ConstraintLayout mControlLayout;
    private ConstraintLayout mPlayLayout;
    private ToggleButton mPlayButton;
    private ConstraintLayout mVolumeLayout;
    private ToggleButton mVolumeButton;
    private SeekBar mTimeSeekBar;
    private TextView mNowTimeText;
    private TextView mMaxTimeText;

    private MediaPlayer mMediaPlayer;
    private String mUrl;
    private int mStatusBarHeight;
    /**
     * These initial values hold until updateScreenSize and the player's video-size callback
     * replace them. For the video, only the ratio matters, because layoutSurfaceView uses nothing
     * else from it.
     */
    private Size mScreenSize = new Size(1040, 1960);
    private Size mVideoSize = new Size(16, 9);
    /**
     * True while the user drags the seek bar thumb. It stops the 500 ms tick from moving the
     * thumb, and it lets onProgressChanged update the time text.
     */
    private boolean isSeeking = false;

    private final Handler mHandler = new Handler();
    /**
     * Reposts itself on every run, so it ticks every 500 ms until the player is released. While
     * the user drags, it skips the update so the thumb is not pulled back to the playing position.
     */
    private final Runnable mSeekRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isSeeking && mMediaPlayer != null) {
                setSeekCurrent(mMediaPlayer.getCurrentPosition());
            }
            startSeekTimer();
        }
    };

    /**
     * Hides the overlay. It is posted with a 5 s delay by startControlTimer and removed again by
     * cancelControlTimer.
     */
    private final Runnable mControlRunnable = new Runnable() {
        @Override
        public void run() {
            if (mControlLayout != null) {
                mControlLayout.setVisibility(View.GONE);
            }
        }
    };

    private static final String LOG_TAG = "VideoActivity";

    /**
     * Reads the platform status_bar_height dimension. If that resource id is 0 (not found), the
     * top of the visible display frame is used instead, which is the height of whatever covers the
     * top of the window.
     */
    private void updateScreenSize() {
        int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (statusBarHeightId > 0) {
            mStatusBarHeight = getResources().getDimensionPixelOffset(statusBarHeightId);
        } else {
            Rect rect = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            mStatusBarHeight = rect.top;
        }

        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        mScreenSize = new Size(point.x, point.y);

        Log.d(LOG_TAG, "status bar height[" + mStatusBarHeight + "]");
        Log.d(LOG_TAG, "screen size[" + mScreenSize + "]");
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        Log.i(LOG_TAG, "onCreate(" + saveInstanceState + ")");

        setContentView(R.layout.video_activity);

        mUrl = getIntent().getStringExtra(KEY_VIDEO_URL);
        Log.i(LOG_TAG, "URL[" + mUrl + "]");

        // A missing or empty extra ends the activity here, before any views or surface callbacks
        // are set up.
        if (TextUtils.isEmpty(mUrl)) {
            Log.i(LOG_TAG, "Illegal URL");
            finish();
            return;
        }

        updateScreenSize();
        mLoadingProgress = findViewById(R.id.loading_progress);
        mSurfaceView = findViewById(R.id.surface_view);
        mControlLayout = findViewById(R.id.control_layout);
        mPlayLayout = findViewById(R.id.play_layout);
        mPlayButton = findViewById(R.id.play_button);
        mVolumeLayout = findViewById(R.id.volume_layout);
        mVolumeButton = findViewById(R.id.volume_button);
        mTimeSeekBar = findViewById(R.id.time_seek_bar);
        mNowTimeText = findViewById(R.id.now_time_text);
        mMaxTimeText = findViewById(R.id.max_time_text);

        mTimeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            // The last position picked during a drag, in milliseconds. The value -1 means the
            // thumb did not move, so a touch without a drag causes no seek.
            int mProgress = -1;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (isSeeking) {
                    mProgress = progress;
                    setSeekCurrent(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mProgress = -1;
                isSeeking = true;
                cancelControlTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (isSeeking) {
                    // The progress can be passed straight to seekTo, because setSeekDuration sets
                    // the seek bar's max to the duration in milliseconds.
                    if (mMediaPlayer != null && mProgress >= 0) {
                        mMediaPlayer.seekTo(mProgress);
                        mProgress = -1;
                    }
                    isSeeking = false;
                }
                // Restarts the auto-hide, which was cancelled when the drag began, so the overlay
                // stays up for the whole drag.
                startControlTimer();
            }
        });

        // A tap on the whole play area flips the button, so taps on the area and on the button
        // both go through the one checked-change listener below.
        mPlayLayout.setOnClickListener(view -> mPlayButton.setChecked(!mPlayButton.isChecked()));
        mPlayButton.setOnCheckedChangeListener((view, checked) -> {
            // Before the player exists, or after it is released, a toggle only changes how the
            // button looks.
            if (mMediaPlayer == null) {
                return;
            }
            if (checked) {
                mMediaPlayer.start();
                // The overlay hides itself only while playing. After a pause the hide task is
                // cancelled, so the controls stay on screen.
                startControlTimer();
            } else {
                mMediaPlayer.pause();
                cancelControlTimer();
            }
        });

        mVolumeLayout.setOnClickListener(view -> mVolumeButton.setChecked(!mVolumeButton.isChecked()));
        mVolumeButton.setOnCheckedChangeListener((view, checked) -> {
            if (mMediaPlayer == null) {
                return;
            }
            if (checked) {
                mMediaPlayer.setVolume(1.0f, 1.0f);
            } else {
                mMediaPlayer.setVolume(0.0f, 0.0f);
            }
            // The hide task is removed before it is posted again, so the 5 s count starts over
            // after each volume change.
            restartControlTimer();
        });

        mSurfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Shown on every start and hidden only in the prepared listener, which matches the player
        // being rebuilt after each stop.
        mLoadingProgress.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The player is released here, and surfaceCreated builds a new one when the surface
        // returns. No position is saved, so playback then starts again from the beginning.
        releaseMediaPlayer();
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy()");
        super.onDestroy();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_UP) {
            // An activity gets only the touches that no view consumed, so a tap on empty space
            // flips the overlay between shown and hidden.
            showControl(mControlLayout.getVisibility() != View.VISIBLE);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        updateScreenSize();
        layoutSurfaceView();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d(LOG_TAG, "surfaceCreated()");

        mSurfaceHolder = holder;
        // surfaceDestroyed and onStop null the player, so a new surface usually needs a new
        // player. Any exception from setDataSource or prepareAsync closes the activity, and a
        // successful prepare continues in the prepared listener.
        if (mMediaPlayer == null) {
            createMediaPlayer();
        }
        mMediaPlayer.setDisplay(holder);
        try {
            mMediaPlayer.setDataSource(mUrl);
            mMediaPlayer.prepareAsync();
        } catch (Exception ex) {
            Log.d(LOG_TAG, "MediaPlayer error : " + ex);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d(LOG_TAG, "surfaceChanged()");
        Log.d(LOG_TAG, "screen size[" + width + ", " + height + "]");

        // Screen metrics are read again, because a surface change may follow a rotation or resize.
        mSurfaceHolder = holder;
        updateScreenSize();
        layoutSurfaceView();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d(LOG_TAG, "surfaceDestroyed()");

        mSurfaceHolder = holder;
        releaseMediaPlayer();
    }

    private void createMediaPlayer() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnVideoSizeChangedListener((mediaPlayer, width, height) -> {
            Log.d(LOG_TAG, "video size[" + width + ", " + height + "]");
            // Layout is redone each time the player reports a size, so the ratio follows the
            // actual stream.
            mVideoSize = new Size(width, height);
            layoutSurfaceView();
        });
        mMediaPlayer.setOnPreparedListener(mediaPlayer -> {
            mLoadingProgress.setVisibility(View.GONE);
            setSeekDuration(mediaPlayer.getDuration());
            setSeekCurrent(mediaPlayer.getCurrentPosition());
            // The tick loop starts before playback. From here it reposts itself until
            // releaseMediaPlayer removes it.
            startSeekTimer();
            mediaPlayer.start();
        });
        mMediaPlayer.setOnCompletionListener(mediaPlayer -> finish());
    }

    private void releaseMediaPlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
            // Only the seek tick is removed here, and the overlay's hide task is left pending.
            mHandler.removeCallbacks(mSeekRunnable);
        }
    }

    // Fits the surface into the screen area below the status bar, keeping the video's aspect ratio.
    private void layoutSurfaceView() {
        Log.d(LOG_TAG, "layoutSurfaceView()");

        if (mSurfaceHolder == null) {
            return;
        }

        final int width = mScreenSize.getWidth();
        final int height = mScreenSize.getHeight() - mStatusBarHeight;
        Log.d(LOG_TAG, "screen size[" + width + ", " + height + "]");

        // Compares the two aspect ratios by cross-multiplying, with no division. If the video is
        // relatively taller than the area, its height is the limit. Example: a 1080x1920 video in
        // a 1080x1836 area gives 2,073,600 > 1,982,880.
        if (mVideoSize.getHeight() * width > mVideoSize.getWidth() * height) {
            // The rate works out to height*videoW/videoH divided by width. In the example, rate =
            // 1836*1080/(1920*1080) = 0.95625, so the surface is (int)1032.75 = 1032 by 1836.
            final float rate = (float)height * mVideoSize.getWidth() / (mVideoSize.getHeight() * width);
            Log.d(LOG_TAG, "rate[" + rate + "] base height");
            mSurfaceHolder.setFixedSize((int)(width * rate), height);
        } else {
            // Example: a 1920x1080 video in a 1080x1836 area gives rate = 1080*1080/(1920*1836) ≈
            // 0.3309, so the surface is 1080 by (int)607.5 = 607.
            final float rate = (float)width * mVideoSize.getHeight() / (mVideoSize.getWidth() * height);
            Log.d(LOG_TAG, "rate[" + rate + "] base width");
            mSurfaceHolder.setFixedSize(width, (int)(height * rate));
        }
    }

    private void showControl(boolean show) {
        if (show) {
            mControlLayout.setVisibility(View.VISIBLE);
            startControlTimer();
        } else {
            // While paused the overlay cannot be hidden by a tap. With no player, hiding is
            // allowed.
            if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
                return;
            }
            mControlLayout.setVisibility(View.GONE);
            cancelControlTimer();
        }
    }

    private void startSeekTimer() {
        mHandler.postDelayed(mSeekRunnable, 500);
    }

    private void startControlTimer() {
        // While a player exists and is paused, no hide is scheduled. With no player yet, the hide
        // is still posted.
        if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
            return;
        }
        mHandler.postDelayed(mControlRunnable, 5000);
    }

    private void cancelControlTimer() {
        mHandler.removeCallbacks(mControlRunnable);
    }

    private void restartControlTimer() {
        cancelControlTimer();
        startControlTimer();
    }

    /**
     * The value is in milliseconds and is used for both the text and the seek bar progress.
     */
    private void setSeekCurrent(int current) {
        mNowTimeText.setText(getTimeText(current));
        mTimeSeekBar.setProgress(current);
    }

    private void setSeekDuration(int max) {
        // A duration of 0 or less shows a placeholder, and max is set to 1 so the seek bar still
        // has a positive range. In both cases the secondary progress fills the whole bar.
        if (max > 0) {
            mMaxTimeText.setText(getTimeText(max));
            mTimeSeekBar.setMax(max);
            mTimeSeekBar.setSecondaryProgress(max);
        } else {
            mMaxTimeText.setText("--:--");
            mTimeSeekBar.setMax(1);
            mTimeSeekBar.setSecondaryProgress(1);
        }
    }

    /**
     * Hours wrap at 24. The leading field is space-padded to two characters and later fields are
     * zero-padded. Example: 3,725,000 ms becomes 3725 s and 62 min, giving " 1:02:05", while
     * 65,000 ms gives " 1:05". Negative input returns "--:--".
     */
    private String getTimeText(long millisecond) {
        if (millisecond < 0) {
            return "--:--";
        }
        long secondTotal = millisecond / 1000;
        long minuteTotal = secondTotal / 60;
        long hour = (minuteTotal / 60) % 24;
        long minute = minuteTotal % 60;
        long second = secondTotal % 60;

        String strTime = "";
        if (hour > 0) {
            strTime += String.format("%2d:", hour);
        }
        strTime += String.format((strTime.length() > 0) ? "%02d:" : "%2d:", minute);
        strTime += String.format((strTime.length() > 0) ? "%02d" : "%2d", second);
        return strTime;
    }
}
