/*
 * Keeps growing selection text and argument list so that conditions of any number can be joined
 * safely by AND.
 */
package database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class QueryHelpers {

    /**
     * Builds a selection of conditions joined by AND, with every value as a ? parameter.
     */
    public static class CustomQueryBuilder {
        private final StringBuilder selection = new StringBuilder();
        private final List<String> selectionArgs = new ArrayList<>();

        public CustomQueryBuilder addEquals(String column, String value) {
            return add(column + "=?", value);
        }

        public CustomQueryBuilder addEqualsLong(String column, long value) {
            return addEquals(column, String.valueOf(value));
        }

        CustomQueryBuilder add(String condition, String... args) {
            // " AND " goes only between terms, never before the first.
            if (selection.length() > 0) {
                selection.append(" AND ");
            }
            // Each term is parenthesised, so "a=? OR b=?" in one term cannot bind to its
            // neighbours.
            selection.append('(').append(condition).append(')');
            // A varargs call given an explicit null array adds the condition with no arguments.
            if (args != null) {
                Collections.addAll(selectionArgs, args);
            }
            return this;
        }

        public String getSelection() {
            return selection.toString();
        }

        public String[] getSelectionArgs() {
            // Returns a fresh array on every call.
            return selectionArgs.toArray(new String[0]);
        }
    }
}
