/*
 * Posts status notifications that open the game activity supplied by AbstractGameFactory. While an
 * instance of the service exists, it registers itself in a static field, and setNotificationText
 * then shows the text as that service's foreground notification. Otherwise an ordinary
 * auto-cancelling notification is posted from the application context. On API 26 and above both
 * paths create the high-importance "PlayHall" channel before posting. Starting the service only
 * records the table number extra; it cannot be bound.
 */
package com.syvavex.base.game.model;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.syvavex.base.BaseApplication;
import com.syvavex.base.R;
import com.syvavex.base.game.AbstractGameFactory;

public class NotificationService extends Service {

    public static final String INTENT_EXTRA_TABLE_NUM = "table_num";

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null exactly while an instance
     * exists.
     */
    private static NotificationService runningService;

    /**
     * The foreground and ordinary notifications use separate ids, so each path can cancel the
     * ordinary one without touching the foreground one.
     */
    private static int NOTIFICATION_TOKEN_FOREGROUND = 10;
    private static int NOTIFICATION_TOKEN_NORMAL = 11;

    private String tableNum;
    private int tcpId;

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        runningService = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            tableNum = intent.getStringExtra(INTENT_EXTRA_TABLE_NUM);
        }
        // If the system kills the service, it is not recreated unless new start requests are
        // pending.
        return START_NOT_STICKY;
    }

    /**
     * Chooses the foreground path while the service exists; otherwise it falls back to an ordinary
     * notification.
     */
    public static void setNotificationText(String title, String text) {
        if (NotificationService.runningService != null) {
            NotificationService.runningService.showForegroundNotification(NotificationService.runningService, title, text);
        } else {
            showNormalNotification(BaseApplication.getInstance(), title, text);
        }
    }

    private static void showNormalNotification(Context context, String title, String text) {
        NotificationManager notificationManager = (NotificationManager) BaseApplication.getInstance().getSystemService(NOTIFICATION_SERVICE);
        // Cancelling before posting again makes the new text arrive as a fresh notification with
        // its sound, rather than a silent update.
        notificationManager.cancel(NOTIFICATION_TOKEN_NORMAL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("PlayHall", "PlayHall", NotificationManager.IMPORTANCE_HIGH));
        }

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target, replacing
        // its extras on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                new Intent(context, AbstractGameFactory.getInstance().getGameActivityClass()),
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new NotificationCompat.Builder(context, "PlayHall")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setContentTitle(title)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(text).build();

        notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFICATION_TOKEN_NORMAL, notification);
    }

    /**
     * Each call replaces the one foreground notification, and the first call also puts the service
     * in the foreground.
     */
    private void showForegroundNotification(Context context, String title, String text) {
        Notification notification;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String NOTIFICATION_CHANNEL_ID = "PlayHall";


            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "PlayHall", NotificationManager.IMPORTANCE_HIGH);
            NotificationManager notificationManager = (NotificationManager) BaseApplication.getInstance().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);

            // Removes any ordinary notification posted while the service was absent, so the same
            // text is not shown twice.
            notificationManager.cancel(NOTIFICATION_TOKEN_NORMAL);

            Intent intent = new Intent(context, AbstractGameFactory.getInstance().getGameActivityClass());
            // CLEAR_TOP with SINGLE_TOP brings an existing instance of the game activity to the
            // front instead of starting another.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("com.syvavex.base.cur_tcp_client_id", tcpId);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.drawable_square_orange)
                    .setWhen(System.currentTimeMillis())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentTitle(title)
                    .setContentText(text)
                    .setChannelId(NOTIFICATION_CHANNEL_ID)
                    .build();
            // Reusing one id makes each later call update the same foreground notification.
            startForeground(NOTIFICATION_TOKEN_FOREGROUND, notification);
        } else {
            NotificationManager notificationManager = (NotificationManager) BaseApplication.getInstance().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFICATION_TOKEN_NORMAL);

            Intent intent = new Intent(context, AbstractGameFactory.getInstance().getGameActivityClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.putExtra("com.syvavex.base.cur_tcp_client_id", tcpId);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Before API 26 no channel is needed, so the builder is created without a channel id.
            notification = new NotificationCompat.Builder(context)
                    .setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setWhen(System.currentTimeMillis())
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentTitle(title)
                    .setContentText(text).build();
            startForeground(NOTIFICATION_TOKEN_FOREGROUND, notification);
        }

    }
}
