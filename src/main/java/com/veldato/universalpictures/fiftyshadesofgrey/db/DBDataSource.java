/*
 * Stores messages in the local SQLite "messages" table and reads them back as MessageEntity
 * objects. A caller constructs it, calls open to get the writable database, uses createMessage,
 * getMessages, updateMessagesAsRead or deleteAllMessages, then calls close. Every data method uses
 * the database field that open sets. Column names here must match the schema that DBSQLiteHelper
 * creates.
 */
package com.veldato.universalpictures.fiftyshadesofgrey.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.veldato.universalpictures.fiftyshadesofgrey.common.Utils;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.MessageEntity;
import com.veldato.universalpictures.fiftyshadesofgrey.datamodel.MessageTypeEntity;

import java.util.ArrayList;

/* Database data manipulations for Messages
 */
public class DBDataSource {

    // Database fields
    private SQLiteDatabase database;
    private DBSQLiteHelper dbHelper;

    public DBDataSource(Context context) {
        dbHelper = new DBSQLiteHelper(context);
    }

    /**
     * Must run before any data method, since those use the database field set here.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    // For Message Entities
    public long createMessage(MessageEntity message) {
        // Inserts or updates one message. Returns the new row ID from insert, or -1 on error, or
        // else update's count of changed rows, so the meaning of the number depends on which path
        // ran.
        ContentValues values = new ContentValues();
        if (message.getId() != null) {
            values.put("id", message.getId());
        } else {
            values.put("id", "index");
        }
        boolean messageFound = false;
        // This lookup decides between insert and update; id is the table's primary key, and a
        // message without one is stored under "index".
        Cursor cursor = database.query("messages", new String[] {"id"}, "id=?",
                new String[] {values.getAsString("id")}, null, null, null);
        // The do-while stops after the first row because messageFound is then true; the primary
        // key allows only one matching row anyway.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    messageFound = true;
                } while (cursor.moveToNext() && !messageFound);
            }
            cursor.close();
        }
        // Null text fields are stored as empty strings, except the sender, which defaults to
        // "Sender Name".
        values.put("body", message.getBody() != null ? message.getBody() : "");
        values.put("subject", message.getSubject() != null ? message.getSubject() : "");
        values.put("from_msg", message.getFrom() != null ? message.getFrom() : "Sender Name");
        values.put("to_msg", message.getTo() != null ? message.getTo() : "");
        values.put("date_msg", message.getDate() != null ? message.getDate() : "");

        values.put("is_read", message.isRead() ? 1 : 0);
        values.put("parent_id", message.getSentMessageId() != null ? message.getSentMessageId() : "");
        // A Boolean put is stored by SQLite as 1 or 0, which matches the == 1 check in
        // getMessages.
        values.put("isImportant", message.isImportant());
        // Without a message type these three columns are left out: an insert stores NULL in them,
        // and an update keeps their old values.
        if (message.getMessageTypeEntity() != null) {
            MessageTypeEntity messageTypeEntity = message.getMessageTypeEntity();

            values.put("messageEntity_Id",
                       Utils.isNullOrEmpty(messageTypeEntity.getId()) ? "" : messageTypeEntity.getId());
            values.put("messageEntity_name",
                       Utils.isNullOrEmpty(messageTypeEntity.getName()) ? "" : messageTypeEntity.getName());
            values.put("messageEntity_colorHexValue",
                       Utils.isNullOrEmpty(
                                       messageTypeEntity.getColorHexValue()) ? "" :
                               Utils.convertHexWithoutSharp(
                                               messageTypeEntity.getColorHexValue()));
        }
        long rowIndex = -1;
        // Example: a message whose id "abc" is already stored goes to update and returns 1; a new
        // id is inserted and returns its row ID.
        if (!messageFound) {
            rowIndex = database.insert("messages", null, values);
        } else {
            rowIndex =
                database.update("messages", values, "id=?", new String[] {values.getAsString("id")});
        }

        return rowIndex;
    }

    /**
     * Reads every row with no ORDER BY, so the list order is whatever SQLite returns. An empty
     * table gives an empty list because isAfterLast is true on an empty cursor.
     */
    public ArrayList<MessageEntity> getMessages() {
        ArrayList<MessageEntity> messages = new ArrayList<>();
        Cursor cursor = database.query("messages", null, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            MessageEntity message = new MessageEntity();
            message.setId(cursor.getString(cursor.getColumnIndex("id")));
            message.setSubject(cursor.getString(cursor.getColumnIndex("subject")));
            message.setDate(cursor.getString(cursor.getColumnIndex("date_msg")));
            message.setFrom(cursor.getString(cursor.getColumnIndex("from_msg")));
            message.setTo(cursor.getString(cursor.getColumnIndex("to_msg")));
            message.setBody(cursor.getString(cursor.getColumnIndex("body")));
            {
                // A type object is attached to every message, even for rows stored without a type,
                // whose three fields then come back null.
                MessageTypeEntity messageTypeEntity = new MessageTypeEntity();
                messageTypeEntity.setId(cursor.getString(cursor.getColumnIndex("messageEntity_Id")));
                messageTypeEntity.setName(cursor.getString(cursor.getColumnIndex("messageEntity_name")));
                messageTypeEntity.setColorHexValue(cursor.getString(cursor.getColumnIndex("messageEntity_colorHexValue")));
                message.setMessageTypeEntity(messageTypeEntity);
            }
            if (cursor.getInt(cursor.getColumnIndex("is_read")) == 1) {
                message.setRead(true);
            } else {
                message.setRead(false);
            }
            message.setImportant(cursor.getInt(cursor.getColumnIndex("isImportant")) == 1);
            message.setSentMessageId(cursor.getString(cursor.getColumnIndex("parent_id")));
            messages.add(message);
            cursor.moveToNext();
        }
        cursor.close();
        return messages;
    }


    /**
     * Sets only is_read to 1 on the row with that id; an id with no row updates nothing.
     */
    public void updateMessagesAsRead(MessageEntity message) {
        ContentValues values = new ContentValues();
        values.put("is_read", 1);
        String where =  "id=?";
        String[] whereArgs = {String.valueOf(message.getId())};
        database.update("messages", values, where, whereArgs);
    }


    /**
     * A null where clause removes every row but keeps the table.
     */
    public void deleteAllMessages() {
        database.delete("messages", null, null);
    }
}
