/*
 * Robolectric tests drive the personal-centre screens through real clicks against an in-process
 * backend, then check both what the screens show and what the backend's store holds afterwards.
 * Each test seeds the store directly, opens the centre through the home screen with the centre(),
 * profile() or settings() helpers, and follows started activities screen by screen. Child screens
 * opened for a result only report back when the test hands their result to the caller with
 * returnResult. Photo choices go through pickPhoto, which writes a real JPEG and answers the
 * picker intent with its file Uri.
 */
package com.quavitia;

import static com.quavitia.TestSupport.text;
import static com.quavitia.TestSupport.await;
import static com.quavitia.TestSupport.awaitText;
import static com.quavitia.TestSupport.awaitToast;
import static com.quavitia.TestSupport.follow;
import static com.quavitia.TestSupport.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quavitia.eventorother.EventActivity;
import com.quavitia.mall.OrderListActivity;
import com.quavitia.mall.ShippingAddressActivity;
import com.quavitia.newpetfile.MemberLevelActivity;
import com.quavitia.newpetfile.PersonCenterNewActivity;
import com.quavitia.permission.PermissionStateActivity;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.view.WebViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import backend.Backend;
import backend.Store;

/** The personal centre, profile, verification, fans, messages, check-in, settings, about and the campaign page. */
@RunWith(RobolectricTestRunner.class)
public class PersonalTest {
    /**
     * Backend built fresh for each test in setUp; tests reach into its store to seed users,
     * follows and messages and to inspect what the screens sent.
     */
    private Backend backend;
    /**
     * The logged-in user; tests set its fields before a screen is opened, and read them back to
     * see what the server stored.
     */
    private Store.User me;

    /**
     * Runs before every test, so each one starts with an empty store holding only the logged-in
     * user.
     */
    @Before
    public void setUp() {
        backend = TestSupport.backend();
        me = TestSupport.login(backend, "13800000001", "123456", "小明");
    }

    /** B5: the home screen's entry opens the centre with follows, fans, level, pets, 口粮, messages and check-in days. */
    @Test
    public void personalCentre() {
        // Only follows, a pet, the user's fields and one message are seeded; every expected number
        // below follows from these rows.
        Store.User a = backend.store.addUser("13800000002", "123456", "小红");
        Store.User b = backend.store.addUser("13800000003", "123456", "小刚");
        // me follows a and b, so the follow count is 2; a follows me back, so the fan count is 1.
        follows(me, a);
        follows(me, b);
        follows(a, me);
        Store.Pet pet = new Store.Pet();
        pet.petId = 7;
        pet.userId = me.userId;
        // A single pet owned by me gives the "1份宠物档案" line.
        backend.store.pets.put(pet.petId, pet);
        me.gold = 12.5;
        me.grade = 2;
        me.checkIndays = 3;
        backend.store.addMessage(me.userId, a.userId, "小红关注了你");

        PersonCenterNewActivity centre = centre().get();
        assertEquals("2", text(centre, R.id.tv_follow));
        assertEquals("1", text(centre, R.id.tv_fans));
        assertEquals("Lv.2", text(centre, R.id.tv_grade));
        assertEquals("1份宠物档案", text(centre, R.id.tv_pet_file));
        assertEquals("12.5g", text(centre, R.id.tv_granary));
        // The one message seeded just above gives the unread count of 1.
        assertEquals("1", text(centre, R.id.tv_massage));
        assertEquals("您已经签到了3天", text(centre, R.id.tv_sign));
    }

