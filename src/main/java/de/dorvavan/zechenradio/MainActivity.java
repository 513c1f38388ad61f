/*
 * Builds the station list from StationStore, filtered by the search box and the chosen view, and
 * plays stations through a MediaController that connects to RadioService's session in onStart and
 * is released in onStop. A one-second tick copies RadioService.live's fields into the panel: the
 * song or error text, the sleep timer and the recording state. The panel follows the service by
 * this polling, not by listeners. Row taps, previous/next, play, favourite, sleep and record go
 * through play(), the store or the service, and each one then calls refresh() or show(). The
 * options menu exports and imports the stations as JSON through the system document picker, and
 * onActivityResult handles the result.
 */
package de.dorvavan.zechenradio;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The app's start and main screen: the stations with search and views, and a now-playing panel
 * that plays through RadioService's session and shows its live state.
 */
public final class MainActivity extends Activity {
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell an export
     * result from an import result.
     */
    private static final int EXPORT = 1, IMPORT = 2;
    /**
     * The choices that sleep() cycles through, in minutes. Index 0 means off, and sleepChoice
     * starts there.
     */
    private static final int[] SLEEP_MINUTES = {0, 15, 30, 60};
    /**
     * Posting to the main looper keeps show() on the UI thread. The tick starts in onStart and is
     * removed in onStop, so it runs only while the screen is visible.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            show();
            // The runnable reposts itself, which gives one show() per second until onStop removes
            // it.
            handler.postDelayed(this, 1_000);
        }
    };
    private StationStore store;
    private ArrayAdapter<Station> adapter;
    /**
     * Kept so that onStop can release the connection even when it has not finished connecting.
     */
    private ListenableFuture<MediaController> future;
    /**
     * Null until the session connects and again after onStop. Every use checks for null first.
     */
    private MediaController controller;
    /**
     * The station in the panel. It starts as store.last(), which can be null when no station has
     * been played.
     */
    private Station now;
    /**
     * Held only by this activity and never read back from the service, so a new activity starts
     * its cycle at off.
     */
    private int sleepChoice;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_main);
        store = new StationStore(this);
        now = store.last();
        ((TextView) findViewById(R.id.date)).setText(RadioText.date(ZonedDateTime.now()));
        // Resource 0 is enough because getView inflates R.layout.station itself and reuses a
        // recycled row when it gets one.
        adapter = new ArrayAdapter<Station>(this, 0) {
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) view = getLayoutInflater().inflate(R.layout.station, parent, false);
                Station station = getItem(position);
                // Each row gets its own oval, filled with the station's tint, behind its initials.
                GradientDrawable shape = new GradientDrawable();
                shape.setShape(GradientDrawable.OVAL);
                shape.setColor(station.tint());
                TextView initials = view.findViewById(R.id.initials);
                initials.setBackground(shape);
                // The details text that follows is a "★ " prefix for favourites, then the name,
                // and on the next line category · description, for example "★ absolut
                // bella\nSchlager · …".
                initials.setText(station.initials());
                ((TextView) view.findViewById(R.id.details)).setText((store.isFavorite(station) ? "★ " : "")
                        + station.name + "\n" + station.category + " · " + station.description);
                return view;
            }
        };
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> play(adapter.getItem(position)));
        // The store removes only own and directory stations; catalog stations stay.
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            // The list is refilled even when the store kept the station, so the rows always show
            // the store's current state.
            store.remove(adapter.getItem(position));
            refresh();
            return true;
        });
        ((EditText) findViewById(R.id.search)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable text) {
                // Every edit refilters at once; an empty query matches every station.
                refresh();
            }
        });
        ((RadioGroup) findViewById(R.id.views)).setOnCheckedChangeListener((group, checked) -> refresh());
        findViewById(R.id.previous).setOnClickListener(view -> step(-1));
        findViewById(R.id.next).setOnClickListener(view -> step(1));
        findViewById(R.id.play).setOnClickListener(view -> playPause());
        findViewById(R.id.favorite).setOnClickListener(view -> {
            if (now == null) return;
            // toggle returns the station object to keep, so now is replaced. refresh() updates the
            // stars and the favourites view, and show() updates the button label.
            now = store.toggle(now);
            refresh();
            show();
        });
        findViewById(R.id.sleep).setOnClickListener(view -> sleep());
        findViewById(R.id.record).setOnClickListener(view -> record());
        findViewById(R.id.add).setOnClickListener(view -> add());
        // Fills the list before the first tick, while the controller is still connecting.
        refresh();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Connects asynchronously to RadioService's session; show() hides play state until the
        // connection completes.
        ListenableFuture<MediaController> pending = new MediaController.Builder(this,
                new SessionToken(this, new ComponentName(this, RadioService.class))).buildAsync();
        // The listener reads the local variable pending rather than the field, so each listener
        // stays with its own future even after a later onStart replaces the field.
        future = pending;
        pending.addListener(() -> {
            try {
                // get() throws when the future was released or cancelled first, for example by an
                // onStop before the connection completed.
                controller = pending.get();
                show();
            } catch (Exception ignored) {
                // Released before it connected
            }
        }, MoreExecutors.directExecutor());
        // Paints the panel at once and schedules the following ticks.
        tick.run();
    }

    @Override
    protected void onStop() {
        handler.removeCallbacks(tick);
        // releaseFuture handles both a connected and a still-pending future, and releases the
        // controller in either case.
        MediaController.releaseFuture(future);
        // Without this, show() and playing() would keep querying a released controller.
        controller = null;
        super.onStop();
    }

    /**
     * Fills the list from the chosen view (all, favourites in their order, recently played),
     * filtered by the search text.
     */
    private void refresh() {
        // Any checked id other than favourites or recent, including -1 for no check, falls through
        // to all stations.
        int view = ((RadioGroup) findViewById(R.id.views)).getCheckedRadioButtonId();
        List<Station> source = new ArrayList<>();
        // Favourites are looked up by id in the order the store keeps them, so the view follows
        // the order in which they were marked.
        if (view == R.id.favorites) for (String id : store.favorites) source.add(store.find(id));
        else source.addAll(view == R.id.recent ? store.recent() : store.stations);
        String query = ((EditText) findViewById(R.id.search)).getText().toString();
        // The list is rebuilt from scratch, so a station that no longer matches disappears.
        adapter.clear();
        for (Station station : source) if (station.matches(query)) adapter.add(station);
    }

    /**
     * Shows the panel's station and RadioService's live state; without a service nothing stale
     * stays.
     */
    private void show() {
        // Read once so that every line below sees the same service. The value is null when no
        // service runs, and then every field is blanked.
        RadioService service = RadioService.live;
        ((TextView) findViewById(R.id.now)).setText(now == null ? getString(R.string.nothing) : now.name);
        ((TextView) findViewById(R.id.live)).setText(service == null ? "" : service.error.isEmpty() ? service.liveText : service.error);
        ((Button) findViewById(R.id.play)).setText(playing() && controller.getPlayWhenReady() ? R.string.pause : R.string.play);
        ((Button) findViewById(R.id.favorite)).setText(now != null && store.isFavorite(now) ? R.string.favorite_on : R.string.favorite_off);
        // A timer that is off has sleepAt 0, which gives a negative time and so "Aus".
        ((Button) findViewById(R.id.sleep)).setText(getString(R.string.sleep,
                RadioRules.timerText(service == null ? 0 : service.sleepAt - SystemClock.elapsedRealtime())));
        ((Button) findViewById(R.id.record)).setText(service != null && service.isRecording() ? R.string.stop : R.string.record);
        ((TextView) findViewById(R.id.recording)).setText(service == null || service.recordingStatus.isEmpty() ? ""
                : getString(R.string.recorded, service.recordingStatus, service.recordedBytes / 1024));
    }

    private boolean playing() {
        if (controller == null) return false;
        int state = controller.getPlaybackState();
        // IDLE, which follows an error or a stop, and ENDED count as not playing, so playPause
        // then loads the station again.
        return state == Player.STATE_READY || state == Player.STATE_BUFFERING;
    }

    private void play(Station station) {
        // Recording the play first makes the station the store's last one, so now and the recent
        // view follow it.
        store.played(station);
        now = store.last();
        // With no controller yet, the station still becomes current in the panel, and playback
        // waits for the next tap.
        if (controller != null) {
            // prepare() is needed after setMediaItem, and also to leave IDLE after an error or a
            // stop.
            controller.setMediaItem(now.mediaItem());
            controller.prepare();
            controller.play();
        }
        show();
    }

    /**
     * Pauses or resumes; after an error, a stop or with nothing loaded it plays the panel's
     * station anew.
     */
    private void playPause() {
        if (controller == null || now == null) return;
        // Not playing means the station is loaded from scratch; otherwise playWhenReady is
        // toggled.
        if (!playing()) play(now);
        else if (controller.getPlayWhenReady()) controller.pause();
        else controller.play();
        show();
    }

    /**
     * Moves through the list as shown; from a station outside it, next gives the first and
     * previous the last.
     */
    private void step(int delta) {
        // getPosition gives -1 when the panel's station is filtered out or null.
        int current = adapter.getPosition(now);
        // For previous, 0 replaces -1 so that it wraps to the last row; with two rows,
        // nextIndex(2, 0, -1) gives 1.
        int index = RadioRules.nextIndex(adapter.getCount(), current < 0 && delta < 0 ? 0 : current, delta);
        // nextIndex gives -1 for an empty list, and then nothing changes.
        if (index >= 0) play(adapter.getItem(index));
    }

    private void add() {
        EditText name = findViewById(R.id.name), url = findViewById(R.id.url);
        try {
            // The random id keeps own stations distinct. save throws IllegalArgumentException for
            // a blank name or an unusable URL, before the fields are cleared, so the input stays
            // for correcting.
            store.save(new Station("custom-" + UUID.randomUUID(), name.getText().toString().trim(), "Eigene Sender", "",
                    url.getText().toString().trim(), "", "", false));
            name.setText("");
            url.setText("");
            refresh();
        } catch (IllegalArgumentException e) {
            say(e.getMessage());
        }
    }

    private void say(CharSequence text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Each tap picks the next time: off, 15, 30, 60 minutes.
     */
    private void sleep() {
        RadioService service = RadioService.live;
        if (service == null) return;
        // Wraps from the last choice to 0, giving off → 15 → 30 → 60 → off.
        sleepChoice = RadioRules.nextIndex(SLEEP_MINUTES.length, sleepChoice, 1);
        service.setSleepMinutes(SLEEP_MINUTES[sleepChoice]);
        show();
    }

    private void record() {
        RadioService service = RadioService.live;
        if (service == null) return;
        // One button both starts and stops, depending on the service's current state.
        if (service.isRecording()) service.stopRecording();
        else service.startRecording();
        show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Each string resource id doubles as its menu item id, which onOptionsItemSelected
        // compares against.
        menu.add(0, R.string.export_stations, 0, R.string.export_stations);
        menu.add(0, R.string.import_stations, 0, R.string.import_stations);
        menu.add(0, R.string.close, 0, R.string.close);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.string.export_stations) {
            // The picker suggests zechenradio.json, and the chosen location comes back with
            // request code EXPORT.
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json").putExtra(Intent.EXTRA_TITLE, "zechenradio.json"), EXPORT);
        } else if (id == R.string.import_stations) {
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/json"), IMPORT);
        } else if (id == R.string.close) {
            // Playback stops and a running recording is saved before the screen closes.
            RadioService service = RadioService.live;
            // With no service there is nothing to stop or save, so the screen finishes at once.
            if (service == null) finish();
            else service.closeAfterSaving(this::finish);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled pick, or one without a URI, changes nothing.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        try {
            if (request == EXPORT) {
                try (OutputStream out = getContentResolver().openOutputStream(data.getData())) {
                    out.write(store.exportJson().getBytes(StandardCharsets.UTF_8));
                }
                say(getString(R.string.exported));
            } else if (request == IMPORT) {
                int added;
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    // Io.read fails above 2 MiB instead of cutting the file short. importJson
                    // returns how many stations it added, which the toast then reports.
                    added = store.importJson(new String(Io.read(in, 2 * 1024 * 1024), StandardCharsets.UTF_8));
                }
                // Refills the list so that the imported stations appear.
                refresh();
                say(getString(R.string.imported, added));
            }
        } catch (Exception e) {
            // Such as "Ungültiger Sender in Zeile 2"; the store is left unchanged
            say(e.getMessage());
        }
    }
}
