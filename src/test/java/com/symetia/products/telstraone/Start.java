/*
 * Boots the app through Host, fires the package's own launcher intent and forces the resulting
 * activity's decor view through a fixed 480×800 measure, layout and draw, since nothing else lays
 * it out here. The PNG and printTexts then read the same laid-out tree, so the screenshot and the
 * printed texts match.
 */
package com.symetia.products.telstraone;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): does a phone launcher's part under Robolectric, with the stand-in server.
 * The application comes from the manifest; the launcher intent starts Client, and each activity it starts is
 * started in turn. Once the first screen has loaded it is saved as target/start.png and its texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        Host.start();
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Host.launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        View root = activity.getWindow().getDecorView();
        // Without this measure and layout the decor view stays 0×0. The draw would give a blank
        // bitmap, and printTexts would drop the root at once, because a zero-width rect at 0 fails
        // Rect.intersects (0 < 0 is false).
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The path is relative to the working directory; if target does not exist,
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("First screen: " + activity.getClass().getSimpleName() + " (target/start.png)");
        printTexts(root);
    }

    private static void printTexts(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // A hidden view, or one wholly outside the 480×800 screen, ends the walk for its whole
        // subtree. For example, a page at x 480 with width 480 has left 480, and 480 < 480 fails
        // the intersection.
        if (view.getVisibility() != View.VISIBLE || !Rect.intersects(new Rect(0, 0, 480, 800), new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight()))) return;   // e.g. the next page
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
