/*
 * An immutable station record that is read from and written to JSON with capitalized keys and
 * turned into a media item whose id and URI drive playback in RadioService. It also supplies
 * display helpers: a tint color with a fallback, case-insensitive search and two-letter initials.
 */
package de.dorvavan.zechenradio;

import android.graphics.Color;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;

import java.util.Locale;

import org.json.JSONObject;

public final class Station {
    public final String id, name, category, description, url, color, website;
    public final boolean favorite;

    public Station(String id, String name, String category, String description, String url, String color, String website, boolean favorite) {
        this.id = id; this.name = name; this.category = category; this.description = description;
        this.url = url; this.color = color; this.website = website; this.favorite = favorite;
    }

    public static Station from(JSONObject item) {
        // Missing keys give "", except Category and Color, which have defaults, and Favorite,
        // which defaults to false.
        return new Station(item.optString("Id"), item.optString("Name"), item.optString("Category", "Eigene Sender"),
                item.optString("Description"), item.optString("Url"), item.optString("Color", "#A6B5FF"),
                item.optString("Website"), item.optBoolean("Favorite"));
    }

    public JSONObject json() {
        JSONObject item = new JSONObject();
        try {
            item.put("Id", id).put("Name", name).put("Category", category).put("Description", description)
                    .put("Url", url).put("Color", color).put("Website", website).put("Favorite", favorite);
        } catch (Exception ignored) { }
        return item;
    }

    public int tint() {
        // An invalid or null color falls back to the same color as the default in from.
        try { return Color.parseColor(color); } catch (Exception ignored) { return Color.rgb(166, 181, 255); }
    }

    public boolean matches(String query) {
        // Case-insensitive substring search over name, category and description; an empty query
        // matches every station, and query must not be null.
        return (name + " " + category + " " + description).toLowerCase(Locale.ROOT)
                .contains(query.toLowerCase(Locale.ROOT));
    }

    public String initials() {
        // "radio", "antenne" and "live" are removed anywhere in the name regardless of case, so
        // "Radio Nord" gives "NO"; if nothing is left, the full name is used.
        String words = name.replaceAll("(?i)radio|antenne|live", "").trim();
        if (words.isEmpty()) words = name;
        return words.substring(0, Math.min(2, words.length())).toUpperCase(Locale.ROOT);
    }

    public MediaItem mediaItem() {
        // The station name is stored as the album title too, because RadioService compares song
        // titles against it and falls back to it when a song has no title.
        return new MediaItem.Builder()
                .setMediaId(id)
                .setUri(url)
                .setMediaMetadata(new MediaMetadata.Builder()
                        .setTitle(name)
                        .setAlbumTitle(name)
                        .setIsPlayable(true)
                        .setMediaType(MediaMetadata.MEDIA_TYPE_RADIO_STATION)
                        .build())
                .build();
    }
}
