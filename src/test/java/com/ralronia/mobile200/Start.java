package com.ralronia.mobile200;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: the manifest's Application, then the launcher activity, until the first screen that
 * waits for the user; prints that screen with its texts and draws it to target/start.png.
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Activity screen = new Host().start();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Host.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Host.save(screen, "target/start.png");
        System.out.println("Drawn to target/start.png");
    }
}
