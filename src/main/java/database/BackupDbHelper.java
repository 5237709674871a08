package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public class BackupDbHelper {

    /**
     * Created together with the upload table in ContentPublishProvider's onCreate.
     * amountOfDataUploaded and allDone start at 0.
     */
    static final String CREATE_TABLE = "CREATE TABLE backups ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, Service TEXT, groupId INTEGER, "
            + "Filename TEXT, ThumbPath TEXT, Error TEXT, Status TEXT, Actions TEXT, "
            + "amountOfDataUploaded INTEGER DEFAULT 0, timeModified INTEGER, "
            + "allDone INTEGER DEFAULT 0)";

    /**
     * The backup table under the service's name for it.
     */
    public static class BackupItemsTable {
        public static final Uri CONTENT_URI = BackupContract.Backups.CONTENT_URI;
    }

    /**
     * Writes the status, progress and error of the backup row of this service, file and group.
     */
    public static void updateStatus(Context context, String service, String filename,
                                    String status, int progress, String error, long groupId) {
        ContentValues values = new ContentValues();
        values.put("Status", status);
        values.put("amountOfDataUploaded", progress);
        values.put("Error", error);
        // Wall-clock time, in milliseconds.
        values.put("timeModified", System.currentTimeMillis());
        context.getContentResolver().update(BackupItemsTable.CONTENT_URI, values,
                "Service=? AND Filename=? AND groupId=?",
                new String[]{service, filename, String.valueOf(groupId)});
    }

    /**
     * The backup rows with the given status, oldest first. The caller closes the cursor.
     */
    public static Cursor queryByStatus(Context context, String status) {
        // _id only grows under AUTOINCREMENT, so ordering by it lists the oldest rows first. A
        // null projection returns every column.
        return context.getContentResolver().query(BackupItemsTable.CONTENT_URI, null,
                "Status=?", new String[]{status}, "_id");
    }
}
