package de.dorvavan.zechenradio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host here, Robolectric (`mvn -B test -Dtest=AppStart`, not part of the
 * test run): launches MainActivity as the launcher would and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until the service is live, so the picture shows its state in the panel.
        Host.until(() -> RadioService.live != null);
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the window's size, which the 360x740 dp qualifier sets.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless; the quality argument has no effect on it.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
