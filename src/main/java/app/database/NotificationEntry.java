package app.database;

/**
 * A broadcast notification row: number holds its title, content its message and filePath its link.
 */
public class NotificationEntry {
    public String number;
    public long date;
    public int notification;
    public String content;
    public int type;
    public String filePath;

    /** 1 link, 2 image, 3 video, 4 audio; anything else is plain text, 0. */
    public static int parseType(String type) {
        if ("link".equalsIgnoreCase(type)) return 1;
        if ("image".equalsIgnoreCase(type)) return 2;
        if ("video".equalsIgnoreCase(type)) return 3;
        if ("audio".equalsIgnoreCase(type)) return 4;
        // Null, empty and unknown types all fall back to plain text, 0, because
        // equalsIgnoreCase(null) is false.
        return 0;
    }
}
