/*
 * Runs MainActivity's jobs under Robolectric. setUp starts RadioService through Host, saves two
 * own stations that point at the StandInStation `radio`, and then launches the screen. Each test
 * therefore starts with the five catalog stations plus these two, seven rows, and absolut bella in
 * the panel. Tests act through clicks, list taps and menu results, and they wait with Host.until,
 * which moves the main looper on in step with real time, because playback and recording run on the
 * player's own threads. tearDown closes the station and destroys the service.
 */
package de.dorvavan.zechenradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The screen's jobs from the app's start, against the stand-in radio station.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Kept so that tearDown, and the test that restarts the service, can destroy it.
     */
    private ServiceController<RadioService> service;
    private StandInStation radio;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        service = Host.start();
        radio = new StandInStation("Steiger - Glück auf");
        // The stations are saved before launch, so the activity's own StationStore reads them on
        // start.
        StationStore store = new StationStore(RuntimeEnvironment.getApplication());
        store.save(new Station("custom-1", "Zechenfunk", "Eigene Sender", "", radio.url(), "", "", false));
        // A second path on the same station; the redirect test plays it.
        store.save(new Station("custom-2", "Zechenfunk Zwei", "Eigene Sender", "", radio.url().replace("stream.mp3", "weiter"), "", "", false));
        activity = Host.launch();
    }

    @After
    public void tearDown() throws Exception {
        radio.close();
        service.destroy();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Names in the adapter's current order, after search and view filters.
     */
    private List<String> shown() {
        List<String> names = new ArrayList<>();
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) names.add(((Station) list.getItemAtPosition(i)).name);
        return names;
    }

    private void tap(String name) {
        // indexOf gives -1 when the name is filtered out, so callers must tap only shown stations.
        int position = shown().indexOf(name);
        ((ListView) activity.findViewById(R.id.list)).performItemClick(null, position, position);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void playing() throws InterruptedException {
        // Waits for both the song text from the stream and the Pause label, which only show() sets
        // once the player reports it is playing.
        Host.until(() -> text(R.id.live).equals("Steiger - Glück auf") && text(R.id.play).equals("Pause"));
    }

    /**
     * Taps record until it starts: RadioService records only once the player has left buffering.
     */
    private void record() throws InterruptedException {
        Host.until(() -> {
            // Clicks only while not recording, so a second tap never stops a recording that the
            // previous tap started.
            if (!RadioService.live.isRecording()) click(R.id.record);
            return RadioService.live.isRecording();
        });
    }

    private File recording() {
        File[] files = new File(activity.getFilesDir(), "recordings").listFiles();
        // Exactly one file is expected, because each test starts with empty app files.
        assertEquals(1, files.length);
        return files[0];
    }

    @Test
    public void startShowsDateStationsAndLastStation() {
        assertEquals(RadioText.date(ZonedDateTime.now()), text(R.id.date));
        // Five catalog stations plus the two from setUp. absolut bella is the catalog's last
        // station and a favourite, hence the star.
        assertEquals(7, shown().size());
        assertEquals("absolut bella", text(R.id.now));
        ListView list = activity.findViewById(R.id.list);
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.details);
        assertTrue(row.getText().toString().startsWith("★ absolut bella\nSchlager"));
    }

    @Test
    public void searchFiltersTheList() {
        ((EditText) activity.findViewById(R.id.search)).setText("INFORMATION");
        // The search ignores case, as the capitalised query shows.
        assertEquals(List.of("Deutschlandfunk", "Deutschlandfunk Kultur"), shown());
        ((EditText) activity.findViewById(R.id.search)).setText("");
        assertEquals(7, shown().size());
    }

    @Test
    public void tappingAStationPlaysItShowsTheSongAndPlayPauses() throws Exception {
        tap("Zechenfunk");
        assertEquals("Zechenfunk", text(R.id.now));
        playing();
        // More than zero rendered buffers shows that audio really went through Host's silent MP3
        // decoder.
        assertTrue(RadioService.live.renderedBuffers() > 0);
        StationStore store = new StationStore(activity);
        assertEquals("Zechenfunk", store.last().name);
        assertEquals("Zechenfunk", store.recent().get(0).name);
        // Each play tap toggles, and the label follows on the next tick.
        click(R.id.play);
        Host.until(() -> text(R.id.play).equals("Play"));
        click(R.id.play);
        Host.until(() -> text(R.id.play).equals("Pause"));
        // The media notification opens this screen
        RadioService.live.getSessions().get(0).getSessionActivity().send();
        // The session activity sent here opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedStreamShowsRetriesThenUnreachable() throws Exception {
        // With the station closed, connections fail, so the service's retry text and then its
        // unreachable text appear.
        radio.close();
        tap("Zechenfunk");
        Host.until(() -> text(R.id.live).equals("Verbindung wird erneut aufgebaut (1/3) …"));
        Host.until(() -> text(R.id.live).startsWith("Sender momentan nicht erreichbar"));
        // Nothing stale stays once the service is gone
        service.destroy();
        // One second lets the tick run show() against a null service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("", text(R.id.live));
        // A fresh service gives tearDown one to destroy.
        service = Host.start();
    }

    @Test
    public void previousAndNextFollowTheListAsShown() {
        ((EditText) activity.findViewById(R.id.search)).setText("zechenfunk");
        // From absolut bella, which the search hides
        click(R.id.previous);
        // absolut bella is hidden by the search, so previous wraps to the last of the two shown
        // rows.
        assertEquals("Zechenfunk Zwei", text(R.id.now));
        // From the last row, next wraps to the first.
        click(R.id.next);
        assertEquals("Zechenfunk", text(R.id.now));
        click(R.id.previous);
        assertEquals("Zechenfunk Zwei", text(R.id.now));
    }

    @Test
    public void favoriteMarksTheStationAndTheFavoritesViewFollows() {
        tap("Zechenfunk");
        click(R.id.favorite);
        assertEquals("★ Favorit", text(R.id.favorite));
        click(R.id.favorites);
        // The new favourite comes after the catalog's two favourites.
        assertEquals(List.of("absolut bella", "WDR 2 Ruhrgebiet", "Zechenfunk"), shown());
        click(R.id.favorite);
        // Unmarking while in the favourites view removes the row at once, because the favourite
        // button refreshes the list.
        assertEquals(List.of("absolut bella", "WDR 2 Ruhrgebiet"), shown());
    }

    @Test
    public void recentViewShowsPlayedStationsNewestFirst() {
        tap("Zechenfunk");
        tap("Zechenfunk Zwei");
        tap("Zechenfunk");
        click(R.id.recent);
        // Playing Zechenfunk again moves it to the front without a duplicate entry.
        assertEquals(List.of("Zechenfunk", "Zechenfunk Zwei"), shown());
    }

    @Test
    public void ownStationIsAddedOnlyWhenValidAndSurvivesARestart() throws Exception {
        ((EditText) activity.findViewById(R.id.name)).setText("Revierwelle");
        ((EditText) activity.findViewById(R.id.url)).setText("ftp://revier.example/stream");
        click(R.id.add);
        // An ftp address is refused, and the list keeps its seven rows.
        assertEquals("Name oder Streamadresse ungültig", ShadowToast.getTextOfLatestToast());
        assertEquals(7, shown().size());
        ((EditText) activity.findViewById(R.id.url)).setText(radio.url() + "?revier");
        click(R.id.add);
        // A fresh launch shows that the added station was stored, not only listed.
        activity = Host.launch();
        tap("Revierwelle");
        assertEquals("Eigene Sender", new StationStore(activity).last().category);
        // The query string still reaches the same stream, so the song text appears.
        Host.until(() -> text(R.id.live).equals("Steiger - Glück auf"));
    }

    @Test
    public void longPressRemovesOwnStationsOnly() {
        ListView list = activity.findViewById(R.id.list);
        for (String name : List.of("Zechenfunk", "absolut bella")) {
            int position = shown().indexOf(name);
            // Calls the long-press listener directly for an own station and for a catalog station.
            list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        }
        assertFalse(shown().contains("Zechenfunk"));
        // The catalog station survives its long press.
        assertTrue(shown().contains("absolut bella"));
    }

    private void pick(int menu, String action, File file) {
        // Clicks the menu item, checks which picker the screen asked for, and answers with a file
        // URI. onActivityResult then writes to or reads that temporary file.
        ShadowActivity screen = shadowOf(activity);
        screen.clickMenuItem(menu);
        Intent request = screen.peekNextStartedActivityForResult().intent;
        assertEquals(action, request.getAction());
        screen.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    @Test
    public void exportThenImportIntoFreshAppDataGivesTheSameStations() throws Exception {
        File file = File.createTempFile("sender", ".json");
        pick(R.string.export_stations, Intent.ACTION_CREATE_DOCUMENT, file);
        assertEquals("Sender exportiert", ShadowToast.getTextOfLatestToast());
        List<String> before = shown();
        // Clearing the "radio" preferences drops the two own stations from setUp, so the import
        // must add exactly those two.
        activity.getSharedPreferences("radio", 0).edit().clear().commit();
        activity = Host.launch();
        pick(R.string.import_stations, Intent.ACTION_OPEN_DOCUMENT, file);
        assertEquals("2 Sender importiert", ShadowToast.getTextOfLatestToast());
        // After the import the rows match the exported list in order.
        assertEquals(before, shown());
    }

    @Test
    public void badImportFileShowsItsMessageAndAddsNothing() throws Exception {
        File file = File.createTempFile("sender", ".json");
        // The second entry has no Url, so the import fails with the second line's error, and the
        // valid first entry is not added either.
        Files.write(file.toPath(), "[{\"Name\": \"Revierwelle\", \"Url\": \"https://revier.example/\"}, {\"Name\": \"Leer\"}]"
                .getBytes(StandardCharsets.UTF_8));
        pick(R.string.import_stations, Intent.ACTION_OPEN_DOCUMENT, file);
        assertEquals("Ungültiger Sender in Zeile 2", ShadowToast.getTextOfLatestToast());
        // Seven rows are left: the store is unchanged.
        assertEquals(7, shown().size());
    }

    @Test
    public void sleepTimerShowsItsTimeAndStopsPlayback() throws Exception {
        tap("Zechenfunk");
        playing();
        click(R.id.sleep);
        // 15 minutes are shown in minutes:seconds.
        assertEquals("Schlaf: 15:00", text(R.id.sleep));
        // Moving the looper on 15 minutes and one second lets the timer fire and turns it off
        // again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15).plusSeconds(1));
        assertEquals("Schlaf: Aus", text(R.id.sleep));
        // Play shows because the timer stopped the player.
        assertEquals("Play", text(R.id.play));
        // Play prepares the stopped station anew
        click(R.id.play);
        playing();
    }

    @Test
    public void recordingLeavesAnMp3AndShowsItsStatus() throws Exception {
        tap("Zechenfunk");
        playing();
        record();
        assertEquals("Stopp", text(R.id.record));
        // The pattern requires a non-zero count, so bytes have really been written.
        Host.until(() -> text(R.id.recording).matches("Aufnahme läuft · [1-9]\\d* kB"));
        click(R.id.record);
        // The saved file's name starts with the station name and an underscore.
        Host.until(() -> text(R.id.recording).startsWith("Gespeichert: Zechenfunk_"));
        assertTrue(recording().getName().endsWith(".mp3") && recording().length() > 0);
    }

    @Test
    public void recordingFollowsRedirectsAndNamesTheFileByContentType() throws Exception {
        // The content type decides the file ending: audio/aacp gives .aac.
        radio.contentType = "audio/aacp";
        tap("Zechenfunk Zwei");
        playing();
        record();
        Host.until(() -> RadioService.live.recordedBytes > 0);
        click(R.id.record);
        Host.until(() -> text(R.id.recording).startsWith("Gespeichert: Zechenfunk Zwei_"));
        assertTrue(recording().getName().endsWith(".aac"));
        radio.contentType = "text/html";
        // A text/html stream cannot be recorded, and the status says so.
        record();
        Host.until(() -> text(R.id.recording).startsWith("Aufnahme beendet: Nur direkte MP3-, AAC- oder Ogg-Streams aufnehmbar"));
    }

    @Test
    public void closingWhileRecordingSavesTheFileAndFinishes() throws Exception {
        tap("Zechenfunk");
        playing();
        record();
        Host.until(() -> RadioService.live.recordedBytes > 0);
        // Close must save the running recording before the activity finishes.
        shadowOf(activity).clickMenuItem(R.string.close);
        Host.until(activity::isFinishing);
        assertTrue(recording().getName().endsWith(".mp3"));
        // The service outlives the closed screen, and its status keeps the saved message.
        assertTrue(RadioService.live.recordingStatus.startsWith("Gespeichert: "));
    }
}
