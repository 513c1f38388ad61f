/*
 * Checks Station's JSON round trip, default colour, matching and initials; StationStore's catalog,
 * persistence, save rules and all-or-nothing import; and Io.read's size cap. Each test uses
 * StationStore over the Robolectric application context, and several build a second store on the
 * same context to show that what was written survives a reload.
 */
package de.dorvavan.zechenradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules of Station, StationStore and Io that the screen's jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StationStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * An own station built as MainActivity.add builds one, but with the predictable id
     * custom-<name>.
     */
    private static Station custom(String name, String url) {
        return new Station("custom-" + name, name, "Eigene Sender", "", url, "", "", false);
    }

    @Test
    public void stationJsonRoundTripsAndFallsBackToDefaults() throws Exception {
        // The colour string #FF0000 must come back as Color.RED.
        Station station = new Station("rb-1", "Radio Bochum", "Ruhrgebiet", "Lokal", "https://bochum.example/", "#FF0000", "w", true);
        Station back = Station.from(station.json());
        assertEquals(station.json().toString(), back.json().toString());
        assertEquals(Color.RED, back.tint());
        // An empty JSON object falls back to Eigene Sender, no name, no favourite and the default
        // tint rgb(166, 181, 255). An empty colour string gives the same tint.
        Station empty = Station.from(new JSONObject());
        assertEquals("Eigene Sender", empty.category);
        assertEquals(Color.rgb(166, 181, 255), empty.tint());
        assertEquals(empty.tint(), custom("Leer", "").tint());
        assertTrue(!empty.favorite && empty.name.isEmpty());
    }

    @Test
    public void stationMatchesAndInitials() {
        Station station = new Station("x", "Radio Bochum", "Ruhrgebiet", "Lokal", "", "", "", false);
        // A match on "RUHR" against the category Ruhrgebiet shows that matching ignores case and
        // reaches beyond the name, and an empty query always matches.
        assertTrue(station.matches("RUHR") && station.matches("") && !station.matches("Schlager"));
        assertEquals("BO", station.initials());
        assertEquals("RA", custom("Radio", "").initials());
    }

    @Test
    public void catalogLoadsAndStoredStationsAndFavoritesComeBack() {
        StationStore store = new StationStore(context);
        // The catalog has five stations, with two favourites and absolut bella as the last played.
        assertEquals(5, store.stations.size());
        assertEquals(List.of("absolut-bella", "wdr2-ruhrgebiet"), List.copyOf(store.favorites));
        assertEquals("absolut bella", store.last().name);
        // Toggling an unknown own station stores it and marks it as a favourite.
        Station own = store.toggle(custom("Zeche", "https://zeche.example/live"));
        store.toggle(store.find("absolut-bella"));
        store.played(own);
        StationStore again = new StationStore(context);
        assertEquals(6, again.stations.size());
        // The unmarked catalog favourite drops out, and the new favourite is appended after the
        // remaining one.
        assertEquals(List.of("wdr2-ruhrgebiet", "custom-Zeche"), List.copyOf(again.favorites));
        assertEquals("Zeche", again.last().name);
        again.remove(again.find("custom-Zeche"));
        // Once the last-played own station is removed, no last station remains.
        assertNull(new StationStore(context).last());
    }

    @Test
    public void saveRefusesBadInputAndReturnsAnExistingMatchUnchanged() {
        StationStore store = new StationStore(context);
        assertEquals("Name oder Streamadresse ungültig",
                assertThrows(IllegalArgumentException.class, () -> store.save(custom(" ", "https://zeche.example/"))).getMessage());
        assertThrows(IllegalArgumentException.class, () -> store.save(custom("Zeche", "zeche.example")));
        Station existing = store.find("dlf");
        // The same stream with a trailing slash has the same key, so save returns the stored
        // station and adds nothing.
        assertSame(existing, store.save(custom("Anders", existing.url + "/")));
        assertEquals(5, store.stations.size());
    }

    @Test
    public void importMatchesByStreamKeyAndLeavesStoreUnchangedOnABadEntry() throws Exception {
        StationStore store = new StationStore(context);
        String dlf = store.find("dlf").url;
        // The first entry matches dlf by stream key and only sets its favourite. The second reuses
        // the id dlf with a new URL, so it is added under a fresh custom- id; the count is 1.
        assertEquals(1, store.importJson("[{\"Name\": \"DLF\", \"Url\": \"" + dlf + "/\", \"Favorite\": true},"
                + " {\"Id\": \"dlf\", \"Name\": \"Zeche\", \"Url\": \"https://zeche.example/\"}]"));
        assertEquals(6, store.stations.size());
        assertTrue(store.favorites.contains("dlf") && store.stations.get(5).id.startsWith("custom-"));
        // The empty second entry fails the whole import, so the valid first entry is not kept.
        assertThrows(org.json.JSONException.class, () -> store.importJson("[{\"Name\": \"Neu\", \"Url\": \"https://neu.example/\"}, {}]"));
        assertEquals(6, store.stations.size());
    }

    @Test
    public void ioReadFailsPastItsCap() throws Exception {
        // Exactly the limit is accepted, and one byte more fails.
        assertEquals(4, Io.read(new ByteArrayInputStream(new byte[4]), 4).length);
        assertThrows(IOException.class, () -> Io.read(new ByteArrayInputStream(new byte[5]), 4));
    }
}
