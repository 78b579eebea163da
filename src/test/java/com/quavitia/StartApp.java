/*
 * Drives the app from its launcher entry under Robolectric. It gets the backend, builds
 * WelcomeActivity with the package's launch intent, and then keeps building each activity the
 * current one starts until one starts nothing. It prints the class of that last activity and the
 * texts of its visible views, found by a depth-first walk. It then draws the decor view into a
 * bitmap and saves it as a PNG under target.
 */
package com.quavitia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

/**
 * The program's start under Robolectric, which is its host here (see README):
 * mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the backend stand-in, launches WelcomeActivity as a tap on the icon would, lets it
 * run, prints the screen it reaches with its visible texts and saves target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Backend.get() runs before any activity is built, so whatever it sets up is in place
        // before the first screen sends requests.
        backend.Backend.get();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get();
        // Advances the main looper's clock by 5 seconds and runs the tasks due in that window, so
        // a start posted with a delay has happened before getNextStartedActivity is checked.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Each requested activity is built from its intent's component class name with the intent
        // itself, so its extras reach it as they would from the system.
        while (next != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            next = shadowOf(activity).getNextStartedActivity();
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("Reached " + activity.getClass().getName());
        printTexts(decor);
        // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode on the class
        // is what makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is not VISIBLE is skipped together with its whole subtree, and empty texts
        // are not printed.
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
