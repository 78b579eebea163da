/*
 * Exercises the pet transport screens against the backend. Each test resets the backend and logs a
 * user in, then creates waybills by posting the same form the app sends and moves them through
 * states by advancing the backend clock in TransportApi.STEP units. Screens are opened by clicking
 * from MainActivity and then building whichever activity was started, checked by class. The list
 * helpers select a tab, wait until that tab's fragment ListView holds the expected count, and
 * build rows from the adapter. Assertions cover shown texts, toasts and dialogs, the user's gold
 * and the backend store.
 */
package com.quavitia;

import static com.quavitia.TestSupport.text;
import static com.quavitia.TestSupport.await;
import static com.quavitia.TestSupport.awaitText;
import static com.quavitia.TestSupport.follow;
import static com.quavitia.TestSupport.hasText;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quavitia.granary.GranaryActivity;
import com.quavitia.market.activity.PetTypeActivity;
import com.quavitia.transport.TranSportActivity;
import com.quavitia.transport.TranSportAllFragment;
import com.quavitia.transport.TranSportCancelActivity;
import com.quavitia.transport.TranSportConfirmActivity;
import com.quavitia.transport.TranSportDetailsActivity;
import com.quavitia.transport.TranSportGreatFragment;
import com.quavitia.transport.TranSportLoadingFragment;
import com.quavitia.transport.TranSportPayActivity;
import com.quavitia.transport.TranSportSignActivity;
import com.quavitia.transport.TranSportUntreatedActivity;
import com.quavitia.transport.TransportInformationActivity;
import com.quavitia.transport.TransportMyWaybillActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import backend.Backend;
import backend.Store;
import backend.TransportApi;

