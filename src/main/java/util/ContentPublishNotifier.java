/*
 * Mirrors one upload row in a notification whose id is the row id. It reads the row through the
 * provider, then posts the title, status and progress, or cancels the notification when the row no
 * longer exists.
 */
package util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import database.UploadDbHelper.UploadItemsTable;

public class ContentPublishNotifier {

    /**
     * Channel id under which every upload notification is posted.
     */
    private static final String CHANNEL = "uploads";

    /**
     * Shows the upload row's file, status (its error text when it failed) and progress, or
     * removes its notification when the row is gone.
     */
    public static void updateItemNotification(Context context, int uploadId) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The try block closes the cursor on every path, the early return included.
        try (Cursor item = context.getContentResolver().query(
                UploadItemsTable.CONTENT_URI_WITH_UPLOAD_ITEM_ID(uploadId), null, null, null, null)) {
            // A missing row ends its notification, which shares the row's id.
            if (item == null || !item.moveToFirst()) {
                manager.cancel(uploadId);
                return;
            }
            // Creating a channel that already exists keeps one channel, so calling this on every
            // update is harmless.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Uploads",
                    NotificationManager.IMPORTANCE_LOW));
            String status = item.getString(item.getColumnIndex("phaseAndStatusOfUpload"));
            String error = item.getString(item.getColumnIndex("uploadErrorTextToEndUser"));
            // The stored path is URI-encoded and decoded for the title. The error text replaces
            // the status only for "uploadFailed" with a non-empty error. Progress is out of 100,
            // matching the percent written by the upload loop.
            Notification notification = new Notification.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.stat_sys_upload)
                    .setContentTitle(Uri.decode(item.getString(item.getColumnIndex("uriToMedia"))))
                    .setContentText("uploadFailed".equals(status) && !TextUtils.isEmpty(error)
                            ? error : status)
                    .setProgress(100, item.getInt(item.getColumnIndex("amountOfDataUploaded")), false)
                    .build();
            // Reusing the row id replaces the earlier notification for the same row.
            manager.notify(uploadId, notification);
        }
    }
}
