/*
 * Runs the app once to show its first screen. The server starts first on a fixed port, and its URL
 * is saved in the app's preferences before host.start, so the app uses it from its first request.
 * The FCM token is handed over only after the start.
 */
package com.ralronia.mobile200;

import android.app.Activity;

import app.security.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tokenserver.TokenServer;

/**
 * Starts the app in its host: the manifest's Application, then the launcher activity, until the first screen that
 * waits for the user; prints that screen with its texts and draws it to target/start.png. The token server stand-in
 * starts with it on 127.0.0.1 (port 8700, or -Dtokenserver.port=N) and the app's server setting points at it; with
 * -Dtokenserver.keep=true it serves on, and the app runs on, until stopped (Ctrl-C).
 * Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        // Integer.getInteger falls back to 8700 when the property is missing or not a number; a
        // port already in use makes the constructor throw.
        TokenServer server = new TokenServer(Integer.getInteger("tokenserver.port", 8700));
        AppPrefs.saveUrl(RuntimeEnvironment.getApplication(), server.url());
        System.out.println("Token server stand-in: " + server.url());
        Host host = new Host();
        Activity screen = host.start();
        // FCM's part: the app gets its FCM token, and a push the stand-in raises for it (POST /admin/push) reaches
        // FCMPushReceivedService as a RemoteMessage.
        TokenServerHost.fcm(server, "fcm-start");
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        for (String text : Host.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        Host.save(screen, "target/start.png");
        System.out.println("Drawn to target/start.png");
        if (Boolean.getBoolean("tokenserver.keep")) {
            System.out.println("Token server stand-in serving until stopped");
            // Never leaves: settling in a loop keeps the app's looper running for pushes and
            // timers, and the process ends only from outside, so server.stop() runs only without
            // keep.
            while (true) {
                host.settle();
            }
        }
        server.stop();
    }
}
