/*
 * Builds a selection with DbQueryBuilder, then runs it once as a query, delete or update through a
 * ContentResolver. Builder conditions go through a CustomQueryBuilder, so they are joined by AND
 * and every value becomes a ? argument. An OR group arrives as a single parenthesised condition.
 */
package database;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * A query, delete or update over one table, its selection built by a DbQueryBuilder.
 */
public class DbQuery {

    private final ContentResolver resolver;
    private final Uri uri;
    private final ContentValues values;
    private final String selection;
    private final String[] selectionArgs;

    /**
     * The selection and its arguments are copied out at build time, so later builder calls do not
     * change a built query.
     */
    private DbQuery(DbQueryBuilder builder) {
        resolver = builder.resolver;
        uri = builder.uri;
        values = builder.values;
        selection = builder.selection.getSelection();
        selectionArgs = builder.selection.getSelectionArgs();
    }

    public Cursor query() {
        // All columns with no sort order; the caller closes the cursor.
        return resolver.query(uri, null, selection, selectionArgs, null);
    }

    public int delete() {
        return resolver.delete(uri, selection, selectionArgs);
    }

    public int update() {
        // Writes the values given to withValues.
        return resolver.update(uri, values, selection, selectionArgs);
    }

    public static class DbCondition {
        final String column;
        final String value;

        private DbCondition(String column, String value) {
            this.column = column;
            this.value = value;
        }

        public static DbCondition equalTo(String column, String value) {
            return new DbCondition(column, value);
        }
    }

    /**
     * Conditions joined by OR, which the builder adds as one condition.
     */
    public static class DbConditionGroup {
        private final List<DbCondition> conditions = new ArrayList<>();

        public DbConditionGroup(DbCondition condition) {
            conditions.add(condition);
        }

        public DbConditionGroup or(DbCondition condition) {
            conditions.add(condition);
            return this;
        }
    }

    public static class DbQueryBuilder {
        private final ContentResolver resolver;
        private final Uri uri;
        private final QueryHelpers.CustomQueryBuilder selection = new QueryHelpers.CustomQueryBuilder();
        private ContentValues values;

        /**
         * Package-private; callers get a builder from UploadDbHelper.newQuery.
         */
        DbQueryBuilder(ContentResolver resolver, Uri uri) {
            this.resolver = resolver;
            this.uri = uri;
        }

        public DbQueryBuilder whereEquals(String column, String value) {
            selection.addEquals(column, value);
            return this;
        }

        public DbQueryBuilder whereLongEquals(String column, long value) {
            selection.addEqualsLong(column, value);
            return this;
        }

        /**
         * A group of a=1 OR b=2 becomes "(a=? OR b=?)" with {"1","2"}. The outer parentheses from
         * add keep the OR from escaping the other AND terms. The group's constructor makes sure it
         * holds at least one condition.
         */
        public DbQueryBuilder where(DbConditionGroup group) {
            List<String> conditions = new ArrayList<>();
            List<String> args = new ArrayList<>();
            for (DbCondition condition : group.conditions) {
                conditions.add(condition.column + "=?");
                args.add(condition.value);
            }
            selection.add(String.join(" OR ", conditions), args.toArray(new String[0]));
            return this;
        }

        public DbQueryBuilder withValues(ContentValues values) {
            this.values = values;
            return this;
        }

        public DbQuery build() {
            return new DbQuery(this);
        }
    }
}
