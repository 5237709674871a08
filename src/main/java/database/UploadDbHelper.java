/*
 * Defines the upload table, its URIs and the query builder bound to it.
 */
package database;

import android.content.ContentResolver;
import android.net.Uri;

public class UploadDbHelper {

    /**
     * Run by ContentPublishProvider when the database file is first created; progress and allDone
     * start at 0.
     */
    static final String CREATE_TABLE = "CREATE TABLE shares ("
            + "_id INTEGER PRIMARY KEY AUTOINCREMENT, uploadToService TEXT, groupId INTEGER, "
            + "uriToMedia TEXT, uriToThumbnail TEXT, uploadErrorTextToEndUser TEXT, "
            + "uploadItemType INTEGER, fileType TEXT, caption TEXT, folderForMedia TEXT, "
            + "emailAddress TEXT, emailTextStoring TEXT, emailSubject TEXT, "
            + "phaseAndStatusOfUpload TEXT, amountOfDataUploaded INTEGER DEFAULT 0, "
            + "timeModified INTEGER, allDone INTEGER DEFAULT 0, destination TEXT)";

    /**
     * The upload table under the service's name for it.
     */
    public static class UploadItemsTable {
        public static final Uri CONTENT_URI = ShareContract.Shares.CONTENT_URI;

        /**
         * The provider reads the appended id as an _id condition, so queries on this URI address
         * one row.
         */
        public static Uri CONTENT_URI_WITH_UPLOAD_ITEM_ID(long id) {
            return ShareContract.Shares.uriForId(id);
        }
    }

    /**
     * Each DbQuery built from this builder acts on the upload table.
     */
    public static DbQuery.DbQueryBuilder newQuery(ContentResolver resolver) {
        return new DbQuery.DbQueryBuilder(resolver, UploadItemsTable.CONTENT_URI);
    }
}
