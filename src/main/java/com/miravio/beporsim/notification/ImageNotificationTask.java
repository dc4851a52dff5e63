package com.miravio.beporsim.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.miravio.beporsim.R;
import com.miravio.beporsim.app.NotificationChannel;

import java.io.InputStream;
import java.net.URL;

/**
 * The image variant of GcmIntentService's text notification: loads the push's image off the main thread,
 * then shows the notification with the picture; its tap opens what the link names.
 */
public class ImageNotificationTask extends AsyncTask<Void, Void, Bitmap> {

    Context context;
    GcmIntentService service;
    String subject, message, link, image;

    public ImageNotificationTask(Context context, GcmIntentService service, String subject, String message, String link, String image) {
        this.context = context;
        this.service = service;
        this.subject = subject;
        this.message = message;
        this.link = link;
        this.image = image;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        try (InputStream in = new URL(image).openStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            Log.d("ImageNotificationTask", "image not loaded: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap picture) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationChannel.GENERAL.name())
                .setContentTitle(subject)
                .setContentText(message)
                .setSmallIcon(R.drawable.ic_stat_notif_icon)
                .setAutoCancel(true)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setColor(context.getResources().getColor(R.color.ColorPrimary))
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(message));
        PendingIntent pendingIntent = GcmIntentService.createLinkIntent(context, link);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(GcmIntentService.nextNotificationId, builder.build());
        GcmIntentService.nextNotificationId++;
    }
}
