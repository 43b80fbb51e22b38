package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

/** Writes the rows of a database table as XML into its output. */
final class XmlDatabaseWriter {
    /** The database to read. */
    private SQLiteDatabase database;
    /** Where the XML goes. */
    Output output;

    XmlDatabaseWriter(SQLiteDatabase database) {
        this.database = database;
    }

    /** Writes every row of the table, one element per column. */
    final void writeTable(String tableName) {
        Cursor cursor = database.query(tableName, null, null, null, null, null, null);
        try {
            StringBuilder builder = output.builder;
            builder.append("<table name='").append(TextUtils.htmlEncode(tableName)).append("'>");
            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                builder.append("<row>");
                for (int i = 0; i < columns.length; i++) {
                    String value = cursor.getString(i);
                    builder.append("<col name='").append(TextUtils.htmlEncode(columns[i])).append("'>");
                    if (value != null) builder.append(TextUtils.htmlEncode(value));
                    builder.append("</col>");
                }
                builder.append("</row>");
            }
            builder.append("</table>");
        } finally {
            cursor.close();
        }
    }

    /** The XML being built; a fragment has no database wrapper element. */
    final class Output {
        boolean fragment;
        StringBuilder builder = new StringBuilder();
    }
}
