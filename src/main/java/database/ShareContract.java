package database;

import android.content.ContentUris;
import android.net.Uri;

public class ShareContract {

    /**
     * The upload table, which the share screens fill and the service works through.
     */
    public static class Shares {
        /**
         * A path segment added to this authority is read as the row's _id.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://com.selmerex.contentpublish.shares");

        public static Uri uriForId(long id) {
            // For example, id 7 gives ".../shares/7", which the provider turns into _id=7.
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }
}