    /** B7: from the centre's avatar: avatar from the gallery (uploaded), nickname, sex, birthday, city and job go to modifyUser; the centre and the profile show them after. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start runs: pictures are decoded for real
    public void editProfile() throws Exception {
        // Native graphics mode lets the chosen JPEG really be decoded when pickPhoto hands it to
        // the profile.
        PersonCenterNewActivity centre = centre().get();
        centre.findViewById(R.id.iv_erson).performClick();
        PersonDataActivity data = follow(centre, PersonDataActivity.class);
        EditText nick = data.findViewById(R.id.nickname_edit);
        // The nickname is replaced only after the loaded value has arrived, so the load cannot
        // overwrite the new text.
        await(() -> nick.getText().toString().equals("小明"));
        nick.setText("小红");
        pickPhoto(data, R.id.user_head_layout, "head.jpg");

        data.findViewById(R.id.sexy_layout).performClick();
        ListView sexes = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_choose);
        // Row 1 of the sex list is the choice that is stored as "2" and later shown as "女", per
        // the assertions below.
        sexes.performItemClick(null, 1, 1);

        data.findViewById(R.id.birthday_layout).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is May; the stored birthday therefore
        // reads "1990-5-20".
        date.updateDate(1990, 4, 20);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        data.findViewById(R.id.city_layout).performClick();
        ChooseCityActivity city = follow(data, ChooseCityActivity.class);
        ((ListView) city.findViewById(R.id.type_listview)).performItemClick(null, 1, 1);
        ((ListView) city.findViewById(R.id.name_listview)).performItemClick(null, 3, 3);
        // Without handing back the city screen's result, the profile would never see the chosen
        // city.
        returnResult(data, city);

        data.findViewById(R.id.zhiye_layout).performClick();
        PetTypeActivity job = follow(data, PetTypeActivity.class);
        ((ListView) job.findViewById(R.id.name_listview)).performItemClick(null, 1, 1);
        returnResult(data, job);

        data.findViewById(R.id.confirm_layout).performClick();
        // The success toast must appear before the stored fields are checked; the profile then
        // closes itself.
        awaitToast("已成功更新了个人资料!");
        assertTrue(data.isFinishing());
        assertEquals("小红", me.nickName);
        assertEquals("2", me.sex);
        assertEquals("1990-5-20", me.birthday);
        assertEquals("天津市南开区", me.city);
        assertEquals("产品经理", me.work);
        // Exactly one upload is expected, so the first key of the uploads map is the avatar's
        // stored name, and the saved head path ends with it.
        assertTrue(me.head.endsWith(backend.store.uploads.keySet().iterator().next()));
        awaitText(centre.findViewById(R.id.tv_name), "小红");

        // A second profile is opened to prove the edits come back from the server, not from the
        // first screen's fields.
        centre.findViewById(R.id.iv_erson).performClick();
        PersonDataActivity again = follow(centre, PersonDataActivity.class);
        awaitText(again.findViewById(android.R.id.content), "天津市南开区");
        assertEquals("小红", ((EditText) again.findViewById(R.id.nickname_edit)).getText().toString());
        assertTrue(hasText(again.findViewById(android.R.id.content), "产品经理"));
        assertTrue(hasText(again.findViewById(android.R.id.content), "女"));
    }

    /** Rules: an empty nickname, or a city never chosen, is refused before anything is sent. */
    @Test
    public void emptyNicknameRefused() {
        // Sex and birthday are filled so that only the nickname and the city can fail validation.
        me.sex = "1";
        me.birthday = "1990-5-20";
        me.city = null;
        PersonCenterNewActivity centre = centre().get();
        centre.findViewById(R.id.iv_erson).performClick();
        PersonDataActivity data = follow(centre, PersonDataActivity.class);
        EditText nick = data.findViewById(R.id.nickname_edit);
        await(() -> nick.getText().toString().equals("小明"));
        nick.setText("");
        // The nickname is checked first: with both empty, the nickname toast appears and nothing
        // is stored.
        data.findViewById(R.id.confirm_layout).performClick();
        awaitToast("请填写昵称");
        assertFalse(data.isFinishing());
        assertEquals("小明", me.nickName);
        nick.setText("小明");
        // With the nickname restored, the still-missing city is the next rule that refuses the
        // save.
        data.findViewById(R.id.confirm_layout).performClick();
        awaitToast("请选择城市");
        assertNull(me.city);
    }

