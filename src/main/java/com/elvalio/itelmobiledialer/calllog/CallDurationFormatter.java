package com.elvalio.itelmobiledialer.calllog;

import java.util.Locale;

/** Formats a playback time in milliseconds as minutes and seconds, for example 65000 as "01:05". */
public class CallDurationFormatter {
    public String formatTime(long millis) {
        long seconds = millis / 1000;
        // Minutes are not capped at 59: 3725000 gives "62:05".
        return String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }
}
