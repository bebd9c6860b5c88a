/*
 * Runs the app from its launcher under Robolectric against the test server and records what it
 * shows. main runs the start test through JUnit, prints any failure traces and exits with 0 on
 * success or 1 otherwise. start optionally registers a user first. It then follows, through next,
 * each activity that the shown one started, prints every screen's visible view tree and draws the
 * last screen into target/start.png.
 */
package net.valrivio.sail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import net.valrivio.sail.config.UserPrefs;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: opens the launcher under Robolectric against the stand-in server,
 * follows each screen it opens, prints their view trees and saves the last one as
 * target/start.png. -Dsail.start=registered starts as a registered user.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestBase {

    public static void main(String[] args) {
        // Set before JUnit starts so that Robolectric sees it for this run.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result result = new JUnitCore().run(AppStart.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        System.out.println("stand-in server: " + server.url());
        if ("registered".equals(System.getProperty("sail.start"))) {
            // With sail.start=registered, a user is registered and the welcome is marked seen
            // before launch.
            registerUser("start@example.com", true);
            UserPrefs.getInstance().markSeenWelcome();
        }
        Activity shown = StartTest.launch();
        // next returns null once a screen started nothing more, so shown ends as the last screen
        // reached.
        for (Activity a = shown; a != null; a = next(a)) {
            shown = a;
            System.out.println("== screen: " + a.getClass().getName());
            print(a.getWindow().getDecorView(), "  ");
        }
        View root = shown.getWindow().getDecorView();
        // The bitmap takes the decor view's size from the @Config qualifiers. NATIVE graphics mode
        // is what lets draw paint real pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The target directory must already exist, or FileOutputStream throws.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }

    private static void print(View v, String indent) {
        // A view that is not VISIBLE is skipped together with all its children.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        // A TextView adds its text, in quotes, to its line.
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getSimpleName() + text);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}
