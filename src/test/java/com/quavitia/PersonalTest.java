package com.quavitia;

import static com.quavitia.TestSupport.await;
import static com.quavitia.TestSupport.awaitText;
import static com.quavitia.TestSupport.awaitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.quavitia.view.WebViewActivity;
import android.webkit.WebView;
import com.quavitia.eventorother.EventActivity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;

import backend.Backend;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class PersonalTest {
    private Backend backend;
    private Store.User me;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        me = TestSupport.login(backend, "13800000001", "123456", "小明");
    }

    /** B8: name, ID number, phone and both ID photos (each uploaded) go to applycertificate; the state then reads as under review. */
    @Test
    public void realNameVerification() throws Exception {
        AuthenticationActivity auth = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.et_real_name)).setText("王小明");
        ((EditText) auth.findViewById(R.id.et_id_number)).setText("11010519491231002X");
        ((EditText) auth.findViewById(R.id.et_phone_number)).setText("13800000001");
        pickPhoto(auth, R.id.img_front, 1);
        await(() -> !"".equals(field(auth, "frontPicUrl")));
        pickPhoto(auth, R.id.img_back, 2);
        await(() -> !"".equals(field(auth, "backPicUrl")));
        auth.findViewById(R.id.confirm_btn).performClick();
        await(auth::isFinishing);

        Store.Verification v = backend.store.verifications.get(me.userId);
        assertEquals("11010519491231002X", v.idnumber);
        assertEquals(0, v.status);
        assertTrue(v.pic1.endsWith(".jpg") && v.pic2.endsWith(".jpg") && !v.pic1.equals(v.pic2));
    }

    /** B7: avatar from the gallery (uploaded), nickname, sex, birthday, city and job go to modifyUser and show again after. */
    @Test
    public void editProfile() throws Exception {
        PersonDataActivity data = Robolectric.buildActivity(PersonDataActivity.class).setup().get();
        EditText nick = data.findViewById(R.id.nickname_edit);
        await(() -> nick.getText().toString().equals("小明"));
        nick.setText("小红");
        pickPhoto(data, R.id.user_head_layout, 1);

        data.findViewById(R.id.sexy_layout).performClick();
        ListView sexes = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_choose);
        sexes.performItemClick(null, 1, 1);

        data.findViewById(R.id.birthday_layout).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1990, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        data.findViewById(R.id.city_layout).performClick();
        ChooseCityActivity city = TestSupport.follow(data, ChooseCityActivity.class);
        ((ListView) city.findViewById(R.id.type_listview)).performItemClick(null, 1, 1);
        ((ListView) city.findViewById(R.id.name_listview)).performItemClick(null, 3, 3);
        returnResult(data, city);

        data.findViewById(R.id.zhiye_layout).performClick();
        PetTypeActivity job = TestSupport.follow(data, PetTypeActivity.class);
        ((ListView) job.findViewById(R.id.name_listview)).performItemClick(null, 1, 1);
        returnResult(data, job);

        data.findViewById(R.id.confirm_layout).performClick();
        awaitToast("已成功更新了个人资料!");
        assertTrue(data.isFinishing());
        assertEquals("小红", me.nickName);
        assertEquals("2", me.sex);
        assertEquals("1990-5-20", me.birthday);
        assertEquals("天津市南开区", me.city);
        assertEquals("产品经理", me.work);
        assertTrue(me.head.endsWith(backend.store.uploads.keySet().iterator().next()));

        PersonDataActivity again = Robolectric.buildActivity(PersonDataActivity.class).setup().get();
        awaitText(again.findViewById(android.R.id.content), "天津市南开区");
        assertEquals("小红", ((EditText) again.findViewById(R.id.nickname_edit)).getText().toString());
        assertTrue(TestSupport.hasText(again.findViewById(android.R.id.content), "产品经理"));
        assertTrue(TestSupport.hasText(again.findViewById(android.R.id.content), "女"));
    }

    /** C8: the home screen's campaign entry shows this user's page from 30151; its share button shares the public page. */
    @Test
    public void campaignPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_event).performClick();
        EventActivity event = TestSupport.follow(main, EventActivity.class);
        WebView web = event.findViewById(R.id.wv_event);
        String url = shadowOf(web).getLastLoadedUrl();
        String page = fetch(url);
        assertTrue(page, page.contains("我的邀请码：" + me.userId) && page.contains("window.Hide.share()"));

        Object bridge = shadowOf(web).getJavascriptInterface("Hide");
        bridge.getClass().getMethod("share").invoke(bridge);
        Intent chooser = shadowOf(event).getNextStartedActivity();
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        String link = shared.substring(shared.indexOf("http"));
        assertTrue(link, link.endsWith("/invitation/activity_info?userID=" + me.userId));
        assertTrue(fetch(link).contains("邀请人：小明"));
    }

    /** C3: about shows the agreement, opens the dialer with the service number, the mail app, and the website in the app. */
    @Test
    public void aboutScreen() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.agreement_layout).performClick();
        android.app.AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) agreement.findViewById(R.id.tv_agreement)).getText().toString().contains("宠爱用户协议"));
        agreement.findViewById(R.id.btn_agreement).performClick();
        assertFalse(agreement.isShowing());

        about.findViewById(R.id.call).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent dial = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:021-55501234", dial.getDataString());

        about.findViewById(R.id.email).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:service@pets.example", mail.getDataString());

        about.findViewById(R.id.websit_layout).performClick();
        WebViewActivity site = TestSupport.follow(about, WebViewActivity.class);
        String url = shadowOf((WebView) site.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(fetch(url).contains("宠爱官方网站"));
    }

    /** What a browser gets at the url. */
    private static String fetch(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Hands a finished screen's result to the one that started it for a result. */
    private static void returnResult(Activity caller, Activity started) {
        assertTrue(started.isFinishing());
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** Taps the photo, chooses 相册 in the popup and answers the picker with an image. */
    private void pickPhoto(Activity activity, int imageId, int n) throws Exception {
        activity.findViewById(imageId).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.getContentView().findViewById(R.id.btn_pick_delete).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File image = new File(activity.getFilesDir(), "pick" + n + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /** A screen's private field (to wait for a reply that shows nothing). */
    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
