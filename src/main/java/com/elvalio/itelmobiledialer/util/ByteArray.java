package com.elvalio.itelmobiledialer.util;

/**
 * A growable text buffer for signalling messages.
 */
public class ByteArray {
    private final StringBuilder buffer;

    /**
     * 64 characters is only the starting capacity; the buffer grows as needed.
     */
    public ByteArray() {
        this(64);
    }

    public ByteArray(int capacity) {
        buffer = new StringBuilder(capacity);
    }

    public ByteArray(String text) {
        buffer = new StringBuilder(text);
    }

    public ByteArray append(String text) {
        buffer.append(text);
        return this;
    }

    public ByteArray append(int value) {
        buffer.append(value);
        return this;
    }

    /**
     * Appends to out what follows key, up to the next '\r' or '\n' or the end, at most max
     * characters; returns false when the key is absent.
     */
    public boolean getStrValueUptoSlashR(String key, ByteArray out, int max) {
        // Only the key's first occurrence counts.
        int start = buffer.indexOf(key);
        if (start < 0) {
            return false;
        }
        start += key.length();
        int end = start;
        // Example: buffer "Call-ID: abc\r\n", key "Call-ID: ", max 32 appends "abc". Max 2 gives
        // "ab".
        while (end < buffer.length() && end - start < max
                && buffer.charAt(end) != '\r' && buffer.charAt(end) != '\n') {
            end++;
        }
        // A key followed straight by a line break still returns true and appends nothing.
        out.append(buffer.substring(start, end));
        return true;
    }

    public void reset() {
        buffer.setLength(0);
    }

    @Override
    public String toString() {
        return buffer.toString();
    }
}
