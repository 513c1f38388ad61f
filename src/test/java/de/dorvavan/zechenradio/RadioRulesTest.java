package de.dorvavan.zechenradio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.ZoneId;
import java.time.ZonedDateTime;

import org.junit.Test;

/**
 * The pure rules of RadioRules and RadioText.
 */
public class RadioRulesTest {
    @Test
    public void validStreamTakesOnlyHttpWithHostAndNoUserInfo() {
        assertTrue(RadioRules.validStream(" https://radio.example/live.mp3 "));
        assertTrue(RadioRules.validStream("HTTP://radio.example:8000/"));
        for (String url : new String[]{null, "ftp://radio.example/", "http://user:pw@radio.example/", "http:///live",
                "kein link", "http://radio.example/" + "x".repeat(4096)}) {
            assertFalse(url, RadioRules.validStream(url));
        }
    }

    @Test
    public void keyDropsSpaceAndTrailingSlashes() {
        assertEquals("http://radio.example/live", RadioRules.key(" http://radio.example/live// "));
    }

    @Test
    public void timerTextIsOffUntilPositiveAndRoundsUp() {
        assertEquals("Aus", RadioRules.timerText(0));
        assertEquals("Aus", RadioRules.timerText(-5));
        assertEquals("0:01", RadioRules.timerText(1));
        assertEquals("1:01", RadioRules.timerText(61_000));
    }

    @Test
    public void nextIndexWrapsBothWaysAndIsMinusOneWhenEmpty() {
        assertEquals(4, RadioRules.nextIndex(5, 0, -1));
        assertEquals(0, RadioRules.nextIndex(5, 4, 1));
        assertEquals(-1, RadioRules.nextIndex(0, 0, 1));
    }

    @Test
    public void cleanDropsControlCharactersAndCapsLength() {
        assertEquals("a\tb\nc", RadioText.clean(" a\u0000\tb\nc\u0007 "));
        assertEquals("", RadioText.clean(null));
        assertEquals(2048, RadioText.clean("x".repeat(3000)).length());
    }

    @Test
    public void songSplitsArtistAndTitle() {
        assertArrayEquals(new String[]{"Glück auf", "Steiger"}, RadioText.song("Steiger - Glück auf"));
        assertArrayEquals(new String[]{"Glück auf", "Steiger"}, RadioText.song("Steiger – Glück auf"));
        assertArrayEquals(new String[]{"- Glück auf", ""}, RadioText.song("- Glück auf"));
        assertArrayEquals(new String[]{"", ""}, RadioText.song("www.radio.example - Werbung"));
    }

    @Test
    public void dateIsGermanWithIsoWeek() {
        assertEquals("Freitag, 1. Januar 2027 · KW 53",
                RadioText.date(ZonedDateTime.of(2027, 1, 1, 12, 0, 0, 0, ZoneId.of("Europe/Berlin"))));
    }
}
