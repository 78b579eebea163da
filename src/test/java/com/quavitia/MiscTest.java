/*
 * Robolectric tests that each build one activity, drive it with a broadcast, an intent extra, a
 * server response or a tap, and then check what the shadows recorded: the latest toast, the video
 * path, the dialog and the service it starts, or whether the activity is finishing. Tests that
 * need server data call TestSupport.backend() first. The one test that changes that data puts it
 * back in a finally block, so tests after it see the original version record. Results arrive
 * asynchronously, so the tests wait with TestSupport.await or by idling the main looper rather
 * than asserting straight away.
 */
package com.quavitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;
import backend.Store;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MiscTest {

    /** A5: while the home screen runs, a connectivity change shows the network notice. */
    @Test
    public void connectivityChangeShowsNotice() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The receiver that the running home screen registered only runs once the main looper is
        // idled on the next line.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // Only the most recent toast is compared, so a later toast from the same screen would
        // replace the notice and fail this check.
        assertEquals("设备现在处于3G/4G网络状态下。", ShadowToast.getTextOfLatestToast());
    }

    /** K2: the player plays the url it is given. */
    @Test
    public void videoPlaysTheGivenUrl() {
        String url = "http://www.app-backend.example:30152/upload/1001.mp4";
        // The url reaches the player only through the "url" extra, and the VideoView shadow must
        // record that exact string as its path.
        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class,
                new Intent().putExtra("url", url)).setup().get();
        VideoView video = player.findViewById(R.id.video_view);
        assertEquals(url, shadowOf(video).getVideoPath());
    }

    /** A4: a newer version on the server opens the update dialog, whose confirm starts the download of its apk. */
    @Test
    public void newerVersionOffersTheDownload() {
        Backend backend = TestSupport.backend();
        // Raising the server's version above the app's makes the home screen's version check offer
        // an update; the finally block restores "1.0" even when an assertion fails.
        backend.data.getAsJsonObject("version").addProperty("versionNumber", "1.1");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The dialog appears only after the version response comes back, so the test polls for
            // it instead of idling once.
            TestSupport.await(() -> ShadowDialog.getLatestDialog() != null);
            android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Confirming the dialog starts a service rather than an activity, and the apk url
            // travels in its "apkUrl" extra.
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals("http://www.app-backend.example:30151/download/quavitia.apk", service.getStringExtra("apkUrl"));
        } finally {
            backend.data.getAsJsonObject("version").addProperty("versionNumber", "1.0");
        }
    }

    /** A4: an app that is up to date gets no dialog. */
    @Test
    public void currentVersionGetsNoDialog() throws Exception {
        TestSupport.backend();
        Robolectric.buildActivity(MainActivity.class).setup();
        // There is no event to wait for when nothing should happen, so the test idles the looper
        // 20 times with 50 ms sleeps, about one second in all, before checking that no dialog
        // appeared.
        for (int i = 0; i < 20; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** K1: a picture opens full-screen from the url it is given, and a tap closes it. */
    @Test
    public void pictureShowsFullScreen() {
        Backend backend = TestSupport.backend();
        Store.Upload upload = new Store.Upload();
        upload.id = "77.png";
        upload.contentType = "image/png";
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A real 48×32 PNG lets the wait below tell the downloaded picture apart from any other
        // drawable by its width of 48.
        Bitmap.createBitmap(48, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        upload.bytes = png.toByteArray();
        // The upload is stored under "77.png", the same name as the last path segment of the
        // picurl extra, so the request for that url finds these bytes.
        backend.store.uploads.put(upload.id, upload);
        Intent intent = new Intent().putExtra("picurl", "http://www.app-backend.example:30152/upload/77.png")
                .putExtra("locationX", 10).putExtra("locationY", 20).putExtra("width", 100).putExtra("height", 80);
        SpaceImageDetailActivity detail = Robolectric.buildActivity(SpaceImageDetailActivity.class, intent).setup().get();
        final ImageView image = detail.findViewById(R.id.space_image);
        TestSupport.await(() -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 48);
        image.performClick();
        // Advancing the looper by one second lets any delayed work posted by the tap run before
        // isFinishing is checked.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(detail.isFinishing());
    }
}
