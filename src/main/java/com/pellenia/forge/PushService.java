/*
 * Stores each token Firebase issues in private preferences and turns each incoming data message
 * into a high-importance notification that reopens MainActivity. show is static, so other code can
 * post the same kind of notification with only a Context. savedToken reads back what onNewToken
 * wrote, under the shared PREFS and TOKEN_KEY names.
 */
package com.pellenia.forge;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Receives Firebase data messages and posts them as system notifications.
 *
 *  Data messages carry {@code title}, {@code body}, and {@code tag}; messages
 *  with the same {@code tag} replace each other's notification. */
public class PushService extends FirebaseMessagingService {
    private static final String CHANNEL_ID = "messages";
    /** Preferences file that holds the push token. */
    static final String PREFS = "forge_push";
    static final String TOKEN_KEY = "token";

    @Override
    public void onNewToken(String token) {
        // apply writes to disk asynchronously, but a later savedToken in the same process already
        // sees the new value.
        getSharedPreferences(PREFS, MODE_PRIVATE)
            .edit().putString(TOKEN_KEY, token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // Missing keys fall back to a default title and an empty body; the tag may stay null.
        String title = data.containsKey("title")
            ? data.get("title") : "Guildborne";
        String body = data.containsKey("body") ? data.get("body") : "";
        show(this, title, body, data.get("tag"));
    }

    /** Posts a notification that opens the app when tapped. A non-null tag
     * replaces an earlier notification with the same tag. */
    static void show(Context context, String title, String body, String tag) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) {
            return;
        }
        // The channel is created only on first use. After that its importance is whatever the user
        // has set, because re-creating a channel doesn't change it.
        if (manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(
                CHANNEL_ID, "Messages and mentions",
                NotificationManager.IMPORTANCE_HIGH));
        }
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward through onNewIntent
        // instead of stacking a second one.
        Intent open = new Intent(context, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With request code 0 and UPDATE_CURRENT, all these notifications share one PendingIntent.
        PendingIntent pending = PendingIntent.getActivity(context, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder notification = new Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_voice)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new Notification.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(pending);
        // A tag gives a stable ID, so the same tag posted twice leaves one notification. Without a
        // tag, the clock in milliseconds, cut to int, gives a new ID each time.
        manager.notify(tag != null ? tag.hashCode() : (int) System.currentTimeMillis(),
            notification.build());
    }

    /** The registered token, if any. Empty before Firebase issues one. */
    static String savedToken(Context context) {
        // Returns an empty string, not null, when no token has been stored.
        return context.getSharedPreferences(PREFS, MODE_PRIVATE)
            .getString(TOKEN_KEY, "");
    }
}
