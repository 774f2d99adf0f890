/*
 * Shared helpers: random numbers from one SecureRandom, notification ids from a process-wide
 * counter, and web address extraction with Android's URL pattern.
 */
package com.elvalio.itelmobiledialer.util;

import android.util.Patterns;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

public class AppConfig {
    private static final SecureRandom random = new SecureRandom();
    private static final AtomicInteger notificationId = new AtomicInteger(1);

    /** A non-negative random number. */
    public static int randomInt() {
        // nextInt(bound) returns 0 to Integer.MAX_VALUE - 1, so the result is never negative.
        return random.nextInt(Integer.MAX_VALUE);
    }

    public static int nextNotificationId() {
        // Starts at 1, and each call returns the next value atomically, so concurrent callers get
        // distinct ids.
        return notificationId.getAndIncrement();
    }

    /** The web addresses in the text, in the order they appear. */
    public static List<String> extractLinks(String text) {
        List<String> links = new ArrayList<>();
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }
}
