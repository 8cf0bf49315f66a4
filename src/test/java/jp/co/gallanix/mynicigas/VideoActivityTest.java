package jp.co.gallanix.mynicigas;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
    static final String URL = "https://app.gas-portal.example/movie.mp4";

    static Intent videoIntent(String url) {
        VideoActivity.startVideoActivity(RuntimeEnvironment.getApplication(), url);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void opensWithUrlAndShowsSpinner() {
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, videoIntent(URL)).setup().get();
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading_progress).getVisibility());
    }
}
