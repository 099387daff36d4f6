/*
 * Runs the app's launch in a Robolectric test and reports what ends up on screen. start prepares
 * the host, creates the launcher activity, then follows each explicitly started screen until one
 * stays open. printTexts walks that screen's visible views, and the view tree is laid out at 480
 * by 800 and drawn into a bitmap saved as PNG. Native graphics mode makes the drawing produce real
 * pixels.
 */
package com.dev.mediavault;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dev.mediavault.activities.Activity_Navigation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its launcher would, with Robolectric as the host: `mvn -q test -Dtest=StartApp`.
 * Prints the chain of screens that the launcher activity starts, the texts of the screen that
 * stays open, and saves a picture of it to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The host's part: Robolectric creates no ContentProvider that the manifest declares.
        Host.prepare();

        Activity activity = Robolectric.buildActivity(Activity_Navigation.class).setup().get();
        System.out.println("screen: " + activity.getClass().getSimpleName());
        Intent next;
        // Each step takes the latest intent the current screen started. The loop ends when there
        // is none or it names no component, as with an implicit intent, and breaks at the first
        // screen that is not finishing, the one a user would see.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null && next.getComponent() != null) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, next).setup();
            activity = controller.get();
            System.out.println("  -> " + screen.getSimpleName());
            if (!activity.isFinishing()) break;
        }

        View root = activity.getWindow().getDecorView();
        System.out.println("open screen: " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        printTexts(root);

        // An exact measure and layout at the bitmap's size makes the drawing cover it pixel for
        // pixel, whatever size setup gave the window.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/start.png");
        // The parent folder is created first, since FileOutputStream does not create missing
        // folders.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("picture: " + out.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped along with all its children, so only texts a user
        // could see are printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Shown text wins. An empty field prints its hint in brackets, and an empty field with
            // no hint prints nothing.
            String shown = text.getText().length() > 0 ? text.getText().toString() : text.getHint() == null ? "" : "[" + text.getHint() + "]";
            if (!shown.isEmpty()) System.out.println("  text: " + shown);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
