package com.lorbetix.conferencia;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: the stand-in backend, then MainActivity (the launcher) on Robolectric, with the
 * host's part done; saves the screen as target/screen.png and prints its texts.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    @Test
    public void start() throws Exception {
        Host.startServer();
        try {
            Activity screen = Host.launch();
            Activity next;
            while ((next = Host.follow()) != null) {
                screen = next;
            }
            Host.screenshot(screen, new File("target/screen.png"));
            System.out.println("Screen: " + screen.getClass().getSimpleName() + " (target/screen.png)");
            for (String text : Host.texts(screen)) {
                System.out.println("  " + text);
            }
        } finally {
            Host.stopServer();
        }
    }
}