    /** B8: from the profile: name, ID number, phone and both ID photos (each uploaded) go to applycertificate; the state reads under review, approved a day later. */
    @Test
    public void realNameVerification() throws Exception {
        PersonDataActivity data = profile();
        TextView state = data.findViewById(R.id.authentication_textview);
        // The profile first shows the unverified state before the verification screen is opened.
        await(() -> state.getText().toString().equals("您还没有进行实名认证"));
        data.findViewById(R.id.authentication_layout).performClick();
        AuthenticationActivity auth = follow(data, AuthenticationActivity.class);
        ((EditText) auth.findViewById(R.id.et_real_name)).setText("王小明");
        ((EditText) auth.findViewById(R.id.et_id_number)).setText("11010519491231002X");
        ((EditText) auth.findViewById(R.id.et_phone_number)).setText("13800000001");
        pickPhoto(auth, R.id.img_front, "front.jpg");
        // The uploaded URL is kept only in a private field and nothing on screen changes, so the
        // test polls the field until it is no longer empty.
        await(() -> !"".equals(field(auth, "frontPicUrl")));
        pickPhoto(auth, R.id.img_back, "back.jpg");
        await(() -> !"".equals(field(auth, "backPicUrl")));
        auth.findViewById(R.id.confirm_btn).performClick();
        await(auth::isFinishing);
        // The profile learns of the submission only once the verification screen's result is
        // handed back.
        returnResult(data, auth);

        Store.Verification v = backend.store.verifications.get(me.userId);
        assertEquals("王小明", v.name);
        assertEquals("11010519491231002X", v.idnumber);
        // Each photo is uploaded separately, so the two stored names differ and both keep the .jpg
        // ending.
        assertTrue(v.pic1.endsWith(".jpg") && v.pic2.endsWith(".jpg") && !v.pic1.equals(v.pic2));
        await(() -> state.getText().toString().equals("审核中"));
        data.findViewById(R.id.authentication_layout).performClick();
        // While under review, opening the row leads to the state screen showing the review image
        // and not the failure one.
        PermissionStateActivity review = follow(data, PermissionStateActivity.class);
        assertEquals(View.VISIBLE, review.findViewById(R.id.iv_under_review).getVisibility());
        assertEquals(View.GONE, review.findViewById(R.id.iv_failure).getVisibility());

        // 24 × 3600 × 1000 ms = 86,400,000 ms, one day on the backend's clock, after which the
        // verification reads as approved.
        backend.advanceClock(24 * 3600 * 1000L);
        // A fresh profile is opened to read the state after the clock moves, rather than reusing
        // the earlier label.
        TextView later = profile().findViewById(R.id.authentication_textview);
        await(() -> later.getText().toString().equals("已认证"));
    }

