package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import contentpublish.service.ContentPublishService;

import database.BackupContract;
import database.ShareContract;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Plays Android's part for the tests and the start runner: the network, the rows that the share
 * screens and the backup manager put in, and the delivery of each started intent to the
 * component that the manifest declares for it.
 */
public class Host {

    public static final String DROPBOX = "com.selmerex.contentpublish.dropbox.DropboxActivity";
    public static final String FLICKR_BACKUP = "com.selmerex.contentpublish.flickr.FlickrBackup";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi, or else the mobile network, is the active one. */
    public static void wifi(boolean on) {
        // Either way the network is connected and available; only its type changes, so the code
        // under test can tell Wi-Fi from mobile by type alone.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0,
                        true, NetworkInfo.State.CONNECTED));
    }

    public static long addUpload(String service, String path, int itemType, long groupId,
                                 String status) {
        ContentValues values = new ContentValues();
        values.put("uploadToService", service);
        // The path is stored Uri.encode'd, so any lookup of this column by path must encode the
        // path the same way, as Start does.
        values.put("uriToMedia", Uri.encode(path));
        values.put("uriToThumbnail", "");
        values.put("uploadItemType", itemType);
        values.put("groupId", groupId);
        values.put("phaseAndStatusOfUpload", status);
        return ContentUris.parseId(app().getContentResolver().insert(ShareContract.Shares.CONTENT_URI, values));
    }

    public static long addBackup(String service, String path, long groupId, String status) {
        ContentValues values = new ContentValues();
        values.put("Service", service);
        values.put("Filename", path);
        values.put("ThumbPath", "");
        values.put("groupId", groupId);
        values.put("Status", status);
        values.put("Actions", "backup");
        return ContentUris.parseId(app().getContentResolver().insert(BackupContract.Backups.CONTENT_URI, values));
    }

    /** Sets a column of the upload row with the given id. */
    public static void set(long id, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        app().getContentResolver().update(ShareContract.Shares.uriForId(id), values, null, null);
    }

    /** A column of the row with the given id, from the given table. */
    public static String column(Uri table, long id, String column) {
        try (Cursor row = app().getContentResolver().query(table, null, "_id=?",
                new String[]{String.valueOf(id)}, null)) {
            // Gives null when no row has this id, but throws when the column is not in the table.
            return row.moveToFirst() ? row.getString(row.getColumnIndexOrThrow(column)) : null;
        }
    }

    public static String upload(long id, String column) {
        return column(ShareContract.Shares.CONTENT_URI, id, column);
    }

    public static String backup(long id, String column) {
        return column(BackupContract.Backups.CONTENT_URI, id, column);
    }

    /** The last broadcast with the given action, or null. */
    public static Intent broadcast(String action) {
        Intent found = null;
        // Every match replaces the previous one, so the last broadcast with the action is the one
        // returned.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found = intent;
            }
        }
        return found;
    }

    public static String read(File file) throws Exception {
        // Decodes with the platform's default charset.
        return new String(Files.readAllBytes(file.toPath()));
    }

    /** Starts ContentPublishService as the app's start does, then runs what it starts. */
    public static void startQueue() throws Exception {
        app().startService(new Intent(app(), ContentPublishService.class));
        drain();
    }

    /** Hands each started service or activity its intent, until none is left. */
    public static void drain() throws Exception {
        // Each pass idles the main looper first so posted work runs. It then hands over all
        // started services before showing one activity, because a delivered service or a shown
        // activity may start further intents.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app()).getNextStartedService();
            if (intent != null) {
                deliver(intent);
                continue;
            }
            intent = shadowOf(app()).getNextStartedActivity();
            if (intent == null) {
                return;
            }
            show(intent);
        }
    }

    /** Runs the IntentService that the intent names, declared in the manifest, on this thread. */
    public static void deliver(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        // The result is unused. The call throws NameNotFoundException when the manifest declares
        // no such service, so undeclared components fail here rather than run.
        app().getPackageManager().getServiceInfo(component, 0);
        Service service = Robolectric.buildService(
                Class.forName(component.getClassName()).asSubclass(Service.class), intent).create().get();
        // onHandleIntent is protected, hence the reflection. The lookup on IntentService still
        // dispatches to the subclass's override. invoke fails when the service is not an
        // IntentService. The work runs here, on the caller's thread, not on a worker thread.
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    /** Starts the activity that the intent names, declared in the manifest, until it finishes. */
    public static void show(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        app().getPackageManager().getActivityInfo(component, 0);
        Activity activity = Robolectric.buildActivity(
                Class.forName(component.getClassName()).asSubclass(Activity.class), intent).setup().get();
        // There is no time limit: this returns only once the activity calls finish.
        while (!activity.isFinishing()) {
            // The pause gives other threads time to progress. The idle then runs whatever they
            // posted to the main looper.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
