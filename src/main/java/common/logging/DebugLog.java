package common.logging;

import android.util.Log;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

/**
 * Builds log lines from a label and a value and writes them under a tag.
 */
public class DebugLog {

    public static StringBuilder builder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder prefix(String text) {
        return builder(text);
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static void logBuilder(StringBuilder builder, String value, String tag) {
        Log.d(tag, builder.append(value).toString());
    }

    public static void appendAndLog(StringBuilder builder, String value, String tag) {
        logBuilder(builder, value, tag);
    }

    public static void log(String label, String value, String tag) {
        logBuilder(builder(label), value, tag);
    }

    public static void logText(String label, String value, String tag) {
        log(label, value, tag);
    }

    public static void logMessage(String label, String value, String tag) {
        log(label, value, tag);
    }

    public static void logNumber(String label, long value, String tag) {
        log(label, String.valueOf(value), tag);
    }

    public static void setDate(long date, DateFormat format, TextView view) {
        view.setText(format.format(new Date(date)));
    }
}
