/*
 * Keeps the station list and the set of favorite ids in memory. They are built from the bundled
 * JSON catalog, then from stations and favorites saved in SharedPreferences. The constructor loads
 * these in that order because the later steps check ids with find against stations already loaded.
 * The changing methods update the in-memory collections and write them back through persist, while
 * play history and the last station use separate preference keys. Stations count as the same when
 * their ids match or when RadioRules.key gives the same value for their stream URLs.
 */
package de.dorvavan.zechenradio;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StationStore {
    public final List<Station> stations = new ArrayList<>();
    public final LinkedHashSet<String> favorites = new LinkedHashSet<>();
    private final SharedPreferences prefs;

    public StationStore(Context context) {
        prefs = context.getSharedPreferences("radio", Context.MODE_PRIVATE);
        // The catalog is read with a 2 MiB limit (2 * 1024 * 1024 bytes) passed to Io.read. Any
        // read or parse failure becomes an IllegalStateException, so a store never exists without
        // its catalog.
        try (InputStream in = context.getAssets().open("stations.json")) {
            // Strip a byte order mark so the JSON parser accepts the file
            String text = new String(Io.read(in, 2 * 1024 * 1024), StandardCharsets.UTF_8).replace("\uFEFF", "");
            JSONArray source = new JSONArray(text);
            for (int i = 0; i < source.length(); i++) {
                Station station = Station.from(source.getJSONObject(i));
                stations.add(station);
                if (station.favorite) favorites.add(station.id);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Senderkatalog konnte nicht gelesen werden", e);
        }
        try {
            JSONArray custom = new JSONArray(prefs.getString("custom", "[]"));
            for (int i = 0; i < custom.length(); i++) {
                Station station = Station.from(custom.getJSONObject(i));
                // A stored station whose id is already loaded, or whose URL fails validStream, is
                // skipped. Malformed stored JSON ends the loop but keeps the stations added so
                // far.
                if (find(station.id) == null && RadioRules.validStream(station.url)) stations.add(station);
            }
        } catch (JSONException ignored) {
        }
        // Stored favorites replace the catalog defaults once they exist
        if (prefs.contains("favorites")) {
            favorites.clear();
            try {
                JSONArray stored = new JSONArray(prefs.getString("favorites", "[]"));
                for (int i = 0; i < stored.length(); i++) {
                    // Ids whose station is no longer loaded are dropped, so favorites only name
                    // stations in the list.
                    if (find(stored.getString(i)) != null) favorites.add(stored.getString(i));
                }
            } catch (JSONException ignored) {
            }
        }
    }

    /**
     * Linear scan that returns the first id match, or null when there is none.
     */
    public Station find(String id) {
        for (Station station : stations) if (station.id.equals(id)) return station;
        return null;
    }

    public boolean isFavorite(Station station) {
        for (Station candidate : stations) {
            // The first station matching by id or by URL key decides the answer. For example, an
            // unsaved directory result with the same stream as a catalog station reports that
            // catalog station's favorite state.
            if (candidate.id.equals(station.id) || RadioRules.key(candidate.url).equals(RadioRules.key(station.url))) {
                return favorites.contains(candidate.id);
            }
        }
        return false;
    }

    public void remove(Station station) {
        // Only ids with the custom- or rb- prefix can be removed. Catalog stations are left
        // untouched because they are reloaded from the assets on every start anyway.
        if (!station.id.startsWith("custom-") && !station.id.startsWith("rb-")) return;
        stations.removeIf(current -> current.id.equals(station.id));
        favorites.remove(station.id);
        persist();
    }

    public Station save(Station requested) {
        for (Station existing : stations) {
            // An existing match is returned as it is, without validation or a write. Only a
            // genuinely new station is checked, appended and persisted, and an invalid one throws
            // IllegalArgumentException.
            if (existing.id.equals(requested.id) || RadioRules.key(existing.url).equals(RadioRules.key(requested.url))) return existing;
        }
        if (!RadioRules.validStream(requested.url) || requested.name.trim().isEmpty()) throw new IllegalArgumentException("Name oder Streamadresse ungültig");
        stations.add(requested);
        persist();
        return requested;
    }

    public Station toggle(Station requested) {
        Station station = save(requested);
        // remove returns false when the id was absent, so this line flips membership in either
        // direction.
        if (!favorites.remove(station.id)) favorites.add(station.id);
        persist();
        return station;
    }

    public void persist() {
        JSONArray custom = new JSONArray();
        // Only user-added and directory stations are stored; catalog stations come from the assets
        for (Station station : stations) {
            if (station.id.startsWith("custom-") || station.id.startsWith("rb-")) custom.put(station.json());
        }
        // apply writes asynchronously. Favorites keep their insertion order through the
        // LinkedHashSet.
        prefs.edit().putString("favorites", new JSONArray(favorites).toString()).putString("custom", custom.toString()).apply();
    }

    public List<Station> recent() {
        List<Station> result = new ArrayList<>();
        try {
            JSONArray source = new JSONArray(prefs.getString("recent", "[]"));
            for (int i = 0; i < source.length(); i++) {
                // Ids that find cannot resolve are dropped. Malformed JSON yields whatever was
                // collected before the error.
                Station station = find(source.getString(i));
                if (station != null) result.add(station);
            }
        } catch (JSONException ignored) {
        }
        return result;
    }

    public void played(Station requested) {
        Station station = save(requested);
        List<String> ids = new ArrayList<>();
        ids.add(station.id);
        for (Station current : recent()) {
            // The played station goes first and its older entry is skipped. The list stops at 30
            // ids, because ids starts with one entry and grows only while its size is below 30.
            if (!current.id.equals(station.id) && ids.size() < 30) ids.add(current.id);
        }
        prefs.edit().putString("recent", new JSONArray(ids).toString()).putString("last", station.id).apply();
    }

    public Station last() {
        // "absolut-bella" is the default when nothing has been played. The result is null if no
        // station has that id.
        return find(prefs.getString("last", "absolut-bella"));
    }

    public String exportJson() {
        JSONArray output = new JSONArray();
        for (Station station : stations) {
            JSONObject json = station.json();
            try {
                // Each exported object gets "Favorite" set to the station's current membership in
                // favorites.
                json.put("Favorite", favorites.contains(station.id));
            } catch (JSONException ignored) {
            }
            output.put(json);
        }
        return output.toString();
    }

    public int importJson(String text) throws JSONException {
        JSONArray source = new JSONArray(text);
        // Everything is validated before any state changes. More than 5000 entries, a blank name
        // or an invalid stream rejects the whole import, and the message gives the 1-based
        // position.
        if (source.length() > 5000) throw new JSONException("Maximal 5000 Sender pro Import");
        List<Station> parsed = new ArrayList<>();
        for (int i = 0; i < source.length(); i++) {
            Station station = Station.from(source.getJSONObject(i));
            if (station.name.trim().isEmpty() || !RadioRules.validStream(station.url)) {
                throw new JSONException("Ungültiger Sender in Zeile " + (i + 1));
            }
            parsed.add(station);
        }
        int added = 0;
        for (Station station : parsed) {
            Station existing = null;
            for (Station current : stations) {
                // Duplicates are found by URL key alone, so ids in the file are ignored. For three
                // entries where one matches a catalog stream, two custom- stations are created and
                // 2 is returned, yet a favorite flag on the matched entry is still applied to the
                // catalog id.
                if (RadioRules.key(current.url).equals(RadioRules.key(station.url))) {
                    existing = current;
                    break;
                }
            }
            if (existing == null) {
                Station created = new Station("custom-" + UUID.randomUUID(), station.name, station.category, station.description,
                        station.url, station.color, station.website, station.favorite);
                stations.add(created);
                existing = created;
                added++;
            }
            if (station.favorite) favorites.add(existing.id);
        }
        persist();
        return added;
    }
}
