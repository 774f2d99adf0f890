package app.database;

/**
 * One chat or file message as stored in messages or group_messages; type 0 is outgoing, 1
 * incoming, 2 a group system line.
 */
public class Message {
    public String number;
    public long date;
    public short notification;
    public String content;
    public int type;
    /**
     * Only the group_messages table has a groupid column, so this is empty for messages rows.
     */
    public String groupId;
    public String callerId;
    public short deliveryStatus;
}
