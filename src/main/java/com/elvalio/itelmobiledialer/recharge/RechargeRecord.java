package com.elvalio.itelmobiledialer.recharge;

/** One row of the recharge history. */
public class RechargeRecord {
    /**
     * All fields are plain strings. Nothing here checks or parses them.
     */
    public String number;
    public String date;
    public String time;
    public String amount;
    public String note;
}
