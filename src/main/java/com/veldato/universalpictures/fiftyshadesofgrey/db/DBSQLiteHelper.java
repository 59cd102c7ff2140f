/*
 * Defines the FSOG.db SQLite file and its single messages table, which DBDataSource reads and
 * writes. SQLiteOpenHelper calls onCreate when the file is first opened and onUpgrade when the
 * stored version is below DATABASE_VERSION. This helper handles an upgrade by dropping the table
 * and recreating it.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBSQLiteHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "FSOG.db";
    /**
     * Raising this number makes onUpgrade run on existing installs, which erases every stored
     * message.
     */
    private static final int DATABASE_VERSION = 3;


    public DBSQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

    }

    // Method is called during creation of the database
    @Override
    public void onCreate(SQLiteDatabase database) {

        // These column names must match the strings used in DBDataSource. Making id the primary
        // key keeps one row per message id, which the lookup in createMessage relies on.
        StringBuilder sql = new StringBuilder("CREATE TABLE messages (");
        sql.append("id").append(" text primary key,");
        sql.append("body").append(" text,");
        sql.append("subject").append(" text,");
        sql.append("from_msg").append(" text,");
        sql.append("to_msg").append(" text,");
        sql.append("date_msg").append(" text,");
        sql.append("is_read").append(" integer,");
        sql.append("parent_id").append(" text,");
        sql.append("isImportant").append(" integer,");
        sql.append("messageEntity_Id").append(" text,");
        sql.append("messageEntity_name").append(" text,");
        sql.append("messageEntity_colorHexValue").append(" text);");
        
        database.execSQL(sql.toString());

    }

    // Method is called during an upgrade of the database,
    // e.g. if you increase the database version

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(DBSQLiteHelper.class.getName(), "Upgrading database from version " + oldVersion + " to " + newVersion
                + ", which will destroy all old data");
        db.execSQL("DROP TABLE IF EXISTS messages");
        // Reuses onCreate so the rebuilt table has exactly the current schema.
        onCreate(db);
    }

}
