/*
 * Text helpers for the UI and the player: a German date line with ISO week number, a cleaner for
 * metadata strings, and a splitter that turns "Artist - Title" into title and artist.
 */
package de.dorvavan.zechenradio;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.WeekFields;
import java.util.Locale;

public final class RadioText {
    private RadioText() {
    }

    public static String date(ZonedDateTime now) {
        return now.format(DateTimeFormatter.ofPattern("EEEE, d. MMMM yyyy", Locale.GERMANY))
                + " · KW " + now.get(WeekFields.ISO.weekOfWeekBasedYear());
    }

    public static String clean(CharSequence text) {
        if (text == null) return "";
        // Control characters other than newline and tab are removed, the rest is trimmed and
        // capped at 2048 characters; null gives "".
        String clean = text.toString().replaceAll("[\\p{Cntrl}&&[^\\n\\t]]", "").trim();
        return clean.substring(0, Math.min(2048, clean.length()));
    }

    public static String[] song(String text) {
        String clean = clean(text);
        // Text that looks like a URL gives empty title and artist, so the caller falls back to the
        // station name.
        if (clean.matches("(?i)^(https?://|www\\.).*")) return new String[]{"", ""};
        String[] separators = {" - ", " – "};
        for (String separator : separators) {
            int index = clean.indexOf(separator);
            // The hyphen separator is tried before the en dash, and a split happens only with text
            // on both sides; "Artist - Song" gives {"Song", "Artist"}, so the title comes first.
            if (index > 0 && index + separator.length() < clean.length()) {
                return new String[]{
                        clean.substring(index + separator.length()).trim(),
                        clean.substring(0, index).trim()
                };
            }
        }
        return new String[]{clean, ""};
    }
}
