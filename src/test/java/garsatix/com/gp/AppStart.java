/*
 * Starts the app the way a user would, under Robolectric with native graphics, printing START
 * lines and writing PNG screenshots of the splash and main screens. MainActivity is built from the
 * intent the splash started after a simulated second, so the main screen begins exactly as the
 * splash hands over. Half a second more lets the tabs' first loads run before the tab titles and
 * the loaded URL are printed.
 */
package garsatix.com.gp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The app's start under Robolectric (README: "Start the app"); not part of the test run. Starts
 * SplashActivity, lets its one second pass, starts the MainActivity it hands over to, prints what the
 * main screen shows and writes both screens as PNGs under target/screenshots.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        System.out.println("START application: " + RuntimeEnvironment.getApplication().getClass().getName());
        writePng(splash.get(), "splash");
        // Advancing the main looper by one second runs the splash's delayed handover, so a started
        // intent is waiting to be read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        System.out.println("START after 1 s the splash started " + next.getComponent().getClassName()
                + ", splash finishing: " + splash.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        for (int i = 0; i < AppKit.bar(main).getChildCount(); i++) {
            System.out.println("START tab " + i + ": " + AppKit.title(main, i));
        }
        System.out.println("START start tab loaded: " + AppKit.loaded(AppKit.tab(main, 0)));
        writePng(main, "main");
    }

    private static void writePng(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Idling first runs pending layout so the decor view has its size; createBitmap throws on
        // a zero width or height.
        ShadowLooper.idleMainLooper();
        Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        File out = new File("target/screenshots/" + name + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream fo = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument 100 has no effect on the output.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
        }
        System.out.println("START wrote " + out + " (" + root.getWidth() + "x" + root.getHeight() + ")");
    }
}
