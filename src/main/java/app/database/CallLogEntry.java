/*
 * Holds one row of the log table, one field per column.
 */
package app.database;

public class CallLogEntry {
    public String number;
    public int type;
    public long date;
    public long duration;
    public String recordFilePath = "";
    public long minInSec;
}
