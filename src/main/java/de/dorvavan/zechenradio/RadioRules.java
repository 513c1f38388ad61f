/*
 * Static helpers with no shared state: they check stream URLs, build lookup keys, format the sleep
 * timer and step through a list with wraparound.
 */
package de.dorvavan.zechenradio;

import java.net.URI;
import java.util.Locale;

public final class RadioRules {
    private RadioRules() {
    }

    public static boolean validStream(String url) {
        // Null input and input over 4096 characters fail before parsing, and any parse exception
        // also gives false, so callers never see an exception.
        if (url == null || url.length() > 4096) return false;
        try {
            URI uri = new URI(url.trim());
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && !uri.getHost().isEmpty()
                    && uri.getUserInfo() == null;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static String key(String url) {
        return url.trim().replaceAll("/+$", "");
    }

    public static String timerText(long millis) {
        if (millis <= 0) return "Aus";
        // Rounds up to whole seconds, so 1 ms shows "0:01" and 61000 ms shows "1:01"; the timer
        // never reads "0:00", since non-positive values give "Aus".
        long seconds = (millis + 999) / 1000;
        return String.format(Locale.GERMANY, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static int nextIndex(int count, int current, int delta) {
        if (count == 0) return -1;
        // Wraps in both directions: with count 5, current 0 and delta -1 gives 4, and current 4
        // with delta 1 gives 0; an empty list gives -1.
        return Math.floorMod(current + delta, count);
    }
}