@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    /**
     * Fragment classes indexed by tab position 0, 1, 2; list and shown match fragments by exact
     * class against this array, so its order must follow the TabLayout's tab order used by tab.
     */
    private static final Class<?>[] TABS = {TranSportAllFragment.class, TranSportLoadingFragment.class, TranSportGreatFragment.class};
    private Backend backend;
    /**
     * Tests set this user's gold directly to decide whether a payment succeeds or is refused.
     */
    private Store.User me;

    @Before
    public void setUp() {
        // Every test starts from the backend's reset state, so the list counts asserted below
        // depend only on the waybills the test itself creates.
        backend = TestSupport.backend();
        me = TestSupport.login(backend, "13800000001", "123456", "小明");
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** A form field or action sent to the stand-in as the app sends it; the reply body. */
    private static String post(String path, String... pairs) throws IOException {
        StringBuilder form = new StringBuilder();
        // Joins name/value pairs as name=value separated by &, URL-encoding both in UTF-8;
        // ("a","b","c","d") gives a=b&c=d, and with an odd count the last name is dropped because
        // i + 1 must stay in range.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            form.append(i == 0 ? "" : "&").append(URLEncoder.encode(pairs[i], "UTF-8")).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
        }
        HttpURLConnection c = (HttpURLConnection) new URL("http://www.transport-api.example:30153" + path).openConnection();
        // doOutput makes the connection a POST; the body is written before getInputStream, which
        // is what sends the request and waits for the reply.
        c.setDoOutput(true);
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // The loop stops when read returns -1 at end of stream; with a non-empty buffer read
            // returns at least one byte or -1.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /** A waybill applied for by me (as J1 sends it), then moved on by `steps` of the stand-in's clock; its billid. */
    private String waybill(String pet, int steps) throws IOException {
        // The weight of 5 and the insurance fee of 50.0 posted here are what the quoted fee of 400
        // in the later tests depends on.
        String reply = post("/Shipping_V1/add", "petType", pet, "departure", "上海", "departure_airport", "浦东",
                "from", "小明", "from_userid", me.userId, "from_mobile", "13800000001", "from_address", "上海路1号",
                "destination", "北京", "destination_airport", "首都", "to", "小红", "to_mobile", "13900000002",
                "to_address", "北京路2号", "to_id", "110105194912310021", "travel_memo", "直飞", "note", "无",
                "values", "1000", "insureance_fee", "50.0", "quantity", "1", "weight", "5", "height", "30",
                "length", "40", "health", "健康", "pic", "");
        // The clock advances after the waybill exists, so steps counts from its creation; in these
        // tests 0 steps leads to the untreated screen, 1 to the cancel screen and 2 to the
        // confirm-and-pay screen.
        backend.advanceClock(steps * TransportApi.STEP);
        // The reply's data field carries the new billid, which the tests later look for in row and
        // screen texts.
        return Backend.GSON.fromJson(reply, com.google.gson.JsonObject.class).get("data").getAsString();
    }

    /** A waybill that is quoted (200 + 30 × 5 kg + 50 insurance = 400) and paid. */
    private String paidWaybill(String pet) throws IOException {
        String billid = waybill(pet, 2);
        // Adds exactly the 400 the quote costs, so after checkbill the user's gold is back to what
        // it was before.
        me.gold += 400;
        // Pays through the checkbill endpoint directly, without any screen, so the waybill starts
        // out in the paid state.
        post("/Shipping_V1/checkbill", "userid", me.userId, "billid", billid);
        return billid;
    }

    /** 宠物运输 as the user reaches it: MainActivity's entry. */
    private static TranSportActivity openTransport() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each hop clicks the real entry view, and follow then fails unless exactly this activity
        // was requested.
        main.findViewById(R.id.main_transport).performClick();
        return follow(main, TranSportActivity.class);
    }

    /** 我的运单: 宠物运输's 查询运单. */
    private static TransportMyWaybillActivity openWaybills() {
        TranSportActivity transport = openTransport();
        transport.findViewById(R.id.tv_search).performClick();
        return follow(transport, TransportMyWaybillActivity.class);
    }

    /** 宠物运输's 发起运单, filled in except for the pet type and the photo. */
    private static TransportInformationActivity filledForm() {
        // The storage state is set before the form exists, so anything the form checks when
        // created already sees storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TranSportActivity transport = openTransport();
        transport.findViewById(R.id.tv_initiate).performClick();
        TransportInformationActivity form = follow(transport, TransportInformationActivity.class);
        // ids and values are parallel arrays, where values[i] goes into ids[i], so both must keep
        // the same length and order; the pet type and photo stay empty because J1 fills them
        // through their own screens and formChecksHold relies on the missing photo.
        int[] ids = {R.id.et_originating_city, R.id.et_originating_airport, R.id.et_shipper_name, R.id.et_shipper_telephone,
                R.id.et_consignor_address, R.id.et_arrival_city, R.id.et_arrival_airport, R.id.et_recipient_name,
                R.id.et_recipient_phone, R.id.et_recipient_address, R.id.et_recipient_id, R.id.et_travel_instrutions,
                R.id.et_other_supplement, R.id.et_stated_prive, R.id.et_number, R.id.et_weight, R.id.et_height,
                R.id.et_length, R.id.et_physical_condition};
        String[] values = {"上海", "浦东", "小明", "13800000001", "上海路1号", "北京", "首都", "小红", "13900000002",
                "北京路2号", "110105194912310021", "直飞", "无", "1000", "1", "5", "30", "40", "健康"};
        for (int i = 0; i < ids.length; i++) {
            ((EditText) form.findViewById(ids[i])).setText(values[i]);
        }
        return form;
    }

    /** The list of a tab (0 全部, 1 办理中, 2 成功) once the tab is selected and shows `rows` waybills. */
    private static ListView tab(TransportMyWaybillActivity waybills, int index, int rows) {
        ((TabLayout) waybills.findViewById(R.id.tab_layout)).getTabAt(index).select();
        // Waits until the fragment has a view and its adapter holds exactly rows items; with rows
        // of 0 it also waits for the empty note, so an adapter that has not loaded yet is not
        // taken for an empty result.
        await(() -> list(waybills, index) != null && list(waybills, index).getAdapter().getCount() == rows
                && (rows > 0 || shown(waybills, index)));
        return list(waybills, index);
    }

    private static ListView list(TransportMyWaybillActivity waybills, int index) {
        // Fragments whose view is still null are skipped, so null here means the tab has not
        // produced its list yet.
        for (Fragment f : waybills.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == TABS[index] && f.getView() != null) {
                return f.getView().findViewById(R.id.ts_lv);
            }
        }
        return null;
    }

    /** Whether the tab shows its 空空如也 note. */
    private static boolean shown(TransportMyWaybillActivity waybills, int index) {
        for (Fragment f : waybills.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == TABS[index] && f.getView() != null) {
                return f.getView().findViewById(R.id.tv_center).getVisibility() == View.VISIBLE;
            }
        }
        return false;
    }

    /** The row the list shows for a position. */
    private static View row(ListView list, int position) {
        // The row is built from the adapter with no recycled view instead of being read from
        // laid-out children, so it exists even if the ListView was never laid out; clicks on its
        // buttons go to whatever listeners the adapter sets on it.
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps a row as the user does; the screen it opens. */
    private static <T extends Activity> T tap(TransportMyWaybillActivity waybills, ListView list, int position, Class<T> screen) {
        // The position is also passed as the id; the screen this click starts is then checked by
        // class in follow.
        list.performItemClick(row(list, position), position, position);
        return follow(waybills, screen);
    }


    private static void confirm(android.support.v7.app.AlertDialog dialog) {
        // Support-library dialogs are not android.app.AlertDialog instances, which is why J6 takes
        // them from ShadowDialog.getLatestDialog() and casts them instead of using
        // ShadowAlertDialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    // ---- jobs ----------------------------------------------------------------------------------

    /** J1: 发起运单 → the form, a breed from the pet type screen, a live photo → 确认提交: the photo is uploaded, the waybill applied for and listed. */
    @Test
    public void applyForAWaybill() throws Exception {
        TransportInformationActivity form = filledForm();
        // filledForm never types the insurance price, so this checks that the form supplies 50.0
        // by itself.
        assertEquals("50.0", text(form, R.id.et_insurance_price));
        form.findViewById(R.id.tv_PetType).performClick();
        // The request intent is kept here because receiveResult below must be given this same
        // intent to route the picker's result back to the form.
        Intent typeRequest = shadowOf(form).peekNextStartedActivityForResult().intent;
        PetTypeActivity types = follow(form, PetTypeActivity.class);
        ListView names = types.findViewById(R.id.name_listview);
        // Breed names arrive from the backend asynchronously, so the test waits for at least one
        // before it clicks position 0.
        await(() -> names.getAdapter().getCount() > 0);
        names.performItemClick(null, 0, 0);
        // Robolectric does not carry results between activities by itself, so the picker's result
        // code and data are handed to the form here.
        shadowOf(form).receiveResult(typeRequest, shadowOf(types).getResultCode(), shadowOf(types).getResultIntent());
        String breed = text(form, R.id.tv_PetType);
        assertFalse(breed.isEmpty());

        form.findViewById(R.id.pic).performClick();
        // The click only requests permissions; their grant is delivered here with request code 200
        // and one GRANTED for each of two permissions, which the form needs before it starts the
        // camera.
        form.onRequestPermissionsResult(200, shadowOf(form).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Intent camera = shadowOf(form).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The camera intent names the output file; a 64×48 JPEG written there takes the place of
        // the taken photo, and its bytes are compared with the backend's upload below.
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // RESULT_OK comes with null data, so the form has to read the photo from the file it named
        // in EXTRA_OUTPUT.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);

        form.findViewById(R.id.bt_confirm_save).performClick();
        // Submitting asks for confirmation first, and only the positive button goes on to the
        // upload and the application.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.awaitToast("空运单提交成功");
        assertTrue(form.isFinishing());
        // The first stored upload is compared with the photo; it must equal the file byte for
        // byte.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), backend.store.uploads.values().iterator().next().bytes);

        TransportMyWaybillActivity waybills = openWaybills();
        View row = row(tab(waybills, 0, 1), 0);
        assertTrue(hasText(row, "待受理"));
        TranSportUntreatedActivity untreated = tap(waybills, list(waybills, 0), 0, TranSportUntreatedActivity.class);
        // The pending screen shows the breed picked earlier followed by the quantity 1 and 只.
        assertEquals(breed + "1只", text(untreated, R.id.tv_pet_type));
    }

    /** J2: 全部 holds every waybill, 办理中 the accepted and quoted ones, 成功 the paid ones; a tap opens the screen for its state. */
    @Test
    public void myWaybillsInTheirTabsOpenTheScreenOfTheirState() throws IOException {
        // The waybills are created oldest first, and 全部 is expected to list them newest first,
        // which is why order runs fresh, accepted, quoted, paid.
        String paid = paidWaybill("布偶猫");
        String quoted = waybill("柯基", 2);
        String accepted = waybill("暹罗猫", 1);
        String fresh = waybill("金毛", 0);
        TransportMyWaybillActivity waybills = openWaybills();
        ListView all = tab(waybills, 0, 4);
        String[] order = {fresh, accepted, quoted, paid};
        for (int i = 0; i < order.length; i++) {
            assertTrue(hasText(row(all, i), "订单编号：" + order[i]));
        }
        // Only the quoted row shows the fee due, which is the 400 from the quote.
        assertTrue(hasText(row(all, 2), "需支付运费：￥400"));
        // Each state opens its own screen: fresh leads to the untreated screen, accepted to
        // cancel, quoted to confirm, and paid to sign.
        tap(waybills, all, 0, TranSportUntreatedActivity.class);
        tap(waybills, all, 1, TranSportCancelActivity.class);
        tap(waybills, all, 2, TranSportConfirmActivity.class);
        tap(waybills, all, 3, TranSportSignActivity.class);

        // 办理中 holds only the accepted and quoted waybills, with the newer accepted one first; the
        // fresh and paid ones are left out.
        ListView loading = tab(waybills, 1, 2);
        assertTrue(hasText(row(loading, 0), accepted) && hasText(row(loading, 1), quoted));
        ListView great = tab(waybills, 2, 1);
        assertTrue(hasText(row(great, 0), paid));
    }

    /** J3: 取消运单 on the accepted waybill's screen cancels it and opens 我的运单, where it shows as cancelled. */
    @Test
    public void cancelOnTheWaybillScreenReturnsToTheList() throws IOException {
        String billid = waybill("布偶猫", 1);
        TransportMyWaybillActivity waybills = openWaybills();
        TranSportCancelActivity cancel = tap(waybills, tab(waybills, 0, 1), 0, TranSportCancelActivity.class);
        // On this screen tv_bt is the cancel action, and it is confirmed through an AlertDialog
        // first.
        cancel.findViewById(R.id.tv_bt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Cancelling is answered asynchronously, and the screen starts 我的运单 only after the reply,
        // so the test waits for that start.
        await(() -> shadowOf(cancel).peekNextStartedActivity() != null);

        TransportMyWaybillActivity after = follow(cancel, TransportMyWaybillActivity.class);
        assertTrue(hasText(row(tab(after, 0, 1), 0), "已取消"));
        // With 0 rows, tab also waits for the empty note, which proves the cancelled waybill left
        // 办理中 and the tab is not just still loading.
        tab(after, 1, 0);
    }

    /** J4: the quoted waybill → 去支付 → 确认支付 pays the fee from 口粮; 我的运单 then has it among the 成功 ones. */
    @Test
    public void payTheQuotedFeeFromGrain() throws IOException {
        String billid = waybill("布偶猫", 2);
        // 500 covers the 400 fee and leaves 100, which is checked at the end.
        me.gold = 500;
        TransportMyWaybillActivity waybills = openWaybills();
        TranSportConfirmActivity confirm = tap(waybills, tab(waybills, 1, 1), 0, TranSportConfirmActivity.class);
        // The confirm screen shows the quoted fee with a ¥ sign, while the pay screen below shows
        // the bare number 400.
        assertEquals("￥400", text(confirm, R.id.tv_maney));
        confirm.findViewById(R.id.tv_bt).performClick();
        TranSportPayActivity pay = follow(confirm, TranSportPayActivity.class);
        assertEquals("400", text(pay, R.id.tv_ship_fee));
        pay.findViewById(R.id.btn_confirm).performClick();
        // Payment is answered asynchronously, and the pay screen moves on to 我的运单 only after the
        // reply.
        await(() -> shadowOf(pay).peekNextStartedActivity() != null);

        TransportMyWaybillActivity after = follow(pay, TransportMyWaybillActivity.class);
        assertTrue(hasText(row(tab(after, 2, 1), 0), billid));
        // gold is compared with a delta of 0 because it is a floating value: 500 − 400 = 100.
        assertEquals(100, me.gold, 0);
        assertEquals(6, backend.store.walletLogs.get(0).type);
    }

    /** J4: with too little 口粮 the list's 付款 gets the exact refusal, whose dialog leads to the granary; nothing is paid. */
    @Test
    public void tooLittleGrainLeadsToTheGranary() throws IOException {
        waybill("布偶猫", 2);
        // 100 is below the 400 fee, so the payment is refused and the balance stays at 100.
        me.gold = 100;
        TransportMyWaybillActivity waybills = openWaybills();
        // For a quoted waybill, the row's bt_left goes straight to the pay screen without passing
        // through the confirm screen.
        row(tab(waybills, 0, 1), 0).findViewById(R.id.bt_left).performClick();
        TranSportPayActivity pay = follow(waybills, TranSportPayActivity.class);
        pay.findViewById(R.id.btn_confirm).performClick();
        // The refusal comes back from the backend asynchronously and is shown as an AlertDialog,
        // hence the wait before reading its message.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您的账户口粮不足，是否前去充值", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(pay).peekNextStartedActivity() != null);
        follow(pay, GranaryActivity.class);
        assertEquals(100, me.gold, 0);
    }

    /** Paying from the 办理中 tab's row: the paid waybill leaves the tab and the other one shows in its place. */
    @Test
    public void payingInTheLoadingTabShowsTheRestAfterwards() throws IOException {
        // other is accepted after 1 step and first is quoted after 2 and is newer, so first is at
        // the top of 办理中.
        String other = waybill("柯基", 1);
        String first = waybill("布偶猫", 2);
        me.gold = 400;
        TransportMyWaybillActivity waybills = openWaybills();
        ListView loading = tab(waybills, 1, 2);
        // This test reads the ListView's real children rather than adapter rows, because it checks
        // that the rows on screen refresh after paying, not only the adapter.
        await(() -> loading.getChildCount() == 2);
        assertTrue(hasText(loading.getChildAt(0), first));
        loading.getChildAt(0).findViewById(R.id.bt_left).performClick();
        // After paying, both the adapter count and the rows on screen must drop to one, and the
        // remaining row must be the accepted waybill, not a stale view of the paid one.
        await(() -> loading.getAdapter().getCount() == 1 && loading.getChildCount() == 1);
        await(() -> hasText(loading.getChildAt(0), other));
        // Exactly the 400 fee was taken: 400 − 400 = 0.
        assertEquals(0, me.gold, 0);
    }

    /** J5: 确认到达 on the dispatched waybill's screen signs it; it then shows as signed. */
    @Test
    public void confirmArrival() throws IOException {
        String billid = paidWaybill("布偶猫");
        // One step beyond payment moves the paid waybill on to the state whose screen offers 确认到达.
        backend.advanceClock(TransportApi.STEP);
        TransportMyWaybillActivity waybills = openWaybills();
        TranSportSignActivity sign = tap(waybills, tab(waybills, 2, 1), 0, TranSportSignActivity.class);
        assertEquals("订单编号：" + billid, text(sign, R.id.tv_order));
        sign.findViewById(R.id.tv_bt).performClick();
        // Success is reported in a dialog, and its positive button has to be pressed before the
        // screen finishes.
        TestSupport.confirmDialog("运单确认成功");
        await(sign::isFinishing);
        // A newly opened list shows the signed state as the backend now reports it, not as the old
        // screen held it.
        assertTrue(hasText(row(tab(openWaybills(), 2, 1), 0), "已签收"));
    }

    /** J6: 删除运单 on a signed and on a cancelled waybill: each is gone, then the list is empty. */
    @Test
    public void deleteSignedAndCancelledWaybills() throws IOException {
        String signed = paidWaybill("布偶猫");
        // The signed and cancelled states are set through the endpoints directly, so only deleting
        // goes through the UI.
        post("/Shipping_V1/finishbill", "userid", me.userId, "billid", signed);
        String cancelled = waybill("柯基", 1);
        post("/Shipping_V1/cancelbill", "userid", me.userId, "billid", cancelled);
        TransportMyWaybillActivity waybills = openWaybills();
        ListView all = tab(waybills, 0, 2);
        // Row 0 is the newer, cancelled waybill; deleting it leaves only the signed one, which the
        // next lines check.
        row(all, 0).findViewById(R.id.bt_left).performClick();
        confirm((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog());
        await(() -> all.getAdapter().getCount() == 1);
        assertTrue(hasText(row(all, 0), signed));
        row(all, 0).findViewById(R.id.bt_left).performClick();
        confirm((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog());
        // With 0 rows, tab also waits for the empty note, and the text check confirms that note
        // reads 空空如也.
        tab(waybills, 0, 0);
        awaitText(waybills.getWindow().getDecorView(), "空空如也");
    }

    /** J7: a signed waybill opens its details, an untreated one its pending view, both from what the list holds. */
    @Test
    public void viewSignedAndUntreatedWaybills() throws IOException {
        String signed = paidWaybill("布偶猫");
        post("/Shipping_V1/finishbill", "userid", me.userId, "billid", signed);
        waybill("柯基", 0);
        TransportMyWaybillActivity waybills = openWaybills();
        // The signed waybill is the only row in 成功, so it is at position 0.
        TranSportDetailsActivity details = tap(waybills, tab(waybills, 2, 1), 0, TranSportDetailsActivity.class);
        assertEquals("订单编号：" + signed, text(details, R.id.tv_order));
        assertEquals("￥400", text(details, R.id.tv_pay));
        assertEquals("布偶猫1只", text(details, R.id.tv_pet_type));
        assertEquals("小明", text(details, R.id.tv_addressee_name));
        assertEquals("北京路2号", text(details, R.id.tv_consignee_address_name));
        // Only the yyyy-MM-dd shape is checked, because the date follows the backend clock.
        assertTrue(text(details, R.id.tv_pet_time).matches("\\d{4}-\\d{2}-\\d{2}"));

        // In 全部 the fresh waybill is newer than the signed one, so it is at position 0.
        TranSportUntreatedActivity untreated = tap(waybills, tab(waybills, 0, 2), 0, TranSportUntreatedActivity.class);
        assertEquals("柯基1只", text(untreated, R.id.tv_pet_type));
        assertEquals("13900000002", text(untreated, R.id.tv_consignee_phone));
    }

    // ---- rules ---------------------------------------------------------------------------------

    /** The form's checks: an empty or malformed field, or no photo taken, stops it with its message before anything is asked or sent. */
    @Test
    public void formChecksHold() {
        TransportInformationActivity form = filledForm();
        // Each case gives a field's id name, a bad value and the expected toast: an empty city, a
        // 7-digit phone, a 10-character ID and a condition of a single space, which must count as
        // empty.
        String[][] cases = {{"et_originating_city", "", "请输入始发城市"}, {"et_shipper_telephone", "1380000", "请检查托运人电话"},
                {"et_recipient_id", "1101051949", "请检查身份证是否符合"}, {"et_physical_condition", " ", "请输入身体状况"}};
        for (String[] c : cases) {
            // Ids are looked up by name at run time, so the cases can stay plain strings.
            EditText field = form.findViewById(form.getResources().getIdentifier(c[0], "id", form.getPackageName()));
            String value = field.getText().toString();
            field.setText(c[1]);
            form.findViewById(R.id.bt_confirm_save).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            // The good value is put back before the next case, so each case fails only on its own
            // field.
            field.setText(value);
        }
        form.findViewById(R.id.bt_confirm_save).performClick();
        // With every field valid, the missing photo is the only thing left to stop the submission.
        assertEquals("请实拍图片", ShadowToast.getTextOfLatestToast());
        // No confirmation dialog has appeared in any case, so none of the checks let the form
        // reach its submit step.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * A paid waybill offers no 取消运单, and one paid while its cancel screen was open is refused
     * there; an unpaid one offers no 确认到达 and the server won't sign it.
     */
    @Test
    public void paidCantBeCancelledNorUnpaidSigned() throws IOException {
        String billid = waybill("布偶猫", 1);
        TransportMyWaybillActivity waybills = openWaybills();
        TranSportCancelActivity cancel = tap(waybills, tab(waybills, 0, 1), 0, TranSportCancelActivity.class);
        // The cancel screen was opened while the waybill was accepted; the waybill is then quoted
        // and paid behind it, so the screen still offers cancelling and the refusal has to come
        // from the reply.
        backend.advanceClock(TransportApi.STEP);
        me.gold = 400;
        post("/Shipping_V1/checkbill", "userid", me.userId, "billid", billid);
        cancel.findViewById(R.id.tv_bt).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait ends only when the latest AlertDialog's message is the refusal text;
        // String.valueOf lets the comparison run even while that message is still null.
        await(() -> "该运单已不能取消".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertFalse(hasText(row(tab(openWaybills(), 0, 1), 0), "取消运单"));

        String unpaid = waybill("柯基", 2);
        // unpaid is the newer of the two waybills, so it is row 0 in 全部.
        assertFalse(hasText(row(tab(openWaybills(), 0, 2), 0), "确认到达"));
        // The backend's own reply must report success false, so the rule holds even without going
        // through the UI.
        assertTrue(post("/Shipping_V1/finishbill", "userid", me.userId, "billid", unpaid).contains("\"success\":false"));
    }
}
