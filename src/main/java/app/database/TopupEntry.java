/*
 * Holds one row of the topuplog table, with the amount kept as text.
 */
package app.database;

public class TopupEntry {
    public int topupId;
    public String number;
    public String amount;
    public long date;
    public int status;
}
