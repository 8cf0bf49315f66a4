/*
 * Drives VideoActivity under Robolectric with a faked MediaPlayer and surface, checking the
 * loading spinner, playback, auto-close at the end, the controls, seeking and the time and size
 * arithmetic. open() is the shared setup that most tests call first. It registers a clip length
 * for URL, builds the activity from the intent that startVideoActivity itself launches, and fires
 * surfaceCreated with the test's own holder. After that, the tests move the activity along by
 * idling the main looper for set amounts of time.
 */
package jp.co.gallanix.mynicigas;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    static final String URL = "https://app.gas-portal.example/movie.mp4";
    /**
     * Width and height from the last setFixedSize call on holder, read after surfaceChanged to see
     * how the activity fitted the video.
     */
    final int[] fixedSize = new int[2];
    final SurfaceHolder holder = new ShadowSurfaceView.FakeSurfaceHolder() {
        @Override
        public void setFixedSize(int width, int height) {
            fixedSize[0] = width;
            fixedSize[1] = height;
        }
    };
    ActivityController<VideoActivity> controller;
    VideoActivity activity;
    MediaPlayer player;

    /**
     * Returns the intent that startVideoActivity started on the application, so the activity gets
     * exactly the extras that production code builds.
     */
    static Intent videoIntent(String url) {
        VideoActivity.startVideoActivity(RuntimeEnvironment.getApplication(), url);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    void open(int duration) {
        // The second MediaInfo argument is a 100 ms preparation delay, so the clip reports
        // prepared only once the looper has been idled by 100 ms.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(duration, 100));
        controller = Robolectric.buildActivity(VideoActivity.class, videoIntent(URL)).setup();
        activity = controller.get();
        SurfaceView surface = activity.findViewById(R.id.surface_view);
        // The callbacks registered on the surface's own fake holder are handed the test's holder
        // instead, so size requests land in fixedSize.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        player = ReflectionHelpers.getField(activity, "mMediaPlayer");
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int shown(int id) {
        return activity.findViewById(id).getVisibility();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // Idles the looper so that work posted by the click handler runs before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap() {
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void playsWithSpinnerUntilPreparedAndClosesAtTheEnd() {
        // 65000 ms is 65 s, so the total time reads " 1:05".
        open(65000);
        assertEquals(View.VISIBLE, shown(R.id.loading_progress));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, shown(R.id.loading_progress));
        assertTrue(player.isPlaying());
        assertEquals(" 1:05", text(R.id.max_time_text));
        assertEquals(" 0:00", text(R.id.now_time_text));
        // Idling 66 s carries playback past the 65 s end, which must finish the activity.
        ShadowLooper.idleMainLooper(66, TimeUnit.SECONDS);
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        Handler handler = ReflectionHelpers.getField(activity, "mHandler");
        // Once destroyed, the activity must leave no periodic seek update queued on its handler.
        assertFalse(handler.hasCallbacks(ReflectionHelpers.getField(activity, "mSeekRunnable")));
    }

    @Test
    public void emptyUrlClosesAtOnce() {
        // Only create() runs here, so an empty URL must request finish during creation.
        assertTrue(Robolectric.buildActivity(VideoActivity.class, videoIntent("")).create().get().isFinishing());
    }

    @Test
    public void controlsToggleAndHideWhilePlaying() {
        open(65000);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        click(R.id.play_layout);
        assertFalse(player.isPlaying());
        tap();
        assertEquals(View.VISIBLE, shown(R.id.control_layout));
        click(R.id.play_layout);
        assertTrue(player.isPlaying());
        // After 5 s of playing, the controls shown by the earlier tap must have hidden themselves.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(View.GONE, shown(R.id.control_layout));
        tap();
        assertEquals(View.VISIBLE, shown(R.id.control_layout));
        tap();
        assertEquals(View.GONE, shown(R.id.control_layout));

        click(R.id.volume_layout);
        assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
        click(R.id.volume_layout);
        assertEquals(1f, shadowOf(player).getLeftVolume(), 0f);
    }

    @Test
    public void seekBarDragSeeksOnRelease() {
        open(65000);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        SeekBar bar = activity.findViewById(R.id.time_seek_bar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(bar);
        // While the bar is being dragged, the time text follows the progress, but the player does
        // not seek until the touch is released.
        bar.setProgress(30000);
        assertEquals(" 0:30", text(R.id.now_time_text));
        assertTrue(player.getCurrentPosition() < 30000);
        listener.onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getCurrentPosition() >= 30000);
    }

    @Test
    public void timeTextAndSurfaceFit() {
        open(3725000);
        // 3725000 ms is 3725 s, or 1 h 2 min 5 s. Minutes below ten get a leading space, and a
        // negative time shows dashes.
        String[][] times = {{"65000", " 1:05"}, {"3725000", " 1:02:05"}, {"600000", "10:00"}, {"-1", "--:--"}};
        for (String[] time : times) {
            assertEquals(time[1], ReflectionHelpers.callInstanceMethod(activity, "getTimeText",
                    ReflectionHelpers.ClassParameter.from(long.class, Long.parseLong(time[0]))));
        }
        int width = activity.getResources().getDisplayMetrics().widthPixels;
        ReflectionHelpers.setField(activity, "mVideoSize", new Size(16, 9));
        activity.surfaceChanged(holder, 0, 0, 0);
        assertEquals(width, fixedSize[0]);
        // A 16:9 video fills the screen width, so on a 1080-pixel screen the height is 607.5; the
        // delta of 1 allows for rounding.
        assertEquals(width * 9 / 16, fixedSize[1], 1);
        ReflectionHelpers.setField(activity, "mVideoSize", new Size(9, 160));
        activity.surfaceChanged(holder, 0, 0, 0);
        // A 9:160 video is too tall to fill the width, so it is narrowed while keeping its aspect
        // ratio.
        assertTrue(fixedSize[0] < width);
        assertEquals(160, fixedSize[1] * 9 / fixedSize[0], 1);
    }
}
