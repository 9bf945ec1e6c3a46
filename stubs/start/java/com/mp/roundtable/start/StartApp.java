// The start example: does the host's part that Android would do, and no more. It starts the forum server
// replacement, launches MainActivity as the launcher would, lets the splash run, follows the app to the
// screen it opens, prints that screen's visible texts and saves a picture of it to target/start.png.
// Run it with the README's start command.
package com.mp.roundtable.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mp.roundtable.MainActivity;
import com.mp.roundtable.server.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts ForumServer on port 80, builds MainActivity under Robolectric, then advances the main
 * looper in 100 ms steps, at most 100 times, until the splash starts another activity. That
 * activity is built and made visible, its visible non-empty texts are printed, and it is drawn at
 * 480 by 800 into a PNG; the server stops in finally.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ForumServer server = new ForumServer(new File("stubs/server/data.json"));
        server.start(80);
        try {
            Activity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent next = null;
            for (int i = 0; i < 100 && next == null; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                next = shadowOf(splash).getNextStartedActivity();
                Thread.sleep(20);
            }
            if (next == null) {
                throw new IllegalStateException("the splash opened no screen");
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, next).setup().visible().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("Screen: " + type.getSimpleName());
            View root = screen.getWindow().getDecorView();
            printTexts(root);
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start.png");
        } finally {
            server.stop();
        }
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
