/*
 * Runs the app's main activity once under Robolectric, either as a JUnit test or through main,
 * which runs that test with JUnitCore and exits 0 on success and 1 otherwise. The test starts
 * Host's services, builds the activity and lets Host.pump deliver starts. It then prints the
 * action bar title and an indented tree of the content view, and draws the decor view into a
 * bitmap saved as target/screen.png. NATIVE graphics mode renders real pixels for that draw.
 */
package com.jalvevel.newalbum;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the real Audio618265 with Robolectric as its host, prints what the screen
 * shows and saves it as target/screen.png. Host does the system's part.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        // Each failure's full stack trace is printed before the exit.
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Host.start(2000);
        Audio618265 activity = Robolectric.buildActivity(Audio618265.class).setup().get();
        Host.pump();
        System.out.println("Title: " + activity.getActionBar().getTitle());
        View root = activity.getWindow().getDecorView();
        print(root.findViewById(android.R.id.content), "");
        // Sized from the decor view's laid-out width and height after setup.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            // The quality argument has no effect for lossless PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void print(View view, String indent) {
        // Shows the resource entry name when the view has an id, and an empty string otherwise.
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        String state = view.getVisibility() == View.VISIBLE ? "" : " (hidden)";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text + state
                + (view.isEnabled() ? "" : " (disabled)"));
        // Children are printed, two spaces deeper, only for visible groups, so a hidden group
        // appears as one line.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
