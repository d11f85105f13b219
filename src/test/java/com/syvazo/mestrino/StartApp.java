/*
 * Launches the app's launcher activity on Robolectric and renders its window offscreen. The view
 * tree is laid out at a fixed 480×800 size, drawn into a bitmap that is saved as a PNG, and then
 * walked to print its visible texts.
 */
package com.syvazo.mestrino;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

/**
 * The start: launches the manifest's launcher activity on Robolectric, writes the window to
 * target/screen.png and prints the texts on the screen. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ServiceHost host = new ServiceHost();
        // The manifest must declare a launcher activity: the activity class is resolved by name
        // from this intent's component, so a missing launcher fails the run.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start, resume and visible before the window
        // is read.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        host.run();

        View root = activity.getWindow().getDecorView();
        // Exact specs fix the size so the drawing fills the 480×800 bitmap below; without measure
        // and layout the views keep zero size and draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // The target directory must already exist, or opening the stream throws;
        // try-with-resources closes the file even if drawing fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            Bitmap shot = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(shot));
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
        printTexts(root);
        System.out.println("Picture: target/screen.png");
    }

    /**
     * Depth-first, parents before children. A view that is INVISIBLE or GONE cuts off its whole
     * subtree, so hidden children are never printed.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }

        // Buttons and edit fields are TextViews too, so their text is printed; empty texts are
        // skipped.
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
