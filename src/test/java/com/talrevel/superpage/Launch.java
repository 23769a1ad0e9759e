/*
 * Starts a StubServer, has Host launch the app to its home activity and waits for two background
 * answers. It then prints the buttons on screen and writes a PNG of the whole decor view. The
 * server is stopped in finally, so a failed wait or write still releases it. print hands the decor
 * view to collect, which walks the tree depth first; print then orders the buttons by top edge.
 */
package com.talrevel.superpage;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The start: launches the app under Robolectric as Android would, runs it to the home screen,
 * prints the buttons that screen shows and saves it as target/home.png.
 * Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        StubServer server = Host.startServer();
        try {
            final Activity home = Host.launchToHome();
            // the ringtone check and the album count answer in the background
            Host.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The ringtones button stays hidden until its background check answers, so
                    // isShown turning true marks that answer as arrived.
                    return home.findViewById(R.id.btn_free_rongtones).isShown();
                }
            });
            Host.runUntil(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // Index 2 of getCompoundDrawables is the right-hand drawable; it is set once
                    // the album count has answered and the red spot is due.
                    return ((Button) home.findViewById(R.id.btn_more_albums)).getCompoundDrawables()[2] != null;
                }
            });
            System.out.println("Screen: " + home.getClass().getSimpleName());
            print(home.getWindow().getDecorView());
            View root = home.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and createBitmap rejects a zero
            // width or height, so this must run after launch has laid out the window.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Saved target/home.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Prints the visible buttons from the top of the screen down.
     */
    private static void print(View view) {
        List<Button> buttons = new ArrayList<>();
        collect(view, buttons);
        // getTop is measured from each button's own parent, not the window; List.sort is stable,
        // so buttons with equal tops keep the order collect found them in.
        buttons.sort(Comparator.comparingInt(View::getTop));
        for (Button button : buttons) {
            boolean spot = button.getCompoundDrawables()[2] != null;
            System.out.println("[" + button.getText() + "]" + (spot ? " (red spot)" : ""));
        }
    }

    private static void collect(View view, List<Button> buttons) {
        // A Button is a leaf here: a shown one is taken and a hidden one skipped. Every ViewGroup
        // is searched whether shown or not, and isShown then leaves out buttons under a hidden
        // parent.
        if (view instanceof Button && view.isShown()) {
            buttons.add((Button) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }
}
