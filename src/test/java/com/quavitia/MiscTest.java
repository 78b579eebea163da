package com.quavitia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {

    /** A5: while the home screen runs, a connectivity change shows the network notice. */
    @Test
    public void connectivityChangeShowsNotice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals("设备现在处于3G/4G网络状态下。", ShadowToast.getTextOfLatestToast());
    }

    /** K2: the player plays the url it is given. */
    @Test
    public void videoPlaysTheGivenUrl() {
        String url = "http://www.app-backend.example:30152/upload/1001.mp4";
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals(url, shadowOf(video).getVideoPath());
    }
}
