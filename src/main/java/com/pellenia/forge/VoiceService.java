/*
 * Runs as a foreground service while voice is active. It posts an ongoing, low-importance
 * notification that reopens MainActivity, and holds a partial wake lock so the CPU keeps running
 * with the screen off. MainActivity starts it with startForegroundService and stops it with
 * stopService, and onDestroy releases the lock.
 */
package com.pellenia.forge;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/** Foreground service that keeps the app running during a voice call, with an
 * ongoing notification and a partial wake lock. */
public class VoiceService extends Service {
    private static final String CHANNEL_ID = "forge_voice";
    private static final int NOTIFICATION_ID = 1;

    private PowerManager.WakeLock wakeLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists only updates its name, so repeating this on every
        // start changes nothing else.
        manager.createNotificationChannel(new NotificationChannel(
            CHANNEL_ID, "Voice", NotificationManager.IMPORTANCE_LOW));

        Intent open = new Intent(this, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(this, 0, open,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_voice)
            .setContentTitle("Guildborne")
            .setContentText("Connected to voice")
            .setContentIntent(pending)
            .setOngoing(true)
            .build();

        // The typed startForeground overload exists from API 29; older devices use the untyped
        // call below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Declares microphone use once recording is allowed, media playback otherwise.
            boolean microphone = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
            int type = microphone
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
                : ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
            startForeground(NOTIFICATION_ID, notification, type);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        // onStartCommand can run again for each startForegroundService call. The null check keeps
        // a single lock, which has no timeout and so lasts until onDestroy.
        if (wakeLock == null) {
            wakeLock = getSystemService(PowerManager.class)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "forge:voice");
            wakeLock.acquire();
        }
        // NOT_STICKY means the system won't recreate the service after killing the process; only
        // MainActivity starts it again.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null) {
            wakeLock.release();
        }
        wakeLock = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only, so binding returns no interface.
        return null;
    }
}
