/*
 * Runs the game under Robolectric for watching or capturing by hand: each step of the script maps
 * onto one Host call, and a shot writes the back buffer the game draws into as a PNG. Any unknown
 * step or key name fails the run with an IllegalArgumentException.
 */
package de.dordalix.en.mylittlefarm;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * Starts the game on the JVM, as the Android host would, and plays a script from -Dplay=...
 * Steps are separated by ';': "wait MS", "key NAME" (DPAD_DOWN, ENTER...), "tap X Y", "shot FILE.png".
 * Run with: mvn test -Dtest=Play -Drobolectric.graphicsMode=NATIVE -Dplay="wait 3000;shot target/a.png"
 */
@RunWith(RobolectricTestRunner.class)
public class Play {

    @Test
    public void play() throws Exception {
        Host host = Host.start();
        System.out.println("play: view " + host.view.getWidth() + "x" + host.view.getHeight() + ", graphics "
                + ConfigurationRegistry.get(GraphicsMode.Mode.class)
                + " (screenshots need -Drobolectric.graphicsMode=NATIVE)");

        String script = System.getProperty("play", "").trim();
        // An empty or missing property gives one shot after a second.
        if (script.isEmpty()) script = "wait 1000;shot target/play.png";
        for (String step : script.split(";")) {
            String[] w = step.trim().split("\\s+");
            // Empty steps, as from ";;", are skipped.
            if (w[0].isEmpty()) continue;
            System.out.println("play: " + step.trim());
            switch (w[0]) {
                case "wait":
                    host.idle(Long.parseLong(w[1]));
                    break;
                case "key":
                    // Names are given without the prefix, so "key DPAD_DOWN" becomes
                    // KEYCODE_DPAD_DOWN.
                    int code = KeyEvent.keyCodeFromString("KEYCODE_" + w[1]);
                    if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("unknown key: " + w[1]);
                    host.key(code);
                    break;
                case "tap":
                    host.tap(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                    break;
                case "shot":
                    shot(host, w[1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown step: " + step);
            }
        }

        System.out.println("play: stop");
        // Reports whether the loop ended within stop's three-second join.
        host.stop();
        System.out.println("play: game thread " + (host.loop().isAlive() ? "still running" : "ended"));
    }

    private void shot(Host host, String name) throws Exception {
        // The bitmap is the game's back buffer, read while the loop may still be running.
        Bitmap bitmap = ((CanvasRenderer) Host.field(host.view, "backBuffer")).buffer;
        File file = new File(name).getAbsoluteFile();
        // Parent directories are created so a path such as target/a.png works in a fresh tree.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("play: wrote " + file);
    }
}
