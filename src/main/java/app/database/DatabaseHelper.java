/*
 * Creates the app's ten SQLite tables in onCreate, and on any version change drops every one of
 * them and builds them again, so upgrading the schema discards all stored rows. The log, messages
 * and group_messages tables share the autoincrement `_id` prefix, and the two message tables share
 * the same column list. Callers choose the database name and version. SQLiteOpenHelper calls
 * onCreate on first open and onUpgrade when the stored version is lower than the one passed in.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the tables that DataHelper reads and writes; an upgrade drops them and starts afresh.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Must name every table onCreate makes. The CREATE statements have no IF NOT EXISTS, so a
     * table left out here would survive onUpgrade's drops and make the following onCreate fail.
     */
    private static final String[] TABLES = {"log", "sms_log", "subscriber", "messages",
            "group_messages", "group_table", "notification", "topuplog", "mobilemoneylog",
            "recharge_history_table"};

    /**
     * The null cursor factory gives SQLite's default cursors.
     */
    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Ends in ", " so the concatenated column list must follow it directly.
        String id = "_id INTEGER PRIMARY KEY AUTOINCREMENT, ";
        db.execSQL("CREATE TABLE log (" + id + "number TEXT, type INTEGER, date INTEGER, "
                + "duration INTEGER, rfilepath TEXT, mininsec INTEGER)");
        db.execSQL("CREATE TABLE sms_log (" + id + "number TEXT, date INTEGER, type INTEGER, content TEXT)");
        // _id is the device contact's id, so it may repeat or be null.
        db.execSQL("CREATE TABLE subscriber (_id INTEGER, number TEXT UNIQUE, name TEXT, lookup_key TEXT, "
                + "presencestate INTEGER DEFAULT 4, presencenote TEXT, subscriberimagehash TEXT)");
        // Shared by messages and group_messages. group_messages puts its groupid column in front
        // of these.
        String message = "number TEXT, date INTEGER, notification INTEGER DEFAULT 0, messagecontent TEXT, "
                + "messagetype INTEGER, callerid TEXT, deliverystatus INTEGER, received INTEGER";
        db.execSQL("CREATE TABLE messages (" + id + message + ")");
        db.execSQL("CREATE TABLE group_messages (" + id + "groupid TEXT, " + message + ")");
        db.execSQL("CREATE TABLE group_table (" + id + "groupid TEXT UNIQUE, groupname TEXT, number TEXT, "
                + "creator INTEGER, member INTEGER)");
        db.execSQL("CREATE TABLE notification (" + id + "number TEXT, date INTEGER, notification INTEGER, "
                + "messagecontent TEXT, messagetype INTEGER, filepath TEXT)");
        db.execSQL("CREATE TABLE topuplog (" + id + "topupid INTEGER, number TEXT, amount TEXT, status INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE mobilemoneylog (" + id + "transactionid INTEGER, number TEXT, amount TEXT, "
                + "status INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE recharge_history_table (" + id + "amount TEXT, inapp_product_id TEXT, "
                + "inapp_token TEXT, paypal_product_id TEXT, type INTEGER, status INTEGER, date INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Runs the same way whatever the old and new versions are: nothing is migrated and every
        // table starts empty.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
}
