/*
 * A foreground service that keeps an ongoing, low-importance notification up while the driver is
 * on duty. Every start command puts the service in the foreground, and a "Stop" action then
 * removes the notification and ends the service.
 */
package com.ellavio.nemt_disptach_hospic_premium_ptt.Services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.ellavio.nemt_disptach_hospic_premium_ptt.R;

public class TestServices extends Service {

    private static final String CHANNEL_ID = "driver_on_duty";
    private static final int NOTIFICATION_ID = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground runs first, even for "Stop", because a service started through
        // startForegroundService must call it promptly or the system raises an error.
        startForeground(NOTIFICATION_ID, buildNotification());
        if (intent != null && "Stop".equals(intent.getAction())) {
            stopForeground(true);
            stopSelf();
            // With NOT_STICKY, the system does not recreate the service after this stop.
            return START_NOT_STICKY;
        }
        // STICKY lets the system recreate the service after it is killed, redelivering a null
        // intent, which is why the check above tests for null.
        return START_STICKY;
    }

    private Notification buildNotification() {
        // Channels are required from Android O onward. Creating a channel that already exists has
        // no effect, so repeating this on every start is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Driver on duty", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Signed in and on duty")
                .setSmallIcon(R.drawable.mic)
                .setOngoing(true)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound, only started.
        return null;
    }
}
