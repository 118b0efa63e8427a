/*
 * Walks the app through its screens under Robolectric with native graphics. The launch intent
 * builds the first activity, and the AppHost serves started services and runs the looper between
 * screens. Each activity the app starts next is built from that intent in turn. The walk ends once
 * about ten seconds of idling pass with no new activity started; the last screen's decor view is
 * then drawn into a bitmap and saved as PNG.
 */
package com.bellebex.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: the README's start command. Launches the app from its manifest's launcher entry, runs
 * the main looper, follows each activity the app opens and prints each screen's class and visible
 * texts; the last screen is written to target/last-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Created before any activity: its constructor registers binders for the three services,
        // so binds made during the first screen's setup receive them.
        AppHost host = new AppHost();
        Activity screen = null;
        while (intent != null) {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() runs create, start, postCreate, resume and visible, so the decor view holds
            // laid-out views before its texts are printed.
            screen = Robolectric.buildActivity(cls, intent).setup().get();
            System.out.println("screen " + cls.getName());
            printTexts(screen.getWindow().getDecorView());
            // Cleared so the wait below polls for a new start: up to 20 rounds of idle(500), about
            // 10 s, and the first activity started ends the wait and becomes the next screen.
            intent = null;
            for (int i = 0; i < 20 && intent == null; i++) {
                host.idle(500);
                intent = shadowOf(app).getNextStartedActivity();
            }
        }
        View root = screen.getWindow().getDecorView();
        // Width and height are raised to at least 1 because createBitmap refuses zero sizes, as
        // for a root that was never measured.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // A relative path, resolved against the JVM's working directory; the target directory has
        // to exist.
        try (FileOutputStream out = new FileOutputStream("target/last-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first in child order; a view that is not shown ends the walk of its whole subtree,
     * since none of its descendants can be shown either.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (text.getHint() != null && text.getHint().length() > 0) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
