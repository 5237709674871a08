/*
 * Uploads one queued file by HTTP POST to a server path that each subclass fixes, then tells the
 * upload service how it went. onHandleIntent runs on the IntentService worker thread and hands the
 * intent to the static upload, which other callers can also use with a path of their own. upload
 * reads the row id, table kind and file path from extras and builds the URL. It streams the file
 * while reporting whole-percent progress, and turns a non-2xx answer into an error. Last, it
 * starts the service with a success or failure action, unless a stop broadcast came in meanwhile.
 */
package com.selmerex.contentpublish.common;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.selmerex.contentpublish.R;

import database.ContentPublishStatusHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

import util.Logger;

/**
 * A sender: uploads the file of the row that ContentPublishService hands it to the sender's own
 * path on the upload server, then reports the result back to the service. The clouds' sign-in is
 * not rebuilt: no tokens, no keys.
 */
public abstract class SendService extends IntentService {

    private static final String TAG = "SendService";
    private static final String INTENT_SEND_IS_SUCCESSFUL = "contentpublish.runtime.data.INTENT_SEND_IS_SUCCESSFUL";
    private static final String INTENT_SEND_IS_UNSUCCESSFUL = "contentpublish.runtime.data.INTENT_SEND_IS_UNSUCCESSFUL";
    private static final String INTENT_STOP_CLOUD_UPLOAD_SERVICES = "contentpublish.runtime.data.INTENT_STOP_CLOUD_UPLOAD_SERVICES";
    // The item's fields, sent as parameters beside the file's name
    private static final String[] FIELDS = {"EXTRA_CAPTION", "INTENT_FOLDER_FOR_MEDIA",
            "EMAIL_ADDRESS", "EMAIL_TEXT", "EMAIL_SUBJECT"};
    /**
     * Passed twice to openConnection, so 30 seconds is the limit for each of the two timeouts it
     * takes.
     */
    private static final int TIMEOUT_MS = 30000;

    /**
     * Appended to the server base URL; the constructor also passes it to IntentService, which uses
     * it as the worker thread's name.
     */
    private final String path;

    protected SendService(String path) {
        super(path);
        this.path = path;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent carries no row, so there is nothing to upload or report.
        if (intent != null) {
            upload(this, intent, path);
        }
    }

    /**
     * Sends the file as the body, reporting progress in percent. A stop broadcast ends the upload
     * with no report, since the service has already put the row back to pending.
     */
    public static void upload(Context context, Intent intent, String path) {
        // -1 when the extra is absent; progress and the final report still carry it as the row id.
        int rowId = intent.getIntExtra("EXTRA_DATABASE_ID", -1);
        // Decides which table, uploads or backups, the progress and the result are written
        // against.
        boolean isBackup = intent.getBooleanExtra("com.selmerex.contentpublish.INTENT_EXTRA_IS_BACKUP", false);
        String uriToMedia = intent.getStringExtra("REAL_PATH_TO_URI");
        // Upload rows store the path URI-encoded, backup rows as it is
        File file = new File(isBackup ? uriToMedia : Uri.decode(uriToMedia));
        Uri.Builder url = Uri.parse(System.getProperty("contentpublish.server",
                context.getString(R.string.upload_server)) + path).buildUpon()
                .appendQueryParameter("name", file.getName());
        for (String field : FIELDS) {
            String value = intent.getStringExtra(field);
            // Empty or missing extras add no parameter; the extra's key itself becomes the
            // parameter name.
            if (!TextUtils.isEmpty(value)) {
                url.appendQueryParameter(field, value);
            }
        }

        // Stays null only on a 2xx answer, and that null is what selects the success action.
        ContentPublishStatusHelper error = null;
        // The receiver runs on the main thread while this loop runs on the worker, so the flag is
        // shared atomically.
        final AtomicBoolean stopped = new AtomicBoolean();
        BroadcastReceiver stop = null;
        try {
            // The file's length goes in as the request length; a missing file gives 0 here, and
            // FileInputStream then throws, which ends in a general error.
            final HttpURLConnection connection = CommonMethods.openConnection(context,
                    url.toString(), "POST", String.valueOf(file.length()), true, TIMEOUT_MS,
                    TIMEOUT_MS);
            stop = new BroadcastReceiver() {
                @Override
                public void onReceive(Context receiverContext, Intent stopIntent) {
                    stopped.set(true);
                    // Disconnecting makes the blocked write or read throw an IOException, so the
                    // loop stops at once.
                    connection.disconnect();
                }
            };
            context.registerReceiver(stop, new IntentFilter(INTENT_STOP_CLOUD_UPLOAD_SERVICES),
                    Context.RECEIVER_NOT_EXPORTED);
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = connection.getOutputStream()) {
                byte[] buffer = new byte[8192];
                long sent = 0;
                int percent = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    sent += read;
                    // An empty file never enters the loop, so the division never sees zero. For a
                    // 20000-byte file the first two 8 KiB chunks give 40 and 81, and the last
                    // gives 100.
                    int sentPercent = (int) (sent * 100 / file.length());
                    // Only rising values are reported, so there are at most 100 updates however
                    // small the chunks.
                    if (sentPercent > percent) {
                        percent = sentPercent;
                        CommonMethods.updateUploadProgress(context, percent, rowId, isBackup);
                    }
                }
            }
            // Called after the try block has closed the output stream, so the whole body has been
            // sent before the answer is read.
            int code = connection.getResponseCode();
            Logger.debug(TAG, url + " answered " + code);
            // Integer division keeps the hundreds digit: 201 passes, while 401, 507 and -1 (no
            // valid HTTP answer) all count as errors.
            if (code / 100 != 2) {
                error = CommonMethods.errorInfoForHttpCode(code);
            }
        } catch (MutualSSLHttpConnection.MutualSslException | IOException e) {
            Logger.exception(TAG, "Upload failed ", e);
            error = ContentPublishStatusHelper.generalError();
        } finally {
            // Null when openConnection threw before the receiver was registered.
            if (stop != null) {
                context.unregisterReceiver(stop);
            }
        }
        // When stopped, the disconnect's IOException has set an error, but no report goes out.
        if (!stopped.get()) {
            CommonMethods.startUploadService(context, error == null ? INTENT_SEND_IS_SUCCESSFUL
                    : INTENT_SEND_IS_UNSUCCESSFUL, error, rowId, isBackup);
        }
    }
}
