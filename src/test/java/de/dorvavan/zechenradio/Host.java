package de.dorvavan.zechenradio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaFormat;
import android.os.Looper;

import androidx.media3.session.MediaSessionService;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * The host's part that Android plays on a device: creates RadioService and binds it for
 * MainActivity's controller, and gives Robolectric, which has no audio decoders, one for MP3 that
 * outputs silence.
 */
final class Host {
    private Host() {
    }

    static ServiceController<RadioService> start() {
        MediaFormat mp3 = new MediaFormat();
        mp3.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        // Lists a codec that claims audio/mpeg, so the player finds an MP3 decoder to select.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("silent.mp3")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(mp3).build()).build());
        // One MP3 frame gives 1152 mono 16-bit samples
        ShadowMediaCodec.addDecoder("silent.mp3", new ShadowMediaCodec.CodecConfig(4096, 2304, (in, out) -> {
            // Consuming all input lets the codec take the next buffer.
            in.position(in.limit());
            // A zero-filled frame plays as silence.
            out.put(new byte[2304]);
        }));
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<RadioService> service = Robolectric.buildService(RadioService.class).create();
        Intent intent = new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(app, RadioService.class.getName());
        // Maps the controller's bind intent to the already-created service's binder, so
        // MainActivity's SessionToken connects to this instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, RadioService.class), service.get().onBind(intent));
        return service;
    }

    /**
     * Launches MainActivity as the launcher would, once its controller has connected.
     */
    static MainActivity launch() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A session in the list means MainActivity's controller has connected.
        until(() -> !RadioService.live.getSessions().isEmpty());
        // Runs pending posts so the controller and the first show() are in place before the test
        // acts.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Runs the main looper in step with real time, as the player's threads do, until the condition
     * holds; fails after 40 s.
     */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 40_000;
        while (!condition.getAsBoolean()) {
            // Checked before each wait, so a condition that never holds fails after 40 s instead
            // of hanging.
            assertTrue("Zeit abgelaufen", System.currentTimeMillis() < deadline);
            // The real sleep lets the player's threads progress; idleFor then moves the looper's
            // clock by the same 50 ms.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
