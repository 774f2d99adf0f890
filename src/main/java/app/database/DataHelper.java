package app.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import com.elvalio.itelmobiledialer.recharge.inapppurchase.ProductInfo;
import com.elvalio.itelmobiledialer.util.ContactUtils;
import com.elvalio.itelmobiledialer.util.ResourceUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataHelper {
    public final static Uri logUri = Uri.parse("sqlite://" + ResourceUtils.getString(2131623982) + "/log");
    public final static Uri smsLogUri = Uri.parse("sqlite://" + ResourceUtils.getString(2131623982) + "/sms_log");
    public final static Uri subscriberUri = Uri.parse("sqlite://" + ResourceUtils.getString(2131623982) + "/subscriber");
    /**
     * messagesUri is also notified for changes to group_messages and group_table, not only the
     * messages table.
     */
    public final static Uri messagesUri = Uri.parse("sqlite://" + ResourceUtils.getString(2131623982) + "/messages");
    public final static Uri topupLogUri = Uri.parse("sqlite://" + ResourceUtils.getString(2131623982) + "/topuplog");
    public final static Uri mobileMoneyLogUri = Uri.parse("sqlite://" + ResourceUtils.getString(2131623982) + "/mobilemoneylog");
    public final static Uri rechargeHistoryUri = Uri.parse("sqlite://" + ResourceUtils.getString(2131623982) + "/recharge_history_table");
    /**
     * Notified for the table named notification, which holds the notification log rows.
     */
    public final static Uri notificationLogUri = Uri.parse("sqlite://" + ResourceUtils.getString(2131623982) + "/notificationlog");
    /**
     * Null until the first getInstance call, and null again after closeDatabase, so the next
     * getInstance builds a new instance.
     */
    private static DataHelper instance = null;
    /**
     * The singleton keeps the application context rather than the caller's, so it holds no
     * reference to an Activity passed to getInstance.
     */
    private Context appContext;
    /**
     * Opened on the same file name, mobiledialer.db, as every openOrCreateDatabase call here.
     * Methods that use it share this one connection, and only closeDatabase closes it.
     */
    DatabaseHelper dbHelper;

    private DataHelper(Context context) {
        this.appContext = context.getApplicationContext();
        this.dbHelper = new DatabaseHelper(context, "mobiledialer.db", 8);
        // Runs during construction, so the first getInstance re-reads contact data for every
        // stored subscriber and then resets every presencestate before returning.
        refreshPresence();
    }

    /**
     * Only the first call uses the context it is given; later calls return the existing instance
     * and ignore their argument.
     */
    public static DataHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DataHelper(context);
        }
        return instance;
    }

    /**
     * Opens a private handle and empties recharge_history_table; the finally block closes the
     * handle even if the delete throws. No change notification is sent here.
     */
    public void clearRechargeHistory() {
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            db.execSQL("delete from recharge_history_table");

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Sets notification to 1 on every group_messages row of the given groupid. Those rows then
     * drop out of getUnreadGroupCount and getTotalUnreadCount, which count only notification = 0.
     */
    public void markGroupNotified(String number) {
        try {
            ContentValues values = new ContentValues();
            values.put("notification", (short)1);
            this.dbHelper.getWritableDatabase().update("group_messages", values, "groupid=?",
                    new String[]{number});
            // Both URIs are notified so views of subscribers and of messages reload together.
            this.appContext.getContentResolver().notifyChange(subscriberUri, null);
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes every sms_log row and notifies smsLogUri. The private handle is closed in finally
     * whether or not the delete succeeded.
     */
    public void clearSmsLog() {
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            db.execSQL("delete from sms_log");
            this.appContext.getContentResolver().notifyChange(smsLogUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * The groupid value is written back unchanged next to the new groupname; only rows with that
     * groupid are touched.
     */
    public void updateGroupName(String gid, String name) {
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", gid);
            values.put("groupname", name);
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            db.update("group_table", values, "groupid = ?", new String[]{gid});
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Takes a comma-separated list of log _id values. For example, "3,7,12" becomes three
     * single-row deletes. The split runs before the try, so a null argument throws to the caller.
     * Items are not trimmed, and an empty string yields one empty item.
     */
    public void deleteLogEntries(String numbers) {
        List<String> items = Arrays.asList(numbers.split(","));
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            // Each delete is its own statement with no surrounding transaction. If one throws,
            // rows already deleted stay deleted and the notifyChange below is skipped.
            for(int i=0;i<items.size();i++){
                db.delete("log", "_id = ?", new String[]{items.get(i)});
            }
            this.appContext.getContentResolver().notifyChange(logUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }

    }

    /**
     * Matches on token, product id and type. The token and product id are bound as arguments,
     * while the int type is written into the SQL as a literal; with type 2 the clause ends "and
     * type=2".
     */
    public void updateRechargeStatus(String inAppToken, String productId, int status, int type) {
        try {

            ContentValues values = new ContentValues();
            values.put("status", status);
            // Only the status column changes; every matching row gets the same value.
            this.dbHelper.getWritableDatabase().update("recharge_history_table", values,
                    "inapp_token=? and inapp_product_id = ? and type=" + type,
                    new String[]{inAppToken, productId});
            this.appContext.getContentResolver().notifyChange(rechargeHistoryUri, null);
            Log.e("jdoe", "In app entry updated");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * In SQLite LIKE only % and _ are wildcards, so '[file]:%' matches content that starts with
     * the literal text [file]:. Rows are removed only when deliverystatus is 404, the value
     * markFailedFilesStatus writes, and messagetype is 1.
     */
    public void deleteFailedFiles() {
        try {
            this.dbHelper.getWritableDatabase().delete("messages", "messagecontent like '[file]:%' and deliverystatus=404 and messagetype = 1", null);
            Log.d("DataHelper", "all failed files while receiving");
            this.appContext.getContentResolver().notifyChange(subscriberUri, null);
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Marks every messages row for the given number with notification 1, clearing them from
     * getUnreadCount and getTotalUnreadCount.
     */
    public void markMessagesNotified(String number) {
        try {
            ContentValues values = new ContentValues();
            values.put("notification", (short)1);
            this.dbHelper.getWritableDatabase().update("messages", values, "number=?",
                    new String[]{number});
            this.appContext.getContentResolver().notifyChange(subscriberUri, null);
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes the messages rows that match both number and callerid, whatever their content or
     * delivery status.
     */
    public void deleteFailedFileEntry(String number, String callerId) {
        try {
            this.dbHelper.getWritableDatabase().delete("messages", "number=? and callerid = ?", new String[]{number, callerId});
            Log.d("DataHelper", "Deleted file entry for failed file for callid:"+callerId);
            this.appContext.getContentResolver().notifyChange(subscriberUri, null);
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * transId is both the value written to transactionid and an integer literal in the where
     * clause, so only the status really changes.
     */
    public void updateMobileMoneyStatus(int transId, int status) {
        try {
            ContentValues values = new ContentValues();
            values.put("transactionid", transId);
            values.put("status", status);
            this.dbHelper.getWritableDatabase().update("mobilemoneylog", values, "transactionid=" + transId, null);
            this.appContext.getContentResolver().notifyChange(mobileMoneyLogUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The date is an exact long match written into the SQL. Only a row whose stored date equals it
     * to the millisecond is removed, together with the group id.
     */
    public void deleteGroupMessage(String number, long date) {
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            db.delete("group_messages", "groupid = ? and date ="+date, new String[]{number});
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Every [file]: message whose deliverystatus is not 200 gets 404, whatever its messagetype.
     * deleteFailedFiles and getFailedFiles select on 404, so they only see rows after this has
     * run.
     */
    public void markFailedFilesStatus() {
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", (short)404);
            this.dbHelper.getWritableDatabase().update("messages", values, "messagecontent like '[file]:%' and deliverystatus != 200", null);
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each comma-separated item is a groupid, and all of that group's messages are deleted.
     * Splitting and the partial-failure behaviour are the same as in deleteLogEntries.
     */
    public void deleteGroupMessages(String numbers) {
        List<String> items = Arrays.asList(numbers.split(","));
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            for(int i=0;i<items.size();i++){
                db.delete("group_messages", "groupid = ?", new String[]{items.get(i)});
            }
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Update only: if no subscriber row has this number, nothing is inserted and zero rows change.
     * The number column is rewritten with its own value.
     */
    public void updateSubscriber(String number, int state, String note) {
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("presencestate", state);
            values.put("presencenote", note);
            this.dbHelper.getWritableDatabase().update("subscriber", values, "number=?",
                    new String[]{number});
            this.appContext.getContentResolver().notifyChange(subscriberUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each comma-separated item is a number whose entire one-to-one message history is removed;
     * group_messages is not touched.
     */
    public void deleteMessagesByNumbers(String numbers) {
        List<String> items = Arrays.asList(numbers.split(","));
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            for(int i=0;i<items.size();i++){
                db.delete("messages", "number = ?", new String[]{items.get(i)});
            }
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Refreshes the contact id and lookup key from the phone's contacts and stores the new image
     * hash. The name column is left as it was. The affected-row count is only logged.
     */
    public void updateSubscriberContact(String number, String imgHash) {
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("_id", ContactUtils.getContactId(this.appContext, number));
            values.put("lookup_key", ContactUtils.getLookupKey(this.appContext, number));
            values.put("subscriberimagehash", imgHash);
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            int rows = db.update("subscriber", values, "number = ?", new String[]{number});
            this.appContext.getContentResolver().notifyChange(subscriberUri, null);
            Log.i("asmith", "subsciber updated " + number + " rows affected "+rows);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Exact-match delete on number and date, mirroring deleteGroupMessage for the one-to-one
     * table.
     */
    public void deleteMessage(String number, long date) {
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            db.delete("messages", "number = ? and date ="+date, new String[]{number});
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Same pattern as updateMobileMoneyStatus: topupid is both set and used as the integer filter,
     * so the status is the real change.
     */
    public void updateTopupStatus(int transId, int status) {
        try {
            ContentValues values = new ContentValues();
            values.put("topupid", transId);
            values.put("status", status);
            this.dbHelper.getWritableDatabase().update("topuplog", values, "topupid=" + transId, null);
            this.appContext.getContentResolver().notifyChange(topupLogUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Items are numbers; every notification row for each number is deleted, then
     * notificationLogUri is notified once.
     */
    public void deleteNotifications(String numbers) {
        List<String> items = Arrays.asList(numbers.split(","));
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            for(int i=0;i<items.size();i++){
                db.delete("notification", "number = ?", new String[]{items.get(i)});
            }
            this.appContext.getContentResolver().notifyChange(notificationLogUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Removes all sms_log rows for one number; compare deleteSmsLogs for a comma-separated list.
     */
    public void deleteSmsLogByNumber(String number) {
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            db.delete("sms_log", "number = ?", new String[]{number});
            this.appContext.getContentResolver().notifyChange(smsLogUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Same delete as deleteSmsLogByNumber, once per comma-separated number, with one notification
     * at the end.
     */
    public void deleteSmsLogs(String numbers) {
        List<String> items = Arrays.asList(numbers.split(","));
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            for(int i=0;i<items.size();i++){
                db.delete("sms_log", "number = ?", new String[]{items.get(i)});
            }
            this.appContext.getContentResolver().notifyChange(smsLogUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Unlike deleteSmsLogs, these items are row _id values, so single entries are removed rather
     * than whole conversations.
     */
    public void deleteSmsLogEntries(String numbers) {
        List<String> items = Arrays.asList(numbers.split(","));
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            for(int i=0;i<items.size();i++){
                db.delete("sms_log", "_id = ?", new String[]{items.get(i)});
            }
            this.appContext.getContentResolver().notifyChange(smsLogUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Removes the subscriber row for this number through the shared connection and notifies
     * subscriberUri.
     */
    public void deleteSubscriber(String number) {
        try {
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            getSubscribers().close();
            db.delete("subscriber", "number = ?", new String[]{number});
            getSubscribers().close();
            this.appContext.getContentResolver().notifyChange(subscriberUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns up to limit call-log rows, newest first; the caller must close the cursor. "1=1"
     * selects every row. A limit of 0 returns nothing, and in SQLite a negative LIMIT means no
     * upper bound.
     */
    public Cursor getCallLogs(int limit) {
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getWritableDatabase().query("log", null, "1=1", null, null, null, "date desc",
                    "" + limit);
            if (cursor == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        // getCount makes the lazily run query execute here, inside this method, rather than on the
        // caller's first move.
        cursor.getCount();
        return cursor;
    }

    /**
     * The id is written into the SQL inside quotes. The result is null if the query throws, and
     * the cursor is returned without being moved.
     */
    public Cursor getLogById(long id) {
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getWritableDatabase().query("log", new String[]{
                            "_id", "number", "type", "date", "duration", "rfilepath"}, "_id='" + id + "'", null,
                    null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    public Cursor getLatestConversations() {
        // One row per number from messages and one per groupid from group_messages. The one-to-one
        // half reports null as groupid, which lets a reader tell the two kinds apart. The final
        // ORDER BY sorts the combined rows; for example, numbers A and B and group G give three
        // rows, newest date first. UNION also drops rows identical in every column.
        String sql = "SELECT Max(_id) as _id, null as groupid, number, messagecontent, messagetype, deliverystatus,  Max(date) as date FROM messages GROUP BY number HAVING messages.date = max(messages.date)" +
                " UNION " +
                "SELECT Max(_id) as _id, groupid, number, messagecontent, messagetype, deliverystatus, Max(date) as date FROM group_messages GROUP BY groupid HAVING group_messages.date = max(group_messages.date)" +
                " ORDER BY date DESC";
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().rawQuery(sql, null);
            if (cursor == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        cursor.getCount();
        return cursor;
    }
    /**
     * Adds the unread count of one-to-one messages (messagetype 1) to that of group messages (any
     * messagetype other than 0). For example, 2 and 5 give 7. A failure anywhere, including a null
     * cursor, leaves the result at 0.
     */
    public int getTotalUnreadCount() {
        int result = 0;
        Cursor cursor = null;
        try {
            // UNION ALL keeps both rows when the two counts are equal
            String sql = "select count(notification) as cnt from messages where messagetype =1 and notification =0"
                    + " UNION ALL select count(notification) as cnt from group_messages where messagetype <>0 and notification =0";
            cursor =
                    this.dbHelper.getReadableDatabase().rawQuery(sql, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex("cnt"));
                // The second row exists because of UNION ALL; the same column index is read again
                // after the move.
                cursor.moveToNext();
                result += cursor.getInt(cursor.getColumnIndex("cnt"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Lists one number's [file]: messages with deliverystatus 404 and messagetype 0, newest first.
     * deleteFailedFiles removes the messagetype 1 ones, not these.
     */
    public Cursor getFailedFiles(String number) {
        Cursor cursor = null;
        try {
            String query = "messages";
            String[] columns = null;
            String selection = "messagecontent like '[file]:%' and number=? and deliverystatus = " + 404 + " and messagetype=0";
            String[] selectionArgs = new String[]{number};
            String groupBy = null;
            String having = null;
            String orderBy = "date desc";
            SQLiteDatabase db = this.dbHelper.getWritableDatabase();
            cursor = db.query(query, columns, selection, selectionArgs, groupBy, having, orderBy);
            if (cursor == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        cursor.getCount();
        return cursor;
    }

    /**
     * Returns the recording path stored for a call-log row, or null when no row has that id.
     */
    public String getFilePath(long id) {
        Cursor c = null;
        String filePath = null;
        String Query = "SELECT rfilepath FROM log where _id = '" + id + "'";
        try {
            c = this.dbHelper.getReadableDatabase().rawQuery(Query, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        int count = 0;
        if(c == null)
            count = 0;
        else
            count = c.getCount();
        // moveToFirst on an empty cursor just returns false, so the count check below decides
        // whether a value is read.
        c.moveToFirst();
        if(count > 0){
            filePath = c.getString(0);
        }
        c.close();
        return filePath;
    }

    /**
     * Returns one row per requested number. Numbers found in subscriber come first, ordered by
     * presence then name, followed by placeholder rows for numbers not stored. The caller closes
     * the merged cursor.
     */
    public Cursor getMergedSubscribers(String[] numbers) {
        Cursor cursor = null;
        Cursor filledCursor = null;
        Cursor missedCursor = null;
        try {
            ArrayList<String> filledList = new ArrayList<String>();
            StringBuilder numbersBuilder = new StringBuilder();
            numbersBuilder.append("(");
            // Builds one placeholder per number: for three numbers the text is "(?, ?, ?)". The
            // array itself is then passed as the bound values, so each number fills one slot.
            for(int i=0;i<numbers.length;i++) {
                filledList.add(numbers[i]);
                if(i == 0) {
                    numbersBuilder.append("?");
                }
                else {
                    numbersBuilder.append(", ");
                    numbersBuilder.append("?");
                }
            }
            numbersBuilder.append(")");
            String sql = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber " +
                    "WHERE number IN " + numbersBuilder.toString() +
                    " ORDER BY presencestate ASC, name ASC";
            filledCursor = this.dbHelper.getReadableDatabase().rawQuery(sql, numbers);
            // The placeholder rows carry an extra leading s_id column in front of the subscriber
            // columns that the query returns.
            String[] columns = {"s_id", "_id", "number", "name", "lookup_key", "presencestate", "presencenote"};
            missedCursor = new MatrixCursor(columns);
            if (filledCursor != null) {
                if (filledCursor.moveToFirst()) {
                    do {
                        String filledNumber = filledCursor.getString(filledCursor.getColumnIndex("number"));
                        // Each number found in the table is removed from filledList, so afterwards
                        // the list holds only numbers with no subscriber row.
                        if(filledList.contains(filledNumber)) {
                            filledList.remove(filledNumber);
                        }
                    } while (filledCursor.moveToNext());
                }
                // A missing number becomes a row with _id 1001, an empty name, the number itself
                // as lookup_key, presencestate 4 and an empty note. 4 is the same value
                // refreshPresence stores for every subscriber.
                for(String number: filledList) {
                    ((MatrixCursor)missedCursor).addRow(new Object[]{1001, 1001, number, "", number, 4, ""});
                }
                cursor = new MergeCursor(new Cursor[]{filledCursor, missedCursor});
            }
            else {
                // Without a query result, every requested number becomes a placeholder row.
                for(String number: filledList) {
                    ((MatrixCursor)missedCursor).addRow(new Object[]{1001, 1001, number, "", number, 4, ""});
                }
                cursor = new MergeCursor(new Cursor[]{missedCursor});
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        cursor.getCount();
        return cursor;
    }

    public Cursor getLatestGroupConversations() {
        // Same per-group selection as the second half of getLatestConversations, without
        // deliverystatus, newest group first.
        String sql = "SELECT Max(_id) as _id, groupid, number, messagecontent, messagetype, Max(date) as date FROM group_messages GROUP BY groupid HAVING group_messages.date = max(group_messages.date)" +
                " ORDER BY date DESC";
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().rawQuery(sql, null);
            if (cursor == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        cursor.getCount();
        return cursor;
    }

  /**
   * Counts unread rows of one group: notification 0 and any messagetype other than 0. A missing
   * group or any failure gives 0.
   */
  public int getUnreadGroupCount(String number) {
      int result = 0;
      Cursor cursor = null;
      try {
          String sql = "select count(notification) as cnt from group_messages where groupid=? and messagetype <>0 and notification =0";
          cursor =
                  this.dbHelper.getReadableDatabase().rawQuery(sql, new String[]{number});
          if (cursor.getCount() > 0 && cursor.moveToFirst()) {
              result = cursor.getInt(cursor.getColumnIndex("cnt"));
          }
      } catch (Exception ex) {
          ex.printStackTrace();
      } finally {
          if (cursor != null) {
              cursor.close();
          }
      }
      return result;
  }

  /**
   * The inner query takes the newest limit rows of the group by date. The outer query re-sorts
   * them by the received time set at insert. For example, with limit 20 and 100 stored rows, the
   * 20 newest come back in the order they were received.
   */
  public Cursor getGroupMessages(String number, int limit) {
      String sql = "select * from (select * from group_messages where groupid=?" +
              " order by date desc limit " + limit + ") as t order by received asc";
      Cursor cursor = null;
      try {
          cursor = this.dbHelper.getReadableDatabase().rawQuery(sql, new String[]{number});
          if (cursor == null) {
              return null;
          }
      } catch (Exception ex) {
          ex.printStackTrace();
          return null;
      }
      cursor.getCount();
      return cursor;
  }

    /**
     * Returns the groupname of the first matching group_table row, or null when there is none.
     */
    public String getGroupName(String gid) {
        String Query = "SELECT groupname FROM group_table where groupid = ?";
        String groupName = null;
        Cursor c = null;

        try{
            c = this.dbHelper.getReadableDatabase().rawQuery(Query, new String[]{String.valueOf(gid)});
        }catch(Exception ex){
            ex.printStackTrace();
        }
        int count = 0;
        if(c == null)
            count = 0;
        else
            count = c.getCount();
        c.moveToFirst();
        if(count > 0){
            groupName = c.getString(0);
        }
        c.close();
        return groupName;
    }

    /**
     * Returns the members stored for a group, or null when the group has no row or the query
     * throws.
     */
    public String[] getGroupNumbers(String gid) {
        String Query = "SELECT number FROM group_table where groupid = ?";
        String[] numbers = null;
        Cursor c = null;
        int count = 0;
        try{
            c = this.dbHelper.getReadableDatabase().rawQuery(Query, new String[]{gid});
        }catch(Exception ex){
            ex.printStackTrace();
            return null;
        }
        if(c != null)
            count = c.getCount();
        if(count > 0){
            c.moveToFirst();
            String numbersStr = c.getString(0);
            // Members are stored as one string joined by ";", as written by insertGroup and
            // updateGroupNumber; "a;b;c" becomes three entries.
            numbers = numbersStr.split(";");
        }
        if(c != null)
            c.close();
        return numbers;
    }

    /**
     * Matches the text anywhere in the number or the content. Any % or _ inside it acts as a
     * wildcard because it is not escaped. Results are grouped per number and ordered by each
     * number's earliest matching date.
     */
    public Cursor searchMessages(String number) {
        String sql = "SELECT Max(_id) as _id, number, messagecontent, messagetype, Min(date) as date FROM messages" +
                " where messages.number like ?" +
                " OR messages.messagecontent like ?" +
                " GROUP BY number" +
                " ORDER BY date DESC";
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().rawQuery(sql,
                    new String[]{"%" + number + "%", "%" + number + "%"});
            if (cursor == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        cursor.getCount();
        return cursor;
    }

    /**
     * Overwrites only the member value of the group; groupid is written back with its own value.
     */
    public void updateGroupMember(String id, int member) {
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", id);
            values.put("member", member);
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            db.update("group_table", values, "groupid = ?", new String[]{id});
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Unread one-to-one count for one number: messagetype 1 with notification 0. A missing number
     * or a failure returns 0.
     */
    public int getUnreadCount(String number) {
        int result = 0;
        Cursor cursor = null;
        try {
            String sql = "select count(notification) as cnt from messages where number=? and messagetype =1 and notification =0";
            cursor =
                    this.dbHelper.getReadableDatabase().rawQuery(sql, new String[]{number});
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = cursor.getInt(cursor.getColumnIndex("cnt"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * True when at least one group_table row has this groupid. A failed query returns false.
     */
    public boolean groupExists(String groupId) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getWritableDatabase().query("group_table", new String[]{
                            "groupid"}, "groupid =?", new String[]{groupId},
                    null, null, null
            );
            if (cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Same newest-then-reorder scheme as getGroupMessages, applied to one number's rows in
     * messages.
     */
    public Cursor getMessages(String number, int limit) {
        String sql = "select * from (select * from messages where number=?" +
                " order by date desc limit " + limit + ") as t order by received asc";
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().rawQuery(sql, new String[]{number});
            if (cursor == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        cursor.getCount();
        return cursor;
    }

    /**
     * Duplicate test used by insertMessage and insertGroupMessage: a row with the same callerid,
     * number and content counts as present. A null field makes binding throw. That is caught, so
     * false is returned and the insert goes ahead.
     */
    public boolean messageExists(String table, Message smsMessage) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getWritableDatabase().query(table, new String[]{
                            "_id"}, "callerid =? and number =? and messagecontent =?",
                    new String[]{smsMessage.callerId, smsMessage.number, smsMessage.content},
                    null, null, null
            );
            if (cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * All mobile-money rows, newest first; the caller closes the cursor.
     */
    public Cursor getMobileMoneyLogs() {
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getWritableDatabase().query("mobilemoneylog", new String[]{
                            "_id", "transactionid", "number", "amount", "status",
                            "date"
                    }, null, null,
                    null, null, "date desc");
            if (cursor == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        cursor.getCount();
        return cursor;
    }

    /**
     * True when some subscriber row carries this contact lookup key.
     */
    public boolean subscriberLookupExists(String lookupKey) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getWritableDatabase().query("subscriber", new String[]{
                            "_id"}, "lookup_key =?", new String[]{lookupKey},
                    null, null, null
            );
            if (cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Every notification row with all columns, newest first.
     */
    public Cursor getNotifications() {
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().query("notification", null,
                    null, null,
                    null, null, "date desc");
            if (cursor == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        cursor.getCount();
        return cursor;
    }

    /**
     * True when a subscriber row has exactly this number; insertSubscriber uses it to avoid a
     * second row.
     */
    public boolean subscriberExists(String number) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getWritableDatabase().query("subscriber", new String[]{
                            "_id"}, "number =?", new String[]{number},
                    null, null, null
            );
            if (cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * One number's notification rows in ascending date order, the opposite of getNotifications.
     */
    public Cursor getNotificationsByNumber(String number) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = this.dbHelper.getReadableDatabase();

            cursor = db.query("notification", null,
                    "number=?",
                    new String[]{number}, null, null, "date asc");
            if (cursor == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        cursor.getCount();
        return cursor;
    }

    /**
     * Returns the creator value of the group, or 1 when no row is found.
     */
    public int getGroupCreator(String gid) {
        String Query = "SELECT creator FROM group_table where groupid = ?";
        Cursor c = null;
        int creator = 1;

        try{
            c = this.dbHelper.getReadableDatabase().rawQuery(Query, new String[]{String.valueOf(gid)});
        }catch(Exception ex){
            ex.printStackTrace();
        }
        int count = 0;
        if(c == null)
            count = 0;
        else
            count = c.getCount();
        c.moveToFirst();
        if(count > 0){
            creator = c.getInt(0);
        }
        c.close();
        return creator;
    }

    /**
     * Groups by number, so one row per number is returned, up to limit of them, ordered by date
     * descending.
     */
    public Cursor getNotificationLogs(int limit) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            cursor = db.query("notification", null, null, null, "number",
                    null, "date desc", "" + limit);
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return cursor;
    }

    /**
     * Reads the group's member column, which insertGroup sets to 1 and updateGroupMember or
     * updateGroupDetails overwrite. It is not a count of the ";"-joined numbers. With no row it
     * returns 0.
     */
    public int getGroupMemberCount(String gid) {
        String Query = "SELECT member FROM group_table where groupid = ?";
        Cursor c = null;
        int member = 0;
        try{
            c = this.dbHelper.getReadableDatabase().rawQuery(Query, new String[]{String.valueOf(gid)});
        }catch(Exception ex){
            ex.printStackTrace();
        }
        int count = 0;
        if(c == null)
            count = 0;
        else
            count = c.getCount();
        c.moveToFirst();
        if(count != 0){
            member = c.getInt(0);
        }
        c.close();
        return member;
    }

    /**
     * Returns the transaction ids whose status is 2, 3 or 5, as strings. The array is sized from
     * getCount, so it is empty when nothing matches and null only when the query or allocation
     * throws.
     */
    public String[] getPendingMobileMoneyIds() {
        String[] result = null;
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().rawQuery("SELECT transactionid from mobilemoneylog WHERE status=2 or status=3 or status=5", null);
            result  = new String[cursor.getCount()];

            int count = 0;
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    result[count++] = id;
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Walks every subscriber and rewrites its contact id, name and lookup key from the phone's
     * contacts. A missing contact name is stored as "".
     */
    public void refreshSubscriberContacts() {
        String name;
        Cursor subscribers = getSubscribers();
        if(subscribers != null && subscribers.moveToFirst()){
            do{
                String number = subscribers.getString(subscribers.getColumnIndex("number"));
                name = subscribers.getString(subscribers.getColumnIndex("name"));
                String newName = ContactUtils.getContactName(this.appContext, number);
                if(name != null) {
                    name.equalsIgnoreCase(newName);
                }
                // Each row has its own try, so a failure on one subscriber does not stop the loop.
                // Both URIs are notified once per updated row.
                try {
                    ContentValues values = new ContentValues();
                    values.put("_id", ContactUtils.getContactId(this.appContext, number));
                    newName = ContactUtils.getContactName(this.appContext, number);
                    if(newName == null)
                        newName = "";
                    values.put("name", newName);
                    values.put("lookup_key", ContactUtils.getLookupKey(this.appContext, number));
                    this.dbHelper.getWritableDatabase().update("subscriber", values, "number=?", new String[]{number});
                    this.appContext.getContentResolver().notifyChange(subscriberUri, null);
                    this.appContext.getContentResolver().notifyChange(messagesUri, null);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } while(subscribers.moveToNext());
        }
        if(subscribers != null)
            subscribers.close();
    }

    /**
     * Same shape as getPendingMobileMoneyIds, but for topuplog and only statuses 2 and 3.
     */
    public String[] getPendingTopupIds() {
        String[] result = null;
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().rawQuery("SELECT topupid from topuplog WHERE status=2 or status=3", null);
            result  = new String[cursor.getCount()];

            int count = 0;
            if (cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(0);
                    result[count++] = id;
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Closes the shared connection and clears the singleton. Any later getInstance builds a new
     * DataHelper and runs refreshPresence again.
     */
    public void closeDatabase() {
        this.dbHelper.close();
        instance = null;
    }

    /**
     * Returns the stored presencestate, or 0 when the number has no subscriber row or the query
     * fails.
     */
    public int getPresenceState(String number) {
        int presence = 0;
        Cursor cursor = null;
        try {
            String sql = "select presencestate from subscriber where number=?";
            cursor =
                    this.dbHelper.getReadableDatabase().rawQuery(sql, new String[]{number});
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                presence = cursor.getInt(cursor.getColumnIndex("presencestate"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return presence;
    }

    public void insertCallLog(CallLogEntry entry) {
        // A null entry, or an entry with type 0 and zero duration, writes nothing. The empty
        // statements end those branches without a call.
        if (entry == null) ;
        else if (entry.type == 0 && entry.duration == 0L) ;
        else {
            try {
                ContentValues values = new ContentValues();
                values.put("number", entry.number);
                values.put("type", entry.type);
                values.put("date", entry.date);
                values.put("duration", entry.duration);
                values.put("rfilepath", entry.recordFilePath);
                values.put("mininsec", entry.minInSec);

                // A plain insert: no duplicate check is made, so the same entry inserted twice
                // gives two rows.
                this.dbHelper.getWritableDatabase().insert("log", null, values);
                this.appContext.getContentResolver().notifyChange(logUri, null);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Lists calls that have a recording path. Under SQL comparison rules a NULL rfilepath also
     * fails != '', so only rows with a non-empty path are returned.
     */
    public Cursor getRecordedCalls() {
        Cursor cursor = null;
        String[] columns = new String[]{"_id", "number", "type", "date", "duration", "mininsec"};
        String selection = "rfilepath !='' ";
        try {
            cursor = this.dbHelper.getWritableDatabase().query("log",
                    columns, selection, null,
                    null, null, "date desc",
                    null);
            if (cursor == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        cursor.getCount();
        return cursor;
    }

    public void insertGroup(String groupId, String groupName, String members, int creator) {
        // An empty name is stored as "Group"; a null name throws before the try and reaches the
        // caller.
        if(groupName.length() == 0)
            groupName = "Group";
        try {
            ContentValues values = new ContentValues();
            values.put("number", members);
            values.put("groupid", groupId);
            values.put("groupname", groupName);
            values.put("creator", creator);
            values.put("member", 1);
            // replace inserts the row, and if a uniqueness constraint conflicts it deletes the
            // existing row first. The member value is set to 1 here.
            this.dbHelper.getWritableDatabase().replace("group_table", null, values);
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
            Log.i("datahelper", "group added " + groupName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * All sms_log rows of one number in ascending date order.
     */
    public Cursor getSmsLogs(String number) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            cursor = db.query("sms_log", new String[]{"_id", "number",
                            "date", "type", "content"}, "number=?",
                    new String[]{number}, null, null, "date asc");
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return cursor;
    }

    /**
     * A message with the same caller id, number and content as an existing row in group_messages
     * is skipped.
     */
    public void insertGroupMessage(Message msg) {
        if (messageExists("group_messages", msg)) return;
        try {
            ContentValues values = new ContentValues();
            values.put("number", msg.number);
            values.put("date", msg.date);
            values.put("notification", msg.notification);
            values.put("messagecontent", msg.content);
            values.put("messagetype", msg.type);
            values.put("groupid", msg.groupId);
            values.put("callerid", msg.callerId);
            values.put("deliverystatus", msg.deliveryStatus);
            // The received time is the local insert time, independent of the message's own date;
            // getGroupMessages and getMessages sort their final page by it.
            values.put("received", System.currentTimeMillis());
            long rowid = this.dbHelper.getWritableDatabase().replace("group_messages", null, values);
            Log.d("message inserted", "" + rowid);
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
            this.appContext.getContentResolver().notifyChange(subscriberUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Every SMS log row of one type (1 incoming, 0 outgoing), newest first.
     */
    public Cursor getSmsLogsByType(int type) {
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().query("sms_log", new String[]{"_id", "number",
                    "date", "type", "content"}, "type=?", new String[]{String.valueOf(type)}, null, null, "date desc");
            // If the query throws, the method returns null rather than an empty cursor.
            cursor.getCount();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return cursor;
    }

    /**
     * Groups sms_log by number, giving at most limit rows with one row per number, ordered by date
     * descending.
     */
    public Cursor getSmsLogsLimit(int limit) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            cursor = db.query("sms_log", new String[]{"_id", "number",
                            "date", "type", "content"}, null, null, "number", null, "date desc", "" + limit);
            if (cursor != null) {
                cursor.getCount();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return cursor;
    }

    public void insertMessage(Message msg) {
        // Returns at once when messageExists finds the same callerid, number and content in
        // messages, so repeated deliveries of one message are stored once.
        if (messageExists("messages", msg)) return;
        try {
            ContentValues values = new ContentValues();
            values.put("number", msg.number);
            values.put("date", msg.date);
            values.put("notification", msg.notification);
            values.put("messagecontent", msg.content);
            values.put("messagetype", msg.type);
            values.put("callerid", msg.callerId);
            values.put("deliverystatus", msg.deliveryStatus);
            values.put("received", System.currentTimeMillis());
            // replace, so a uniqueness conflict in messages replaces the existing row instead of
            // failing the insert.
            long rowid = this.dbHelper.getWritableDatabase().replace("messages", null, values);
            Log.d("message inserted", "" + rowid);
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
            this.appContext.getContentResolver().notifyChange(subscriberUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * All subscribers, ordered by presencestate ascending, then by name case-insensitively; the
     * caller closes the cursor.
     */
    public Cursor getSubscribers() {
        Cursor cursor = null;
        String sql = "SELECT _id,  number, name, lookup_key,  presencestate, " +
                "presencenote, subscriberimagehash from subscriber ORDER BY " +
                "presencestate ASC, name COLLATE NOCASE ASC";
        try {
            cursor =
                    this.dbHelper.getReadableDatabase().rawQuery(sql, null);
            if (cursor == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        cursor.getCount();
        return cursor;
    }

    /**
     * A plain insert into mobilemoneylog; its status can later be changed by
     * updateMobileMoneyStatus using the same transactionid.
     */
    public void insertMobileMoney(MobileMoneyEntry entry) {
        try {
            ContentValues values = new ContentValues();
            values.put("transactionid", entry.transactionId);
            values.put("number", entry.number);
            values.put("amount", entry.amount);
            values.put("date", entry.date);
            values.put("status", entry.status);
            this.dbHelper.getWritableDatabase().insert("mobilemoneylog", null, values);
            this.appContext.getContentResolver().notifyChange(mobileMoneyLogUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Collects the number column (index 1 of "_id, number") of every subscriber; an empty list
     * means none were stored or the query failed.
     */
    public ArrayList<String> getSubscriberNumbers() {
        ArrayList<String> numbers = new ArrayList<String>();
        Cursor cursor = null;
        try {
            String sql = "SELECT _id, number from subscriber";
            cursor = this.dbHelper.getWritableDatabase().rawQuery(sql, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    numbers.add(cursor.getString(1));
                } while (cursor.moveToNext());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return numbers;
    }

    /**
     * Inserts one notification row and notifies notificationLogUri; the returned row id is only
     * logged.
     */
    public void insertNotification(NotificationEntry entry) {
        try {
            ContentValues values = new ContentValues();
            values.put("number", entry.number);
            values.put("date", entry.date);
            values.put("notification", entry.notification);
            values.put("messagecontent", entry.content);
            values.put("messagetype", entry.type);
            values.put("filepath", entry.filePath);
            long count = this.dbHelper.getWritableDatabase().insert("notification", null, values);
            Log.d("message inserted", "count : " + count);
            this.appContext.getContentResolver().notifyChange(notificationLogUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The inverse of the stored half of getMergedSubscribers: subscribers whose number is not in
     * the array, with the same "(?, ?)" placeholders and ordering.
     */
    public Cursor getSubscribersNotIn(String[] numbers) {
        Cursor cursor = null;
        try {
            StringBuilder numbersBuilder = new StringBuilder();
            numbersBuilder.append("(");
            for(int i=0;i<numbers.length;i++) {
                if(i == 0) {
                    numbersBuilder.append("?");
                }
                else {
                    numbersBuilder.append(", ");
                    numbersBuilder.append("?");
                }
            }
            numbersBuilder.append(")");
            String sql = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote from subscriber " +
                    "WHERE number NOT IN " + numbersBuilder.toString() +
                    " ORDER BY presencestate ASC, name ASC";
            cursor =
                    this.dbHelper.getReadableDatabase().rawQuery(sql, numbers);
            if (cursor == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        cursor.getCount();
        return cursor;
    }

    /**
     * Each column is filled from a differently named ProductInfo field, as listed, and the date is
     * the current time. Observers of rechargeHistoryUri are not notified here, only in
     * updateRechargeStatus.
     */
    public void insertRecharge(ProductInfo productInfo) {
        try {
            ContentValues values = new ContentValues();
            values.put("amount", productInfo.productId);
            values.put("inapp_product_id", productInfo.title);
            values.put("inapp_token", productInfo.description);
            values.put("paypal_product_id", "");
            values.put("type", productInfo.quantity);
            values.put("status", productInfo.validity);
            values.put("date", System.currentTimeMillis());
            this.dbHelper.getWritableDatabase().insert("recharge_history_table", null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            Log.e("jdoe", "entry created!");
        }

    }

    public String resolveContactNumber(String number) {
        String resolved = null;
		Cursor cursor = null;
        String lookup = ContactUtils.getLookupKey(this.appContext, number);
        // Matches a subscriber with the same contact lookup key whose stored number ends with the
        // given one, or is the end of it, so a number with or without a prefix resolves to the
        // stored form.
        String selection = "lookup_key =? and (number like ?"+
                " OR ? like '%' || number)";
        try {
            cursor = this.dbHelper.getWritableDatabase().query("subscriber", new String[]{
                        "_id", "number"}, selection, new String[]{lookup, "%" + number, number},
                null, null, null
        );
            if (cursor != null && cursor.moveToFirst()) {
                resolved = cursor.getString(cursor.getColumnIndex("number"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        // Falls back to the input when nothing matched or the query failed. For example, with
        // "12345" stored, an input of "0012345" matches through the second LIKE and "12345" is
        // returned.
        if(resolved != null) {
            return resolved;
        }
		return number;
	}
    /**
     * A plain insert of one SMS log row, followed by a notification on smsLogUri.
     */
    public void insertSmsLog(SmsLogEntry entry) {
        try {
            ContentValues values = new ContentValues();

            values.put("number", entry.number);
            values.put("date", entry.date);
            values.put("type", entry.type);
            values.put("content", entry.content);
            this.dbHelper.getWritableDatabase().insert("sms_log", null, values);
            this.appContext.getContentResolver().notifyChange(smsLogUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the stored image hash for a number, or null when there is no row or the query
     * throws.
     */
    public String getSubscriberImageHash(String number) {
        Cursor cursor = null;
        String result = null;
        try {
            cursor = this.dbHelper.getReadableDatabase().query("subscriber", new String[]{
                    "subscriberimagehash"}, "number=?", new String[]{number}, null, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            int columnIndex = cursor.getColumnIndex("subscriberimagehash");
            result = cursor.getString(columnIndex);
        }
        if (cursor != null)
            cursor.close();
        return result;
    }

    /**
     * Skips numbers that already have a row. The new row gets its _id, name and lookup key from
     * the phone's contacts, with a missing name stored as "" and the presence note as a single
     * space.
     */
    public void insertSubscriber(String number) {
        if (subscriberExists(number)) return;
        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            values.put("_id", ContactUtils.getContactId(this.appContext, number));
            String name = ContactUtils.getContactName(this.appContext, number);
            if(name == null) {
                name = "";
            }
            values.put("name", name);
            values.put("presencenote", " ");
            values.put("lookup_key", ContactUtils.getLookupKey(this.appContext, number));
            this.dbHelper.getWritableDatabase().insert("subscriber", null, values);
            this.appContext.getContentResolver().notifyChange(subscriberUri, null);
            Log.i("datahelper", "subsciber added " + number);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns 1 when any subscriber row exists for the number and 0 otherwise; the presencestate
     * value itself is not checked.
     */
    public int getPresenceFlag(String number) {
        boolean result = false;
        Cursor cursor = null;
        try {
            String sql = "select presencestate from subscriber where number=?";
            cursor = this.dbHelper.getReadableDatabase().rawQuery(sql, new String[]{number});
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if(result)
            return 1;
        else
            return 0;
    }

    /**
     * Stores a group message with number "system", type 2 and notification 1. Because notification
     * is not 0, it is never counted as unread. The duplicate check in insertGroupMessage skips a
     * second identical text from the same caller.
     */
    public void insertSystemMessage(String fromCaller, String groupId, String content) {
        Message sms = new Message();

        sms.number = "system";
        sms.groupId = groupId;
        sms.type = 2;
        sms.date = System.currentTimeMillis();
        sms.content = content;
        sms.callerId = fromCaller;
        sms.notification = 1;
        insertGroupMessage(sms);
    }

    /**
     * All top-up rows, newest first; the caller closes the cursor.
     */
    public Cursor getTopupLogs() {
        Cursor cursor = null;
        try {
            cursor = this.dbHelper.getWritableDatabase().query("topuplog", new String[]{
                            "_id", "topupid", "number", "amount", "status",
                            "date"
                    }, null, null,
                    null, null, "date desc");
            if (cursor == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        cursor.getCount();
        return cursor;
    }

    /**
     * A plain insert of one top-up row; updateTopupStatus later changes its status by topupid.
     */
    public void insertTopup(TopupEntry entry) {
        try {
            ContentValues values = new ContentValues();
            values.put("topupid", entry.topupId);
            values.put("number", entry.number);
            values.put("amount", entry.amount);
            values.put("date", entry.date);
            values.put("status", entry.status);
            this.dbHelper.getWritableDatabase().insert("topuplog", null, values);
            this.appContext.getContentResolver().notifyChange(topupLogUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Every recharge_history_table row whose status is 1 or 2, all columns; the count is only
     * logged.
     */
    public Cursor getPendingRecharges() {
        Cursor cursor = null;
        try {
            cursor =
                    this.dbHelper.getWritableDatabase().rawQuery(
                            "SELECT * from recharge_history_table WHERE status=2 OR status =1", null);
            if (cursor == null) {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        Log.e("jdoe", " count " + cursor.getCount());
        return cursor;
    }

    /**
     * Empties the call log and notifies logUri, closing the private handle in finally.
     */
    public void clearCallLog() {
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            db.execSQL("delete from log");
            this.appContext.getContentResolver().notifyChange(logUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * First refreshes each subscriber's contact data, then sets presencestate to 4 on every
     * subscriber row, and notifies once.
     */
    public void refreshPresence() {
        Log.i("database", "hello there");
        try {
            refreshSubscriberContacts();
            ContentValues values = new ContentValues();
            values.put("presencestate", 4);
            int rows = this.dbHelper.getWritableDatabase().update("subscriber", values, "1=1", null);
            Log.i("database", "hello there" + rows);
            this.appContext.getContentResolver().notifyChange(subscriberUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes every group_messages row and notifies messagesUri; group_table is left as it is.
     */
    public void clearGroupMessages() {
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            db.execSQL("delete from group_messages");
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Despite the parameter name, rows are matched on the callerid column, and every group message
     * with that caller id gets the new status.
     */
    public void updateGroupDeliveryStatus(String number, short deliveryStatus) {
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", deliveryStatus);
            this.dbHelper.getWritableDatabase().update("group_messages", values, "callerid=?", new String[]{number});
            this.appContext.getContentResolver().notifyChange(subscriberUri, null);
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Performs the same delete of all group_messages rows as clearGroupMessages.
     */
    public void clearGroupMessageLog() {
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            db.execSQL("delete from group_messages");
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Same caller-id match as updateGroupDeliveryStatus, applied to the messages table.
     */
    public void updateMessageDeliveryStatus(String number, short deliveryStatus) {
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", deliveryStatus);
            this.dbHelper.getWritableDatabase().update("messages", values, "callerid=?", new String[]{number});
            this.appContext.getContentResolver().notifyChange(subscriberUri, null);
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes every one-to-one message; group_messages is not touched.
     */
    public void clearMessages() {
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            db.execSQL("delete from messages");
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Overwrites all columns of an existing group row, with the same "Group" default for an empty
     * name. Unlike insertGroup, it creates nothing when the groupid has no row.
     */
    public void updateGroupDetails(String gid, String name, String members, int creator, int member) {
        if(name.length() == 0)
            name = "Group";
        try {
            ContentValues values = new ContentValues();
            values.put("number", members);
            values.put("groupid", gid);
            values.put("groupname", name);
            values.put("creator", creator);
            values.put("member", member);
            this.dbHelper.getWritableDatabase().update("group_table", values, "groupid=?", new String[]{gid});
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
            Log.i("datahelper", "group added " + name);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Deletes every notification row and notifies notificationLogUri.
     */
    public void clearNotifications() {
        SQLiteDatabase db = null;
        try {
            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            db.execSQL("delete from notification");
            this.appContext.getContentResolver().notifyChange(notificationLogUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Stores a new ";"-joined member string and returns the number of rows updated. The result is
     * 0 when the group has no row or the update throws.
     */
    public int updateGroupNumber(String id, String members) {
        int rows = 0;
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", id);
            values.put("number", members);

            db = this.appContext.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            rows = db.update("group_table", values, "groupid = ?", new String[]{id});
            this.appContext.getContentResolver().notifyChange(messagesUri, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return rows;
    }
}
