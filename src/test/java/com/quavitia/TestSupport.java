package com.quavitia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import backend.Backend;
import backend.Store;

/** What the tests share: the backend stand-in, a logged-in user, waiting for replies. */
public class TestSupport {

    /** The running stand-in with a fresh state. */
    public static Backend backend() {
        Backend backend = Backend.get();
        backend.reset();
        return backend;
    }

    /** A user made in the stand-in and logged in as LoginActivity does it. */
    public static Store.User login(Backend backend, String phone, String password, String nickName) {
        Store.User user = backend.store.addUser(phone, password, nickName);
        android.content.Context app = RuntimeEnvironment.getApplication();
        com.quavitia.util.PreferenceUtils.setPrefString(app, "userId", user.userId);
        com.quavitia.util.PreferenceUtils.setPrefString(app, "phoneNumbre", phone);
        com.quavitia.util.PreferenceUtils.setPrefString(app, "passWord", password);
        com.quavitia.util.PreferenceUtils.setPrefString(app, "nikeName", nickName);
        return user;
    }

    /** Runs the main looper until the condition holds (replies arrive on it), or fails after 30 s (a busy machine loads the first screens of a run slowly). */
    public static void await(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                ShadowLooper.idleMainLooper();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in 30 s");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Waits until the view tree under root shows the text. */
    public static void awaitText(final View root, final String text) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return hasText(root, text);
            }
        });
    }

    public static boolean hasText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Waits for a toast with the text. */
    public static void awaitToast(final String text) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.showedToast(text);
            }
        });
    }

    /** Waits for a dialog that shows the text. */
    public static android.app.Dialog awaitDialog(final String text) {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        return ShadowDialog.getLatestDialog();
    }

    /** Waits for a dialog that shows the text, and presses its positive button. */
    public static void confirmDialog(String text) {
        awaitDialog(text).findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static void type(Activity activity, int id, String text) {
        ((android.widget.EditText) activity.findViewById(id)).setText(text);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lays a list out (the looper here draws no frames), so that its rows exist. */
    public static android.support.v7.widget.RecyclerView laidOut(Activity activity, int id) {
        android.support.v7.widget.RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /** Runs the queued frames and tasks, so that a list lays its rows out again. */
    public static void runFrames() {
        ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
    }

    /** The drawable resource an ImageView under root shows. */
    public static int drawableOf(View root, int id) {
        return org.robolectric.Shadows.shadowOf(((android.widget.ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Starts the activity that the given one asked to start, as the system would. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("expected " + expected.getName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }
}
