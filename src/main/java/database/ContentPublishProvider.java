/*
 * Serves one table of the SQLite file contentpublish.db; the default constructor picks the shares
 * table, and the nested Backups picks backups. Whichever provider opens the file first creates
 * both tables in onCreate. query, update and delete all pass through where, which merges the
 * caller's selection with a row id taken from the URI. Inserts return the table URI with the new
 * id appended.
 */
package database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * The upload table of the app's one database; the nested Backups serves its backup table.
 * ContentResolver.call hands a provider no URI, so each table has a provider of its own, in which
 * "count" counts. A URI with an id addresses that row.
 */
public class ContentPublishProvider extends ContentProvider {

    private final String table;
    /**
     * Set in onCreate; the helper opens the file only on the first get*Database call.
     */
    private SQLiteOpenHelper database;

    /**
     * The framework creates providers through this public no-argument constructor.
     */
    public ContentPublishProvider() {
        this("shares");
    }

    /**
     * Package-private, so only subclasses such as Backups choose another table.
     */
    ContentPublishProvider(String table) {
        this.table = table;
    }

    public static class Backups extends ContentPublishProvider {
        public Backups() {
            super("backups");
        }
    }

    @Override
    public boolean onCreate() {
        // The helper's onCreate runs once per database file, so both tables must be created here;
        // otherwise the provider opened second would find its table missing.
        database = new SQLiteOpenHelper(getContext(), "contentpublish.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL(UploadDbHelper.CREATE_TABLE);
                db.execSQL(BackupDbHelper.CREATE_TABLE);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening the database is left until the first request.
        return true;
    }

    /**
     * The caller's selection, ANDed with the row id when the URI has one.
     */
    private static QueryHelpers.CustomQueryBuilder where(Uri uri, String selection,
                                                         String[] selectionArgs) {
        QueryHelpers.CustomQueryBuilder where = new QueryHelpers.CustomQueryBuilder();
        // An empty selection adds no "()" term.
        if (!TextUtils.isEmpty(selection)) {
            where.add(selection, selectionArgs);
        }
        // Any path segment is taken as the id. For selection "Status=?" with {"x"} on .../shares/7
        // the result is "(Status=?) AND (_id=?)" with {"x","7"}. With neither, the selection is
        // empty and every row matches.
        if (!uri.getPathSegments().isEmpty()) {
            where.addEquals("_id", uri.getLastPathSegment());
        }
        return where;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        QueryHelpers.CustomQueryBuilder where = where(uri, selection, selectionArgs);
        return database.getReadableDatabase().query(table, projection,
                where.getSelection(), where.getSelectionArgs(), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // SQLite gives -1 when the insert fails, and that -1 then becomes the URI's last segment.
        long id = database.getWritableDatabase().insert(table, null, values);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        QueryHelpers.CustomQueryBuilder where = where(uri, selection, selectionArgs);
        return database.getWritableDatabase().update(table, values,
                where.getSelection(), where.getSelectionArgs());
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        QueryHelpers.CustomQueryBuilder where = where(uri, selection, selectionArgs);
        return database.getWritableDatabase().delete(table,
                where.getSelection(), where.getSelectionArgs());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * "count" gives the number of rows that match the Bundle's selection and selectionArgs.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"count".equals(method)) {
            // Unknown methods go to the base class.
            return super.call(method, arg, extras);
        }
        Bundle result = new Bundle();
        // A null selection counts the whole table.
        result.putLong("count", DatabaseUtils.queryNumEntries(database.getReadableDatabase(),
                table, extras.getString("selection"),
                extras.getStringArray("selectionArgs")));
        return result;
    }
}
