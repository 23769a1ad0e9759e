/*
 * Test helpers that drive the app under Robolectric. startServer serves stub replies on the port
 * the app will post to, runUntil moves the paused main looper while real threads such as Volley's
 * finish, and startNext turns a recorded startActivity into a created activity. launchToHome
 * chains them: it starts the launcher activity, waits for it to finish, then starts what it
 * opened.
 */
package com.talrevel.superpage;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

/**
 * The host's part in tests and in Launch: the stub server, the launcher intent, and a main looper
 * that is run while background threads finish their work.
 */
public class Host {
    /**
     * Starts the stub server on the port of the app's one server setting, assets/server.cfg.
     */
    public static StubServer startServer() throws Exception {
        // Reads the same file the app reads at run time, so the stub server and the app agree on
        // the port.
        String url = new String(Files.readAllBytes(Paths.get("src/main/assets/server.cfg")), "UTF-8").trim();
        // getPort gives -1 when the URL has no explicit port; stubs/data is relative to the test's
        // working directory.
        return StubServer.start(URI.create(url).getPort(), new File("stubs/data"));
    }

    /**
     * Runs the main looper, moving its clock, until the condition holds or about 20 s have passed.
     */
    public static boolean runUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            // Moves the paused looper's clock 100 ms and runs whatever falls due in that time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return true;
            }
            // The real sleep gives background threads time to post results; 400 rounds move the
            // looper clock 40 s in all, while the sleeps add about 20 s of wall time.
            Thread.sleep(50);
        }
        return false;
    }

    /**
     * Starts the next activity that the given one started, as Android would.
     */
    public static Activity startNext(Activity from) throws Exception {
        // Each call takes one recorded intent off the queue, so the next call sees the one after
        // it.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The class comes from the intent's component name, and setup takes the activity through
        // create to resumed and visible.
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
    }

    /**
     * Starts the manifest's launcher activity and lets the splash run its course to the screen it opens.
     */
    public static Activity launchToHome() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final Activity splash = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        // A false result after the timeout is ignored, and startNext runs anyway.
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return splash.isFinishing();
            }
        });
        return startNext(splash);
    }
}
