/*
 * Holds one row of the sms_log table: number, date, type and content.
 */
package app.database;

public class SmsLogEntry {
    public String number;
    public long date;
    public int type;
    public String content;
}