    /** Rule: an empty ID number is refused before anything is sent. */
    @Test
    public void emptyIdNumberRefused() {
        PersonDataActivity data = profile();
        // Waits for the verification state to load so the row click is not raced by the initial
        // request.
        await(() -> !text(data, R.id.authentication_textview).isEmpty());
        data.findViewById(R.id.authentication_layout).performClick();
        AuthenticationActivity auth = follow(data, AuthenticationActivity.class);
        ((EditText) auth.findViewById(R.id.et_real_name)).setText("王小明");
        ((EditText) auth.findViewById(R.id.et_phone_number)).setText("13800000001");
        auth.findViewById(R.id.confirm_btn).performClick();
        // The toast is asserted without waiting, so the refusal has to happen synchronously on the
        // click, before any request.
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("请填写身份证号"));
        assertFalse(auth.isFinishing());
        assertNull(backend.store.verifications.get(me.userId));
    }

    /** B9: the centre's level opens my level with the progress to the next one and the experience log. */
    @Test
    public void memberLevel() {
        // The user starts at 250 experience and level 2; the check-in below adds 10, and the
        // screen is expected to show 60 progress and Lv:3 as the next level.
        me.exp = 250;
        me.grade = 2;
        PersonCenterNewActivity centre = centre().get();
        centre.findViewById(R.id.rl_sign).performClick();
        // The check-in is completed first so that the experience log has a "每日签到" entry to list.
        await(() -> me.checkIndays == 1);
        centre.findViewById(R.id.grade).performClick();
        MemberLevelActivity level = follow(centre, MemberLevelActivity.class);
        awaitText(level.findViewById(R.id.level_listview), "每日签到");
        assertEquals("02", text(level, R.id.level_textview));
        assertEquals(60, ((SeekBar) level.findViewById(R.id.sk)).getProgress());
        assertEquals("Lv:3", text(level, R.id.tv_right));
        assertTrue(hasText(level.findViewById(R.id.level_listview), "获得10经验"));
    }

    /** B10: a fan followed back from my fans, a followee dropped from my follows; both lists and the server follow. */
    @Test
    public void fansAndFollows() {
        Store.User a = backend.store.addUser("13800000002", "123456", "小红");
        Store.User b = backend.store.addUser("13800000003", "123456", "小刚");
        // a is a fan of me, and me follows b only; a appears in the fans list, b in the follows
        // list.
        follows(a, me);
        follows(me, b);
        PersonCenterNewActivity centre = centre().get();

        centre.findViewById(R.id.fans).performClick();
        FansActivity fans = follow(centre, FansActivity.class);
        ListView fanList = fans.findViewById(R.id.lv_fans);
        awaitText(fanList, "小红");
        View button = fanList.getChildAt(0).findViewById(R.id.edit_textview);
        // A fan not yet followed back offers "加入关注"; after the click the row switches to "取消关注".
        assertEquals("加入关注", ((TextView) button).getText().toString());
        button.performClick();
        awaitText(fanList, "取消关注");
        assertTrue(following(me, a));

        centre.findViewById(R.id.follow).performClick();
        FansActivity followed = follow(centre, FansActivity.class);
        ListView list = followed.findViewById(R.id.lv_fans);
        awaitText(list, "小刚");
        // Two rows: b from the seed, and a from the follow-back just done.
        assertEquals(2, list.getAdapter().getCount());
        // The row is looked up by name because the list order of the two followees is not fixed by
        // the test.
        rowOf(list, "小刚").findViewById(R.id.edit_textview).performClick();
        // Dropping b removes the row, leaving only a, whose row must still be present.
        await(() -> list.getAdapter().getCount() == 1);
        assertFalse(following(me, b));
        assertTrue(hasText(list, "小红"));
    }

    /** Rule: following, dropping and following again counts the follow once. */
    @Test
    public void followCountedOnce() {
        Store.User a = backend.store.addUser("13800000002", "123456", "小红");
        follows(a, me);
        PersonCenterNewActivity centre = centre().get();
        centre.findViewById(R.id.fans).performClick();
        FansActivity fans = follow(centre, FansActivity.class);
        ListView list = fans.findViewById(R.id.lv_fans);
        awaitText(list, "加入关注");
        // Follow, drop, follow again; each click waits for the button label to flip so the next
        // click acts on the new state.
        list.getChildAt(0).findViewById(R.id.edit_textview).performClick();
        awaitText(list, "取消关注");
        list.getChildAt(0).findViewById(R.id.edit_textview).performClick();
        awaitText(list, "加入关注");
        list.getChildAt(0).findViewById(R.id.edit_textview).performClick();
        awaitText(list, "取消关注");

        int rows = 0;
        // Rows are counted whether active or not, so a count of 1 proves the second follow reused
        // the first row instead of adding another.
        for (Store.Follow f : backend.store.follows) {
            rows += f.fanId.equals(me.userId) && f.followeeId.equals(a.userId) ? 1 : 0;
        }
        assertEquals(1, rows);
        assertTrue(following(me, a));
        centre.findViewById(R.id.follow).performClick();
        ListView followed = follow(centre, FansActivity.class).findViewById(R.id.lv_fans);
        awaitText(followed, "小红");
        // The follows list must also show a only once.
        assertEquals(1, followed.getAdapter().getCount());
    }

    /** B11: the centre's unread count; opening the messages lists them and marks them read. */
    @Test
    public void messages() {
        Store.User a = backend.store.addUser("13800000002", "123456", "小红");
        follows(a, me);
        backend.store.addMessage(me.userId, a.userId, "小红关注了你");
        // The controller is kept, not just the activity, so the centre can be paused and resumed
        // later.
        ActivityController<PersonCenterNewActivity> controller = centre();
        PersonCenterNewActivity centre = controller.get();
        assertEquals("1", text(centre, R.id.tv_massage));

        centre.findViewById(R.id.rl_massage).performClick();
        MessageActivity messages = follow(centre, MessageActivity.class);
        awaitText(messages.findViewById(R.id.msg_listview), "小红关注了你");
        // Opening the message list is expected to mark the single seeded message read (status 1)
        // on the server.
        await(() -> backend.store.messages.get(0).status == 1);
        // The centre is paused and resumed on the same instance, not rebuilt, before its count is
        // expected to drop to 0.
        controller.pause().resume();
        await(() -> text(centre, R.id.tv_massage).equals("0"));
    }

    /** B12: 签到 in the centre shows the server's message and the days. */
    @Test
    public void dailyCheckIn() {
        PersonCenterNewActivity centre = centre().get();
        centre.findViewById(R.id.rl_sign).performClick();
        awaitText(centre.findViewById(R.id.tv_sign), "您已经签到了1天");
        // The server's message is read from the last dialog; a fresh user gains 10 experience from
        // one check-in.
        assertEquals("签到成功，获得10经验值", dialogMessage());
        assertEquals(10, me.exp);
    }

    /** Rule: a second check-in the same day is refused with the server's message; the next day counts again. */
    @Test
    public void secondCheckInSameDayRefused() {
        PersonCenterNewActivity centre = centre().get();
        centre.findViewById(R.id.rl_sign).performClick();
        awaitText(centre.findViewById(R.id.tv_sign), "您已经签到了1天");
        centre.findViewById(R.id.rl_sign).performClick();
        // The refusal text arrives asynchronously, so the dialog is polled until it shows the
        // server's message.
        await(() -> "您今天已经签到过了，明天再来吧".equals(dialogMessage()));
        // The refused second check-in leaves the day count at 1.
        assertEquals(1, me.checkIndays);

        // Moving the backend clock one day, 86,400,000 ms, makes the next check-in count as a new
        // day, giving 2.
        backend.advanceClock(24 * 3600 * 1000L);
        centre.findViewById(R.id.rl_sign).performClick();
        awaitText(centre.findViewById(R.id.tv_sign), "您已经签到了2天");
    }

    /** C1: each settings row opens what it names. */
    @Test
    public void settingsRows() {
        SettingActivity setting = settings();
        // Each pair is a row label and the activity class its click must start.
        Object[][] rows = {{"个人资料", PersonDataActivity.class}, {"收货地址", ShippingAddressActivity.class},
                {"我的订单", OrderListActivity.class}, {"邀请好友", InviteFriendsActivity.class},
                {"技巧说明", Technicalnote.class}, {"关于我们", AboutActivity.class}};
        for (Object[] row : rows) {
            click(setting, (String) row[0]);
            // getNextStartedActivity removes the intent from the queue, so each loop pass sees
            // only the intent its own row started.
            Intent next = shadowOf(setting).getNextStartedActivity();
            assertEquals(((Class<?>) row[1]).getName(), next.getComponent().getClassName());
        }
        // Feedback starts no screen; it only shows a toast.
        click(setting, "意见反馈");
        assertTrue(org.robolectric.shadows.ShadowToast.showedToast("敬请期待"));
    }

    /** C2: 技巧说明 pages through the five tips. */
    @Test
    public void usageTips() {
        SettingActivity setting = settings();
        click(setting, "技巧说明");
        Technicalnote tips = follow(setting, Technicalnote.class);
        ViewPager pager = tips.findViewById(R.id.vp_technicalnote);
        assertEquals(5, pager.getAdapter().getCount());
        // Index 4 is the last of the five pages; jumping there without animation and idling the
        // looper lets the pager settle on it.
        pager.setCurrentItem(4, false);
        ShadowLooper.idleMainLooper();
        assertEquals(4, pager.getCurrentItem());
        assertEquals("技巧说明", text(tips, R.id.top_title));
    }

    /** C3: about shows the agreement, opens the dialer with the service number, the mail app, and the website in the app. */
    @Test
    public void aboutScreen() throws Exception {
        SettingActivity setting = settings();
        click(setting, "关于我们");
        AboutActivity about = follow(setting, AboutActivity.class);
        about.findViewById(R.id.agreement_layout).performClick();
        android.app.AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        // The agreement dialog's own button must close it.
        assertTrue(((TextView) agreement.findViewById(R.id.tv_agreement)).getText().toString().contains("宠爱用户协议"));
        agreement.findViewById(R.id.btn_agreement).performClick();
        assertFalse(agreement.isShowing());

        about.findViewById(R.id.call).performClick();
        // The call needs confirmation; only the positive button, followed by idling the looper,
        // starts the dialer.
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
        WebViewActivity site = follow(about, WebViewActivity.class);
        String url = shadowOf((WebView) site.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The website page is fetched from the WebView's last loaded url to check its content,
        // since the shadow WebView renders nothing.
        assertTrue(fetch(url).contains("宠爱官方网站"));
    }

    /** C5: 清除缓存, once confirmed, leaves the cache and the copied pictures empty. */
    @Test
    public void clearCache() throws Exception {
        SettingActivity setting = settings();
        // One file in the app cache and one in the external camera folder, both empty, stand for
        // the two kinds of data that must go.
        File cached = new File(setting.getCacheDir(), "uil-images/1.jpg");
        File copied = new File(Environment.getExternalStorageDirectory(), "quarter/camera/2.jpg");
        for (File f : new File[]{cached, copied}) {
            f.getParentFile().mkdirs();
            new FileOutputStream(f).close();
        }
        click(setting, "清除缓存");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        awaitToast("缓存已清除");
        assertFalse(cached.exists());
        assertFalse(copied.exists());
        // The cache directory is also checked as a whole, so even the image cache subfolder must
        // be removed.
        assertEquals(0, setting.getCacheDir().list().length);
    }

    /** B4: 退出登录 clears the login, closes the screens behind and opens the login screen. */
    @Test
    public void logOut() {
        // The whole chain from the home screen is built here, since the check is that every screen
        // behind settings is finished.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_person_center).performClick();
        PersonCenterNewActivity centre = follow(main, PersonCenterNewActivity.class);
        centre.findViewById(R.id.rl_setting).performClick();
        SettingActivity setting = follow(centre, SettingActivity.class);
        setting.findViewById(R.id.loginout_layout).performClick();
        ShadowLooper.idleMainLooper();

        // An empty string as the fallback means the stored userId is either removed or set empty;
        // both pass.
        assertEquals("", PreferenceUtils.getPrefString(setting, "userId", ""));
        assertTrue(main.isFinishing() && centre.isFinishing() && setting.isFinishing());
        Intent login = shadowOf(setting).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // -1 is the fallback, so a missing "tag" extra fails the check.
        assertEquals(1, login.getIntExtra("tag", -1));
    }

    /** C8: the home screen's campaign entry shows this user's page from 30151; its share button shares the public page. */
    @Test
    public void campaignPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_event).performClick();
        EventActivity event = follow(main, EventActivity.class);
        WebView web = event.findViewById(R.id.wv_event);
        // The campaign page is fetched over the network from the url the WebView loaded, and must
        // carry my invite code and the share call.
        String page = fetch(shadowOf(web).getLastLoadedUrl());
        assertTrue(page, page.contains("我的邀请码：" + me.userId) && page.contains("window.Hide.share()"));

        // The JavaScript bridge is registered under the name "Hide"; its class is not known to the
        // test, so share() is called by reflection.
        Object bridge = shadowOf(web).getJavascriptInterface("Hide");
        bridge.getClass().getMethod("share").invoke(bridge);
        Intent chooser = shadowOf(event).getNextStartedActivity();
        // The chooser wraps the real send intent in EXTRA_INTENT; the shared text is taken from
        // that inner intent.
        String shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The link is taken from the first "http" to the end; if the text held no "http", indexOf
        // would return -1 and substring would throw.
        String link = shared.substring(shared.indexOf("http"));
        assertTrue(link, link.endsWith("/invitation/activity_info?userID=" + me.userId));
        // The public page must name me as the inviter when fetched with my userId.
        assertTrue(fetch(link).contains("邀请人：小明"));
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** The personal centre, opened from the home screen, with its data shown. */
    private ActivityController<PersonCenterNewActivity> centre() {
        // A fresh home screen is built on every call, so each helper call yields a separate
        // centre.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_person_center).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PersonCenterNewActivity.class.getName(), next.getComponent().getClassName());
        // The centre is built from the exact intent the home screen started, so any extras it
        // carries reach the centre.
        ActivityController<PersonCenterNewActivity> controller = Robolectric.buildActivity(PersonCenterNewActivity.class, next).setup();
        // Returns only once my nickname is shown, so callers see the centre with its data loaded.
        awaitText(controller.get().findViewById(R.id.tv_name), me.nickName);
        return controller;
    }

    /** The profile, opened from the centre's avatar. */
    private PersonDataActivity profile() {
        // Builds a new centre through centre(), so the profile always opens from a fresh screen
        // chain.
        PersonCenterNewActivity centre = centre().get();
        centre.findViewById(R.id.iv_erson).performClick();
        return follow(centre, PersonDataActivity.class);
    }

    /** The settings, opened from the centre. */
    private SettingActivity settings() {
        // Also goes through a new centre, as the settings row lives in the centre.
        PersonCenterNewActivity centre = centre().get();
        centre.findViewById(R.id.rl_setting).performClick();
        return follow(centre, SettingActivity.class);
    }

    /**
     * Adds a follow row straight into the store, without going through any screen; the active flag
     * is left at whatever the Follow class starts with.
     */
    private void follows(Store.User fan, Store.User followee) {
        Store.Follow f = new Store.Follow();
        f.fanId = fan.userId;
        f.followeeId = followee.userId;
        backend.store.follows.add(f);
    }

    /**
     * Only rows with active set count, so a dropped follow kept in the store reads as not
     * following.
     */
    private boolean following(Store.User fan, Store.User followee) {
        for (Store.Follow f : backend.store.follows) {
            if (f.active && f.fanId.equals(fan.userId) && f.followeeId.equals(followee.userId)) {
                return true;
            }
        }
        return false;
    }


    /** The message of the dialog shown last (android.support.v7.app.AlertDialog). */
    private static String dialogMessage() {
        // Returns null when no dialog has been shown yet; the callers expect the support-library
        // AlertDialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        return dialog == null ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Clicks the view showing exactly this text. */
    private static void click(Activity activity, String label) {
        // Searches the whole content view for a TextView whose text equals the label exactly.
        View view = find(activity.findViewById(android.R.id.content), label);
        // performClick returns true only when a click listener ran, so a label with no handler
        // fails too, with the label in the message.
        assertTrue("no " + label, view != null && view.performClick());
    }

    /**
     * Depth-first pre-order search: the first matching view in layout order wins; exact equality,
     * not contains.
     */
    private static View find(View view, String label) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(label)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Only laid-out child rows are searched, not every adapter item; rows scrolled out of view are
     * not found.
     */
    private static View rowOf(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        // Failing as an assertion keeps a missing row reported as a test failure rather than a
        // null pointer later.
        throw new AssertionError("no row " + text);
    }

    /** Hands a finished screen's result to the one that started it for a result. */
    private static void returnResult(Activity caller, Activity started) {
        // The started screen must have finished; otherwise its result is not final.
        assertTrue(started.isFinishing());
        // The started screen's own intent identifies which startActivityForResult request the
        // result answers.
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** Taps the photo, chooses 相册 in the popup and answers the picker with an image. */
    private static void pickPhoto(Activity activity, int imageId, String name) throws Exception {
        activity.findViewById(imageId).performClick();
        // The photo choice popup is looked up application-wide, as the latest popup window shown.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The btn_pick_delete button is the gallery (相册) choice, and it must start an ACTION_PICK
        // request for a result.
        popup.getContentView().findViewById(R.id.btn_pick_delete).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File image = new File(activity.getFilesDir(), name);
        // A small 40×30 bitmap filled with one colour, written as a real JPEG at quality 90 into
        // the app's files directory.
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(image)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picker is answered with RESULT_OK and a file Uri to the image, as a gallery app
        // would return.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /** A screen's private field (to wait for a reply that shows nothing). */
    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the exact runtime class, so a field declared in a
        // superclass would not be found.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        // The fields read this way are private, so access has to be opened first.
        f.setAccessible(true);
        return f.get(owner);
    }

    /** What a browser gets at the url. */
    private static String fetch(String url) throws Exception {
        // Reads the whole response body and decodes it as UTF-8 so the Chinese text on the pages
        // compares correctly.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
