/*
 * Handles Firebase Cloud Messaging events. Each new registration token is saved in the default
 * shared preferences under MainActivity.SP_FCM_TAG. Each incoming message becomes a system
 * notification. onMessageReceived takes the notification body and the "uri" data value, sets the
 * app icon badge through MainActivity, and calls sendNotification. The notification it builds
 * opens MainActivity with the uri as an extra when tapped. On Android O and later the notification
 * goes through a high-importance channel, created by the static createNotificationChannel, which
 * other code can also call with any context.
 */
package jp.co.gallanix.mynicigas;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFcmListenerService extends FirebaseMessagingService {

    private String TAG = "MyNicigasApp";

    /**
     * The same id both registers the channel and is attached to each notification, so the two uses
     * must agree.
     */
    private static final String MY_CHANNEL_ID = "jp.co.gallanix.mynicigas.MY_NICIGAS_ID"; // channel id
    private static final String MY_CHANNEL_NAME = "MY NICIGAS CHANNEL";
    private static final int IMPORTANCE = NotificationManager.IMPORTANCE_HIGH;

    @Override
    public void onNewToken(String token) {
        // apply writes asynchronously, so a read made straight afterwards in another process may
        // not see the token yet.
        Log.i(TAG, "[SERVICE] Token = " + token);
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
                .edit()
                .putString(MainActivity.SP_FCM_TAG, token)
                .apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.i(TAG, "onMessageReceived");
        // If the data payload has no "uri" key, null is passed on and stored as the extra.
        String uri = remoteMessage.getData().get("uri");
        String body = remoteMessage.getNotification().getBody();
        // The badge is set to 1, not incremented, so several unread messages still show 1.
        MainActivity.setIconBadge(1);
        sendNotification(body, uri);
    }

    private void sendNotification(String body, String uri) {
        Log.i(TAG, "sendNotification:" + uri);
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes any activities above an existing MainActivity, which then receives
        // this intent instead of a second instance being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("uri", uri);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 and later require every PendingIntent to declare whether it is mutable.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            // All notifications use request code 0, so they share one PendingIntent.
            // UPDATE_CURRENT replaces its extras, so a tap delivers the latest uri.
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // On O and later the builder's sound is ignored and the channel's settings apply instead.
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher_sb)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists is allowed on every message; the existing
            // channel keeps its settings, including any the user changed.
            createNotificationChannel(getApplicationContext());
            notificationBuilder.setChannelId(MY_CHANNEL_ID);
            // Each branch uses a fixed notification id, so a new message replaces the previous
            // notification instead of adding another.
            notificationManager.notify(null, 123, notificationBuilder.build());
        } else {
            notificationManager.notify(0, notificationBuilder.build());
        }
    }

    public static void createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            NotificationChannel channel = new NotificationChannel(MY_CHANNEL_ID, MY_CHANNEL_NAME, IMPORTANCE);
            channel.setDescription(context.getString(R.string.app_name));
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            // PRIVATE keeps the message text off a secure lock screen.
            channel.setLockscreenVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            channel.enableVibration(true);
            // The pattern alternates off and on durations in milliseconds: it waits 100, vibrates
            // 200, pauses 300, and so on.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 300, 200});

            NotificationManager manager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }
}
