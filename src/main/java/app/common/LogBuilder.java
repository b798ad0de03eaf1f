/*
 * Each call returns a new StringBuilder, not shared with any other call, seeded with the text.
 */
package app.common;

/**
 * Starts a log line; callers append to it and call toString.
 */
public final class LogBuilder {
    public static StringBuilder start(String text) {
        return new StringBuilder(text);
    }
}
