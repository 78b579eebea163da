/*
 * Robolectric tests of WelcomeActivity's two launch paths, chosen by the isFirstTime preference
 * read and written through PreferenceUtils. With the preference unset, the first test expects a
 * five-page guide. Touching the last page must start MainActivity and store false. The second test
 * stores false before the activity is built, then expects the loading image and, after three
 * seconds of looper time, MainActivity.
 */
package com.quavitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;

import com.quavitia.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    /** A1: the first run shows the five guide pages; touching the last opens MainActivity and stores isFirstTime=false. */
    @Test
    public void firstRunShowsGuideThenHome() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = welcome.findViewById(R.id.viewpager);
        assertEquals(5, pager.getAdapter().getCount());

        // Jumping without smooth scroll and idling the looper lets the pager lay out page 4.
        // ViewPager keeps the current page and its neighbour as children in no set order, so the
        // child with the largest left edge is taken as the last page.
        pager.setCurrentItem(4, false);
        ShadowLooper.idleMainLooper();
        View lastPage = pager.getChildAt(0);
        for (int i = 1; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() > lastPage.getLeft()) {
                lastPage = pager.getChildAt(i);
            }
        }
        lastPage = lastPage.findViewById(R.id.welcome_page);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent. Idling one second of looper time lets any delayed work posted
        // by the touch run before the check.
        lastPage.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        // getNextStartedActivity gives null when nothing was started, so a failed transition shows
        // up as a NullPointerException on the next line.
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The default of true means this passes only if the activity itself wrote false.
        assertFalse(PreferenceUtils.getPrefBoolean(welcome, "isFirstTime", true));
    }

    /** A2: a later run shows the load animation, then MainActivity. */
    @Test
    public void laterRunShowsLoadAnimationThenHome() {
        // The preference has to be stored before setup(), because the guide-or-animation choice is
        // made while the activity is created.
        PreferenceUtils.setPrefBoolean(org.robolectric.RuntimeEnvironment.getApplication(), "isFirstTime", false);
        ActivityController<WelcomeActivity> controller = Robolectric.buildActivity(WelcomeActivity.class).setup();
        WelcomeActivity welcome = controller.get();
        assertNotNull(welcome.findViewById(R.id.loading_imageview));

        // Three seconds of looper time must cover the animation's delay, or no activity will have
        // been started yet.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
