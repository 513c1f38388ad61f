/*
 * A media session service that owns one ExoPlayer, exposes it through a MediaSession and publishes
 * its state (song text, error, sleep deadline, recording progress) in public fields that other
 * code reads through the static live reference. Player listener callbacks reset per-station state
 * when the station changes, prefer ICY metadata over other metadata, and retry a failed stream up
 * to three times with doubling delays. A generation counter is bumped on station change, pause and
 * close, so a delayed retry can tell that it is stale. Recording runs on a single background
 * thread with its own HTTP connection and writes a ".part" file that is renamed when the recording
 * ends. closeAfterSaving queues its finish behind that thread, so a running recording is finalized
 * before the service stops.
 */
package de.dorvavan.zechenradio;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.extractor.metadata.icy.IcyInfo;
import androidx.media3.session.MediaSession;
import androidx.media3.session.MediaSessionService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RadioService extends MediaSessionService {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no service instance exists.
     */
    public static RadioService live;
    /**
     * Main-thread handler for the sleep timer, retry delays and the close callback, so player
     * calls made from them run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means at most one recording task runs at a time, and tasks submitted later
     * wait for it.
     */
    private final ExecutorService recorder = Executors.newSingleThreadExecutor();
    /**
     * Tells the recorder loop to keep reading; clearing it is how every stop path ends a
     * recording.
     */
    private final AtomicBoolean recording = new AtomicBoolean();
    /**
     * True from submission until the task's finally block, which blocks a second start while a
     * task is still pending or running.
     */
    private final AtomicBoolean recordingTask = new AtomicBoolean();
    private ExoPlayer player;
    private MediaSession session;
    private String currentId = "";
    private int retries;
    /**
     * Retries capture this value and give up if it has changed by the time they fire.
     */
    private long generation;
    /**
     * Once an ICY title arrives for the current station, onMediaMetadataChanged stops writing the
     * live fields.
     */
    private boolean icyReceived;
    /**
     * Set once by closeAfterSaving; it blocks new recordings and repeated close calls.
     */
    private boolean closing;
    /**
     * Volatile because the recorder thread writes it and stopRecording reads it on another thread
     * to break a blocking read.
     */
    private volatile HttpURLConnection recordConnection;
    /**
     * elapsedRealtime value at which the sleep timer fires, or 0 when no timer is set.
     */
    public long sleepAt;
    public volatile long recordedBytes;
    public volatile String recordingStatus = "";
    public String error = "";
    public String liveText = "";
    public String liveTitle = "";
    public String liveArtist = "";
    /**
     * Runs on the main handler when the sleep timer expires: it clears the deadline, stops any
     * recording and halts playback.
     */
    private final Runnable sleep = () -> {
        sleepAt = 0;
        stopRecording();
        player.pause();
        player.stop();
    };

    @Override
    public void onCreate() {
        super.onCreate();
        live = this;
        // Cross-protocol redirects let a stream move between http and https; the timeouts bound
        // how long a dead server can stall loading.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent("CSRadioAndroid/1.0")
                .setAllowCrossProtocolRedirects(true)
                .setConnectTimeoutMs(12_000)
                .setReadTimeoutMs(15_000);
        // The buffer settings keep 20 to 60 seconds of audio, start playback after 1.5 seconds are
        // buffered and resume after 3 seconds following a rebuffer.
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(this).setDataSourceFactory(http))
                .setLoadControl(new DefaultLoadControl.Builder()
                        .setBufferDurationsMs(20_000, 60_000, 1_500, 3_000)
                        .build())
                .build();
        // The second argument lets the player manage audio focus itself.
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(C.USAGE_MEDIA)
                .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                .build(), true);
        // Playback pauses when headphones are unplugged, and the network wake mode keeps the CPU
        // and Wi-Fi awake while streaming with the screen off.
        player.setHandleAudioBecomingNoisy(true);
        player.setWakeMode(C.WAKE_MODE_NETWORK);
        player.addListener(new Player.Listener() {
            @Override
            public void onMediaItemTransition(MediaItem item, int reason) {
                String id = item == null ? "" : item.mediaId;
                // Only a real change of station resets the state; a transition that reports the
                // same id leaves titles, error and retries untouched.
                if (!currentId.equals(id)) {
                    currentId = id;
                    // Bumping the generation here cancels any retry still pending for the previous
                    // station.
                    generation++;
                    retries = 0;
                    error = "";
                    liveText = ""; liveTitle = ""; liveArtist = ""; icyReceived = false;
                    stopRecording();
                }
            }

            @Override
            public void onMediaMetadataChanged(MediaMetadata metadata) {
                // IcyInfo ist die maßgebliche Quelle für Live-Metadaten. Spätere
                // Metadaten dürfen eine bereits erkannte Titelzeile nicht mehr überschreiben.
                if (icyReceived) return;
                MediaItem item = player.getCurrentMediaItem();
                if (item == null) return;
                String text = RadioText.clean(metadata.title);
                String station = RadioText.clean(item.mediaMetadata.albumTitle);
                // The station's own title equals its name, which Station.mediaItem also stores as
                // albumTitle, so this check skips the station name and keeps only real song
                // titles.
                if (text.isEmpty() || text.equals(station)) return;
                liveTitle = text;
                liveArtist = RadioText.clean(metadata.artist);
                // An artist "A" with title "B" gives "A – B"; with no artist only the title is
                // shown.
                liveText = liveArtist.isEmpty() ? text : liveArtist + " – " + text;
            }

            @Override
            public void onPlaybackStateChanged(int state) {
                // A successful reconnect clears the retry or failure message.
                if (state == Player.STATE_READY) error = "";
            }

            @Override
            public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
                if (!playWhenReady) {
                    // Pausing invalidates any pending retry, so a retry scheduled before the pause
                    // cannot start playback again.
                    generation++;
                    stopRecording();
                }
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                RadioService.this.error = "Verbindung unterbrochen · " + error.getErrorCodeName();
                // Retries happen only while playback is wanted; retries 0, 1 and 2 wait 2000, 4000
                // and 8000 ms and show 1/3, 2/3 and 3/3, and the fourth error shows the final
                // message. The counter is reset only on a station change.
                if (player.getPlayWhenReady() && retries < 3) {
                    long expected = generation;
                    int wait = 2_000 * (1 << retries++);
                    RadioService.this.error = "Verbindung wird erneut aufgebaut (" + retries + "/3) …";
                    handler.postDelayed(() -> {
                        // The retry runs only if neither the station nor the pause state changed
                        // during the wait.
                        if (expected == generation && player.getPlayWhenReady()) {
                            player.prepare();
                            player.play();
                        }
                    }, wait);
                } else {
                    RadioService.this.error = "Sender momentan nicht erreichbar. Tippe auf Play für einen neuen Versuch.";
                }
            }

            @Override
            public void onMetadata(Metadata metadata) {
                for (int index = 0; index < metadata.length(); index++) {
                    if (metadata.get(index) instanceof IcyInfo icy) {
                        String text = RadioText.clean(icy.title);
                        MediaItem item = player.getCurrentMediaItem();
                        // clean never returns null, so in practice only a missing item or a blank
                        // title skips the entry.
                        if (item == null || text == null || text.trim().isEmpty()) continue;
                        // Setting the flag here makes ICY the source of truth for the rest of this
                        // station's playback.
                        icyReceived = true; liveText = text;
                        String[] song = RadioText.song(text);
                        liveTitle = song[0]; liveArtist = song[1];
                        // The title falls back to the station name when the split gives no title,
                        // and the artist is cleared when there is none; replacing the item makes
                        // the session carry the current song.
                        MediaMetadata updated = item.mediaMetadata.buildUpon()
                                .setTitle(liveTitle.isEmpty() ? item.mediaMetadata.albumTitle : liveTitle)
                                .setArtist(liveArtist.isEmpty() ? null : liveArtist)
                                .build();
                        player.replaceMediaItem(player.getCurrentMediaItemIndex(),
                                item.buildUpon().setMediaMetadata(updated).build());
                    }
                }
            }
        });
        Intent open = new Intent(this, MainActivity.class);
        // Tapping the session's notification or controller opens MainActivity; the immutable flag
        // is required for PendingIntents on newer Android versions.
        session = new MediaSession.Builder(this, player)
                .setSessionActivity(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build();
    }

    @Override
    public MediaSession onGetSession(MediaSession.ControllerInfo controller) {
        return session;
    }

    public void setSleepMinutes(int minutes) {
        // The multiplication is done in long arithmetic, so large minute values do not overflow
        // int; 0 cancels the timer.
        setSleepMillis(minutes * 60_000L);
    }

    void setSleepMillis(long delay) {
        // The previous timer is always removed first, so each call replaces the old one; a delay
        // of zero or less only cancels it.
        handler.removeCallbacks(sleep);
        sleepAt = 0;
        if (delay > 0) {
            sleepAt = SystemClock.elapsedRealtime() + delay;
            handler.postDelayed(sleep, delay);
        }
    }

    public boolean isRecording() { return recording.get(); }
    public int audioSessionId() { return player.getAudioSessionId(); }
    int renderedBuffers() {
        // Counters are null until an audio decoder exists, so the result is 0 before playback
        // starts.
        DecoderCounters counters = player.getAudioDecoderCounters();
        if (counters == null) return 0;
        // Makes counter values written on the playback thread visible to this caller.
        counters.ensureUpdated();
        return counters.renderedOutputBufferCount;
    }

    public void stopRecording() {
        // Clearing the flag ends the read loop at its next check; disconnecting also wakes a read
        // that is blocked on the network.
        recording.set(false);
        HttpURLConnection connection = recordConnection;
        if (connection != null) connection.disconnect();
    }

    public void startRecording() {
        // A recording needs an open service, active playback and no recording task in progress.
        if (closing || !player.isPlaying() || recordingTask.get()) return;
        MediaItem item = player.getCurrentMediaItem();
        if (item == null || item.localConfiguration == null) return;
        String stream = item.localConfiguration.uri.toString();
        // HLS is a playlist of segments, while the recorder copies raw bytes from one connection,
        // so such streams are refused.
        if (stream.toLowerCase(Locale.ROOT).contains(".m3u8")) {
            recordingStatus = "HLS-Aufnahmen werden nicht unterstützt."; return;
        }
        // Every character that is not a letter, digit, space, underscore or hyphen becomes "_", so
        // "Radio 1/Live" gives "Radio 1_Live"; a missing album title gives "null".
        String base = String.valueOf(item.mediaMetadata.albumTitle).replaceAll("[^\\p{L}\\p{N} _-]", "_");
        // The atomic swap closes the gap between the earlier get check and this point, so two
        // quick calls start only one task.
        if (!recordingTask.compareAndSet(false, true)) return;
        recording.set(true);
        recordedBytes = 0;
        recordingStatus = "Aufnahme verbindet …";
        recorder.submit(() -> {
            HttpURLConnection connection = null; File part = null;
            try {
                URL url = new URL(stream);
                // Redirects are followed by hand for at most six responses, and each target must
                // pass validStream again; if the loop runs out, the task ends with the
                // too-many-redirects message.
                for (int redirects = 0; redirects < 6; redirects++) {
                    // Abgebrochen, bevor eine Verbindung stand: ohne Statusmeldung beenden
                    if (!recording.get()) return;
                    connection = (HttpURLConnection) url.openConnection();
                    recordConnection = connection;
                    connection.setConnectTimeout(10_000); connection.setReadTimeout(10_000);
                    connection.setInstanceFollowRedirects(false);
                    connection.setRequestProperty("User-Agent", "CSRadioAndroid/1.0 recorder");
                    int code = connection.getResponseCode();
                    if (code >= 300 && code < 400) {
                        String location = connection.getHeaderField("Location");
                        if (location == null) throw new IOException("Leere Weiterleitung");
                        // Resolving against the current URL handles relative Location headers.
                        url = new URL(url, location);
                        if (!RadioRules.validStream(url.toString())) throw new IOException("Ungültige Weiterleitung");
                        connection.disconnect(); continue;
                    }
                    if (code != 200) throw new IOException("HTTP " + code);
                    String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
                    String extension;
                    // "audio/mpeg" gives .mp3 and "audio/aacp" gives .aac, while types containing
                    // "mpegurl" are playlists and are excluded.
                    if (type.contains("mpeg") && !type.contains("mpegurl")) extension = ".mp3";
                    else if (type.contains("aac")) extension = ".aac";
                    else if (type.contains("ogg")) extension = ".ogg";
                    else throw new IOException("Nur direkte MP3-, AAC- oder Ogg-Streams aufnehmbar");
                    File folder = new File(getFilesDir(), "recordings");
                    if (!folder.exists() && !folder.mkdirs()) throw new IOException("Ordner nicht verfügbar");
                    String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.GERMANY).format(new Date());
                    File output = new File(folder, base + "_" + stamp + extension);
                    part = new File(folder, output.getName() + ".part");
                    // The recording stops after two hours or 512 MiB, whichever comes first.
                    long deadline = SystemClock.elapsedRealtime() + 2L * 60L * 60L * 1_000L;
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[16 * 1024]; int count; recordingStatus = "Aufnahme läuft";
                        // The stop flag, deadline and size limit are checked before each read, so
                        // a stop takes effect at the next chunk of at most 16 KiB.
                        while (recording.get() && SystemClock.elapsedRealtime() < deadline
                                && recordedBytes < 512L * 1024L * 1024L
                                && (count = in.read(buffer)) != -1) {
                            out.write(buffer, 0, count); recordedBytes += count;
                        }
                    } catch (IOException error) {
                        // An exception after a stop comes from the disconnect and is ignored, so
                        // the bytes already written are still saved.
                        if (recording.get()) throw error;
                    }
                    // After a successful rename, part is set to null so that finally does not
                    // delete it; a stop before any data arrived leaves the file to be deleted.
                    if (recordedBytes > 0 && part.renameTo(output)) {
                        recordingStatus = "Gespeichert: " + output.getName(); part = null;
                    } else recordingStatus = "Keine Audiodaten aufgenommen.";
                    return;
                }
                throw new IOException("Zu viele Weiterleitungen");
            } catch (Exception error) {
                recordingStatus = "Aufnahme beendet: " + error.getMessage();
            } finally {
                // Resetting both flags here lets a new recording start once this task ends,
                // whether it succeeded, failed or was stopped.
                recording.set(false); if (connection != null) connection.disconnect(); recordConnection = null;
                if (part != null) part.delete(); recordingTask.set(false);
            }
        });
    }

    public void closeAfterSaving(Runnable afterStop) {
        if (closing) return;
        // Setting closing first stops new recordings from starting during shutdown; bumping the
        // generation cancels pending retries.
        closing = true; generation++; setSleepMinutes(0); player.pause(); player.stop(); player.clearMediaItems(); stopRecording();
        // On the single recorder thread this task runs only after any running recording has saved
        // its file; afterStop then runs on the main thread before the service stops itself.
        recorder.submit(() -> handler.post(() -> { afterStop.run(); stopSelf(); }));
    }

    @Override
    public void onDestroy() {
        // Removing all callbacks drops the sleep timer and any pending retries.
        live = null; handler.removeCallbacksAndMessages(null); stopRecording();
        recorder.shutdownNow();
        // A non-null session means onCreate finished, so the player exists as well.
        if (session != null) { player.release(); session.release(); }
        super.onDestroy();
    }
}
