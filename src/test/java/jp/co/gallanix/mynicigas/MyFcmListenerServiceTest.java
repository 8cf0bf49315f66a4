/*
 * Checks MyFcmListenerService by starting it with a messaging-event intent whose extras hold the
 * push data. A token push must become the token MainActivity reports. A message push must set the
 * icon badge to 1, create the app channel, and post notification 123 on it with the push body as
 * text. Tapping that notification must start MainActivity with the push uri in its "uri" extra.
 * Each test first sets up a MainActivity so the service has a running app to work with.
 */
package jp.co.gallanix.mynicigas;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyFcmListenerServiceTest {
    final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets the messaging action on the intent, creates the service and delivers it as one start
     * command.
     */
    static void push(Intent intent) {
        Robolectric.buildService(MyFcmListenerService.class, intent.setAction("com.google.firebase.MESSAGING_EVENT"))
                .create().startCommand(0, 1);
    }

    @Test
    public void newTokenIsWhatTheAppHandsOn() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        push(new Intent().putExtra("token", "NEW"));
        assertEquals("NEW", activity.getFcmToken());
    }

    @Test
    public void messageSetsBadgeAndPostsNotificationOpeningItsUri() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        push(new Intent().putExtra("uri", "mynicigas://app/news").putExtra("body", "お知らせがあります"));

        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        // The last broadcast carries the badge count the message set, here 1.
        assertEquals(1, broadcasts.get(broadcasts.size() - 1).getIntExtra("badge_count", -1));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertNotNull(manager.getNotificationChannel("jp.co.gallanix.mynicigas.MY_NICIGAS_ID"));
        Notification notification = shadowOf(manager).getNotification(null, 123);
        assertEquals("jp.co.gallanix.mynicigas.MY_NICIGAS_ID", notification.getChannelId());
        assertEquals("お知らせがあります", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        PendingIntent tap = notification.contentIntent;
        tap.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        // Intents started for other components are skipped until one targets MainActivity.
        while (opened != null && !MainActivity.class.getName().equals(opened.getComponent().getClassName())) {
            opened = shadowOf(app).getNextStartedActivity();
        }
        assertEquals("mynicigas://app/news", opened.getStringExtra("uri"));
    }
}
