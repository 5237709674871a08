package database;

import android.net.Uri;

public class BackupContract {

    /**
     * The backup table, which the backup manager fills.
     */
    public static class Backups {
        /**
         * A path segment added to this authority is read as the row's _id.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.selmerex.contentpublish.backups");
    }
}
