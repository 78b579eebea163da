/*
 * Robolectric tests that drive login, registration, password reset, the home screen's login gate
 * and the stored login at start. Each test fills fields and clicks views on real activities, then
 * checks the toasts, dialogs, started intents and preferences those screens leave behind. setUp
 * gives every test a fresh Backend from TestSupport, whose store the tests seed with users and
 * read back for codes and accounts. The logIn, sendCode and badPhoneRefused helpers wrap the
 * type-then-click steps, and call() drives AsyncHttpUtils directly. Server replies come back
 * asynchronously, so assertions wait through await or awaitToast first.
 */
package com.quavitia;

import static com.quavitia.TestSupport.type;
import static com.quavitia.TestSupport.await;
import static com.quavitia.TestSupport.awaitToast;
import static com.quavitia.TestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.BaseRequestCallback;
import com.tencent.android.tpush.XGPushConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.LinkedHashMap;
import java.util.Map;

import backend.Backend;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * The one number every test registers, logs in and asks codes for; sendCode looks its code up
     * under PHONE + "/" + type.
     */
    private static final String PHONE = "13800138000";
    /**
     * Replaced in setUp before every test, so users and codes from one test are never seen by the
     * next.
     */
    private Backend backend;
    private Context app;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        app = RuntimeEnvironment.getApplication();
    }


    /**
     * Builds a new LoginActivity on every call, so a test that logs in twice gets two screens. It
     * does not wait for the reply: callers await isFinishing on success or a dialog on refusal.
     */
    private LoginActivity logIn(String phone, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.phone_edit, phone);
        type(login, R.id.pwd_edit, password);
        login.findViewById(R.id.confirm_btn).performClick();
        return login;
    }

    /**
     * Falls back to "" for a key never written, so assertEquals("", prefs("userId")) is the check
     * that no login was stored.
     */
    private String prefs(String key) {
        return PreferenceUtils.getPrefString(app, key, "");
    }

    /** Sends the code on the RegisterActivity's fragment and answers the one the server made. */
    private String sendCode(RegisterActivity register, String type) {
        // Clears earlier toasts, so awaitToast below cannot be satisfied by a toast shown before
        // this send.
        ShadowToast.reset();
        type(register, R.id.phone_edit, PHONE);
        register.findViewById(R.id.send_code_img).performClick();
        awaitToast("验证码已发送，请注意查收");
        // The server keeps one code per phone and type; type "1" is the registration code and "2"
        // the forgotten-password code, as register and resetForgottenPassword use them.
        return backend.store.codes.get(PHONE + "/" + type).code;
    }

    /** A malformed phone gets no code: the message shows and 发送 stays. */
    private void badPhoneRefused(RegisterActivity screen) {
        type(screen, R.id.phone_edit, "12345678901");
        screen.findViewById(R.id.send_code_img).performClick();
        awaitToast("您输入的手机号格式不对");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.send_code_img).getVisibility());
    }

    /** B1: phone and password log in; the prefs hold the user and the screen closes. */
    @Test
    public void logInStoresTheUser() {
        Store.User user = backend.store.addUser(PHONE, "secret1", "阿花");
        LoginActivity login = logIn(PHONE, "secret1");
        // The prefs are read only after the screen finishes, because the login reply arrives on
        // another thread.
        await(login::isFinishing);
        assertEquals(user.userId, prefs("userId"));
        // The keys are spelled as the app writes them ("phoneNumbre", "nikeName"), so these reads
        // must keep that spelling.
        assertEquals(PHONE, prefs("phoneNumbre"));
        assertEquals("secret1", prefs("passWord"));
        assertEquals("阿花", prefs("nikeName"));
    }

    /** B1 errors: an empty field shows its toast, a wrong password the server's message in a dialog. */
    @Test
    public void logInErrors() {
        backend.store.addUser(PHONE, "secret1", "阿花");
        // No await here: empty fields are refused with a toast before any request goes out, so the
        // toast is already there.
        logIn("", "secret1");
        assertTrue(ShadowToast.showedToast("请输入手机号码!"));
        logIn(PHONE, "");
        assertTrue(ShadowToast.showedToast("请输入密码!"));

        // A wrong password does reach the server, and its refusal text "密码错误" comes back in an
        // AlertDialog rather than a toast.
        LoginActivity login = logIn(PHONE, "wrong");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("密码错误", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(login.isFinishing());
        // An empty userId shows the refused login stored nothing.
        assertEquals("", prefs("userId"));
    }

    /** B2: 新用户 → code → 注册; the agreement shows; the new user can log in. */
    @Test
    public void register() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.new_user).performClick();
        RegisterActivity register = follow(login, RegisterActivity.class);

        TextView agreementLink = register.findViewById(R.id.tv_spannable);
        Spanned text = (Spanned) agreementLink.getText();
        // The agreement link is the first ClickableSpan in the text, so calling its onClick does
        // what a tap on the link would.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(agreementLink);
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((TextView) agreement.findViewById(R.id.tv_agreement)).getText().toString().contains("宠爱用户协议"));
        // The agreement dialog's button is pressed before the code is sent, the order a user would
        // follow.
        agreement.findViewById(R.id.btn_agreement).performClick();

        String code = sendCode(register, "1");
        type(register, R.id.code_edit, code);
        type(register, R.id.pwd_edit, "secret1");
        register.findViewById(R.id.confirm_btn).performClick();
        awaitToast("注册成功");
        assertTrue(register.isFinishing());

        // The new account logs in through the same screen and path as logInStoresTheUser.
        LoginActivity again = logIn(PHONE, "secret1");
        await(again::isFinishing);
        assertEquals(backend.store.userByPhone(PHONE).userId, prefs("userId"));
    }

    /** B3: 忘记密码 → code → ResetPwdActivity → the new password logs in, the old one doesn't. */
    @Test
    public void resetForgottenPassword() {
        backend.store.addUser(PHONE, "old111", "阿花");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_pwd).performClick();
        RegisterActivity register = follow(login, RegisterActivity.class);
        // Type "2" is the forgotten-password code that the forget_pwd entry asks for.
        type(register, R.id.code_edit, sendCode(register, "2"));
        register.findViewById(R.id.confirm_btn).performClick();
        // Confirm starts ResetPwdActivity only after the server has checked the code.
        // peekNextStartedActivity waits for that start without consuming it, so follow can still
        // take it.
        await(() -> shadowOf(register).peekNextStartedActivity() != null);
        ResetPwdActivity reset = follow(register, ResetPwdActivity.class);

        type(reset, R.id.pwd_edit, "new222");
        type(reset, R.id.re_pwd_edit, "new222");
        reset.findViewById(R.id.confirm_btn).performClick();
        awaitToast("密码修改成功");
        Intent main = shadowOf(reset).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // A successful reset also writes the new password into the preferences.
        assertEquals("new222", prefs("passWord"));

        // The old password must now be refused: a dialog shows and userId stays empty.
        logIn(PHONE, "old111");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("", prefs("userId"));
        LoginActivity again = logIn(PHONE, "new222");
        await(again::isFinishing);
        assertEquals(backend.store.userByPhone(PHONE).userId, prefs("userId"));
    }

    /** The home screen's entries other than the mall open LoginActivity (no tag) until someone logs in. */
    @Test
    public void loginGate() {
        // setUp logs no one in, so the gated entries must send the user to LoginActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_pet_circle).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.hasExtra("tag"));

        main.findViewById(R.id.main_mall).performClick();
        next = shadowOf(main).getNextStartedActivity();
        // The mall may start nothing or some other screen; the only requirement is that it does
        // not start LoginActivity.
        assertTrue(next == null || !next.getComponent().getClassName().equals(LoginActivity.class.getName()));

        // TestSupport.login creates the user and stores the login, after which the person centre
        // is no longer gated.
        TestSupport.login(backend, PHONE, "secret1", "阿花");
        main.findViewById(R.id.main_person_center).performClick();
        next = shadowOf(main).getNextStartedActivity();
        assertTrue(next == null || !next.getComponent().getClassName().equals(LoginActivity.class.getName()));
    }

    /** A2: a later start logs in again in the background with the stored phone, password and push token. */
    @Test
    public void storedLoginAtStart() {
        Store.User user = TestSupport.login(backend, PHONE, "secret1", "阿花");
        // Marks the first start as past, so WelcomeActivity takes the later-start path described
        // above.
        PreferenceUtils.setPrefBoolean(app, "isFirstTime", false);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Waits until the token the server recorded for the user equals the device's push token,
        // which shows the background login sent it.
        await(() -> XGPushConfig.getToken(app).equals(user.token));
        assertEquals("Android", user.platform);
        assertFalse(ShadowToast.showedToast("请求数据出错......"));
    }

    /** A wrong code, an unticked agreement or a malformed phone is refused: no user is registered, no code is sent, no reset screen opens. */
    @Test
    public void wrongCodeRefused() {
        // The "state" extra chooses the mode: "1" registers and "2" checks a code for a forgotten
        // password.
        Intent state1 = new Intent(app, RegisterActivity.class).putExtra("state", "1");
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, state1).setup().get();
        badPhoneRefused(register);
        String code = sendCode(register, "1");
        // Picks a code that surely differs from the real one: "111111" if the server made
        // "000000", otherwise "000000".
        type(register, R.id.code_edit, code.equals("000000") ? "111111" : "000000");
        type(register, R.id.pwd_edit, "secret1");
        register.findViewById(R.id.confirm_btn).performClick();
        awaitToast("验证码错误");
        assertNull(backend.store.userByPhone(PHONE));
        // Unticks the agreement. With the correct code now typed, confirm must still not open a
        // showing dialog.
        register.findViewById(R.id.iv_checkbox).performClick();
        type(register, R.id.code_edit, code);
        register.findViewById(R.id.confirm_btn).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The forgotten-password half runs for a phone that is already registered.
        backend.store.addUser(PHONE, "old111", "阿花");
        Intent state2 = new Intent(app, RegisterActivity.class).putExtra("state", "2");
        RegisterActivity forgot = Robolectric.buildActivity(RegisterActivity.class, state2).setup().get();
        badPhoneRefused(forgot);
        code = sendCode(forgot, "2");
        // Clears the "验证码错误" toast from the register half, so the next awaitToast can only pass on
        // a new refusal.
        ShadowToast.reset();
        // Appending "9" yields a seven-character code that can never match the six the server
        // made.
        type(forgot, R.id.code_edit, code + "9");
        forgot.findViewById(R.id.confirm_btn).performClick();
        awaitToast("验证码错误");
        assertNull(shadowOf(forgot).getNextStartedActivity());
    }

    /** AsyncHttpUtils: success false (boolean or text) → failure(msg, else errorMsg); else success gets
     *  the body (loadData) or the data member ("" if absent, loadMallData); a bad reply → failure. */
    @Test
    public void envelopeSplit() {
        // Each route answers one shape of reply. Backend.fail builds a reply with success false
        // and the given msg.
        backend.route("/t/refused", r -> Backend.fail("余额不足"));
        backend.route("/t/refusedText", r -> {
            // Here success is the text "false" and msg is null, so the client must fall back to
            // errorMsg and report "参数错误".
            Map<String, Object> reply = Backend.fail(null);
            reply.put("success", "false");
            reply.put("errorMsg", "参数错误");
            return reply;
        });
        // A reply with no success member counts as success. loadData passes the whole body and
        // loadMallData only its data member, as the asserts below show.
        backend.route("/t/bare", r -> rawJson("{\"msg\":\"ok\",\"data\":{\"list\":[1]}}"));
        // With no data member, loadMallData passes "" to success.
        backend.route("/t/noData", r -> rawJson("{\"success\":true,\"msg\":\"ok\"}"));
        // A non-JSON page gets the same network-failure message as the unrouted "nowhere" URL.
        backend.route("/t/page", r -> "<html>维护中</html>");
        String base = "http://www.server.example:30154/t/";

        assertEquals("failure 余额不足", call(false, base + "refused"));
        assertEquals("failure 参数错误", call(false, base + "refusedText"));
        assertEquals("success {\"msg\":\"ok\",\"data\":{\"list\":[1]}}", call(false, base + "bare"));
        assertEquals("success {\"list\":[1]}", call(true, base + "bare"));
        assertEquals("success ", call(true, base + "noData"));
        assertEquals("failure 网络连接失败，请稍后重试", call(false, base + "page"));
        assertEquals("failure 网络连接失败，请稍后重试", call(false, base + "nowhere"));
    }

    /**
     * Wraps the text as a Raw reply with its own content type, so the client receives exactly this
     * JSON, as the "bare" asserts expect.
     */
    private static Backend.Raw rawJson(String json) {
        return new Backend.Raw("application/json", json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    /**
     * The callback writes into a one-slot array, because the anonymous class cannot assign a
     * local. Whichever of failure or success runs first sets the slot, and await polls until it is
     * set.
     */
    private String call(boolean mall, String url) {
        final String[] result = new String[1];
        BaseRequestCallback callback = new BaseRequestCallback() {
            @Override
            public void failure(String message) {
                result[0] = "failure " + message;
            }

            @Override
            public void success(String data) {
                result[0] = "success " + data;
            }
        };
        Map<String, String> params = new LinkedHashMap<>();
        // Both loaders get the same single userId parameter, so the only difference between calls
        // is the URL and the reply handling.
        params.put("userId", "1");
        if (mall) {
            AsyncHttpUtils.loadMallData(app, url, params, callback);
        } else {
            AsyncHttpUtils.loadData(app, url, params, callback);
        }
        await(() -> result[0] != null);
        return result[0];
    }
}
