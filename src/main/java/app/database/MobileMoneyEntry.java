/*
 * Holds one row of the mobilemoneylog table, with the amount kept as text.
 */
package app.database;

public class MobileMoneyEntry {
    public int transactionId;
    public String number;
    public String amount;
    public long date;
    public int status;
}
