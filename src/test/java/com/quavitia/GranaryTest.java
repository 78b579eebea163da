/*
 * Drives the wallet screens and the shop-grade screens through their real activities against the
 * Backend's Store, whose users, orders, shops and logs each test edits before opening a screen and
 * reads afterwards. Most tests open GranaryActivity first and then follow whichever activity a tap
 * starts, so the click order mirrors a user's path. Loading is asynchronous, so the tests wait for
 * text, toasts, dialogs or counts instead of using fixed delays. The private helpers build shop
 * and paid-order records, tap the shop menu, fetch the history footer and simulate a
 * pull-to-refresh drag.
 */
package com.quavitia;

import static com.quavitia.TestSupport.laidOut;
import static com.quavitia.TestSupport.text;
import static com.quavitia.TestSupport.await;
import static com.quavitia.TestSupport.awaitText;
import static com.quavitia.TestSupport.awaitToast;
import static com.quavitia.TestSupport.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quavitia.granary.GiftActivity;
import com.quavitia.granary.GranaryActivity;
import com.quavitia.granary.RechargeLoveActivity;
import com.quavitia.market.activity.CloseShopActivity;
import com.quavitia.market.activity.ShopGradeListActivity;
import com.quavitia.market.activity.UpgradeShopActivity;
import com.quavitia.newpetcircle.presenter.SendGiftPresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;
import backend.Store;
import backend.WalletApi;

@RunWith(RobolectricTestRunner.class)
public class GranaryTest {
    /**
     * Reassigned before every test; tests write its store to arrange data and read it to check
     * what the screens sent.
     */
    private Backend backend;
    /**
     * The user the screens act for; its gold, lovecoin and receivedLove are the balances the tests
     * set and assert.
     */
    private Store.User me;

    @Before
    public void setUp() {
        // Both fields are set here before each test, so no test relies on another's leftovers
        // through these references.
        backend = TestSupport.backend();
        me = TestSupport.login(backend, "13800000001", "123456", "小明");
    }

    private GranaryActivity openGranary() {
        GranaryActivity granary = Robolectric.buildActivity(GranaryActivity.class).setup().get();
        // Waiting for the balance view to show the "g" unit means callers start from a granary
        // whose wallet has loaded.
        awaitText(granary.findViewById(R.id.count_textview), "g");
        return granary;
    }


    /** The shop menu's entry (升级店铺 / 关闭店铺) tapped, as the granary's 押金 opens it. */
    private static void shopMenu(GranaryActivity granary, int entry) {
        // The deposit view opens the shop menu as an AlertDialog, and the entry is looked up in
        // the latest one, so this must run right after the click.
        granary.findViewById(R.id.shop_money).performClick();
        ShadowAlertDialog.getLatestAlertDialog().findViewById(entry).performClick();
    }

    /** Rows of a RecyclerView once laid out. */

    private static Store.Shop shop(String userId, int gradeId, double deposit) {
        // The record is not stored here; callers put it into store.shops under the same userId.
        Store.Shop shop = new Store.Shop();
        shop.userId = userId;
        shop.gradeId = gradeId;
        shop.deposit = deposit;
        return shop;
    }

    /** G1: balances and the typed log of the wallet; reloaded on resume. */
    @Test
    public void granaryShowsBalancesAndLogAndReloadsOnResume() {
        me.gold = 120;
        me.lovecoin = 60;
        // A single log entry, so the log's adapter is expected to hold exactly one row.
        WalletApi.log(backend, me, 12, 60, 126);
        // With 100 deposited the deposit view shows ￥100.0, the double printed with one decimal.
        backend.store.shops.put(me.userId, shop(me.userId, 1, 100));
        ActivityController<GranaryActivity> controller = Robolectric.buildActivity(GranaryActivity.class).setup();
        GranaryActivity granary = controller.get();
        ListView log = granary.findViewById(R.id.listview);
        // The log loads asynchronously; waiting for the row count avoids reading an empty adapter.
        await(() -> log.getAdapter().getCount() == 1);
        assertTrue(TestSupport.hasText(log.getAdapter().getView(0, null, log), "您充值了60g爱心"));
        assertEquals("120g", text(granary, R.id.count_textview));
        assertEquals("60", text(granary, R.id.tv_love));
        assertEquals("￥100.0", text(granary, R.id.shop_money));

        // The balance changes in the store after the screen has loaded; the pause and resume must
        // make the screen fetch again to show 80g.
        me.gold = 80;
        controller.pause().resume();
        awaitText(granary.findViewById(R.id.count_textview), "80g");
    }

    /** G2: 充值 → amount → order → payment; the billing stand-in answers unpaid, so nothing is added. */
    @Test
    public void topUpIsOrderedButStaysUnpaid() {
        GranaryActivity granary = openGranary();
        granary.findViewById(R.id.chongzhi).performClick();
        // The amount prompt is a plain Dialog, so it is fetched as the latest dialog rather than
        // the latest AlertDialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.money_edit)).setText("50");
        dialog.findViewById(R.id.positiveButton).performClick();
        awaitToast("支付失败");
        // The order exists even though payment failed: it is created before payment is tried, and
        // it stays unpaid with the gold untouched.
        assertEquals(1, backend.store.rechargeOrders.size());
        // The amount is kept as the string typed, not as a number.
        assertEquals("50", backend.store.rechargeOrders.get(0).amount);
        assertFalse(backend.store.rechargeOrders.get(0).paid);
        assertEquals(0, me.gold, 0);
    }

    /** G3: the paid top-ups, 15 a page, more on 查看更多, refreshed by pulling. */
    @Test
    public void topUpHistoryPagesAndRefreshes() {
        // Sixteen paid orders, one more than a page of 15, so a second page exists to load.
        for (int i = 1; i <= 16; i++) {
            paidOrder("CZ" + i, String.valueOf(i));
        }
        // the user touches the screen: touch mode, as on a phone
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        GranaryActivity granary = openGranary();
        granary.findViewById(R.id.top_right_textview).performClick();
        RechargeListActivity list = follow(granary, RechargeListActivity.class);
        final ListView listView = list.findViewById(R.id.recharge_listview);
        awaitText(listView, "订单编号CZ16");
        // The adapter holds two rows that are not orders, one of them the footer that footer()
        // takes as the last row, so 2 is subtracted.
        assertEquals(15, listView.getAdapter().getCount() - 2);

        // An order added after the first load only appears if the pull really reloads the list.
        paidOrder("CZ17", "17");
        pull(listView);
        // Position 1 is the first order row, just after the leading non-order row; the reloaded
        // page still holds 15.
        await(() -> TestSupport.hasText(listView.getAdapter().getView(1, null, listView), "订单编号CZ17"));
        assertEquals(15, listView.getAdapter().getCount() - 2);

        footer(listView).performClick();
        // The footer loads the next page and appends it, bringing all 17 orders into the list.
        await(() -> listView.getAdapter().getCount() - 2 == 17);
    }

    /**
     * Marked paid and stamped with the backend's current time; the history is expected to list
     * paid top-ups.
     */
    private void paidOrder(String no, String amount) {
        Store.RechargeOrder order = new Store.RechargeOrder();
        order.czOrderNo = no;
        order.userId = me.userId;
        order.amount = amount;
        order.paid = true;
        order.createdate = order.updatedate = backend.now();
        backend.store.rechargeOrders.add(order);
    }

    private static View footer(ListView listView) {
        // The view comes from the adapter with no recycled view, so its click works without the
        // footer being scrolled into sight.
        return listView.getAdapter().getView(listView.getAdapter().getCount() - 1, null, listView);
    }

    private static void pull(ListView listView) {
        // A drag from y 0 down to y 400: down, move and up all at the same x, so the list sees a
        // vertical pull starting at its top.
        long t = android.os.SystemClock.uptimeMillis();
        listView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 10, 0, 0));
        listView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_MOVE, 10, 400, 0));
        listView.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_UP, 10, 400, 0));
    }

    /** G4: 提现 shows that it is not there yet. */
    @Test
    public void withdrawIsComingSoon() {
        GranaryActivity granary = openGranary();
        granary.findViewById(R.id.tixian).performClick();
        awaitToast("即将上线");
    }

    /** G5: the title opens what 口粮 is; back returns without a result and the granary stays. */
    @Test
    public void granaryTitleExplainsGold() {
        GranaryActivity granary = openGranary();
        granary.findViewById(R.id.granary_textview).performClick();
        // The intent is peeked, not taken, so it is still there for follow and can be handed back
        // through receiveResult below.
        android.content.Intent intent = shadowOf(granary).peekNextStartedActivityForResult().intent;
        GranaryDescActivity desc = follow(granary, GranaryDescActivity.class);
        assertTrue(TestSupport.hasText(desc.getWindow().getDecorView(), "口粮是宠爱里通用的虚拟货币"));
        desc.findViewById(R.id.top_back).performClick();
        assertTrue(desc.isFinishing());
        // The description screen's own result code is passed on with no data, as the framework
        // would; the granary must stay open after it.
        shadowOf(granary).receiveResult(intent, shadowOf(desc).getResultCode(), null);
        assertFalse(granary.isFinishing());
    }

    /** G6: a pack of 爱心 bought with 口粮: both balances move. */
    @Test
    public void buyLoveWithGold() {
        me.gold = 10;
        GranaryActivity granary = openGranary();
        granary.findViewById(R.id.rl_granary_love).performClick();
        RechargeLoveActivity love = follow(granary, RechargeLoveActivity.class);
        awaitText(love.findViewById(R.id.tv_love_number), "0");
        // This pack costs 6 of the 10 口粮 held: gold ends at 4 and 爱心 goes from 0 to 60.
        love.findViewById(R.id.tv_money_6).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A confirmation comes first; the success message then arrives in a newer AlertDialog,
        // hence the wait on the latest one's message.
        await(() -> "支付成功!".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals(4, me.gold, 0);
        assertEquals(60, me.lovecoin);
    }

    /** G6 rule: not enough 口粮 shows the code's dialog and moves nothing. */
    @Test
    public void buyLoveWithoutEnoughGoldShowsDialog() {
        me.gold = 10;
        RechargeLoveActivity love = Robolectric.buildActivity(RechargeLoveActivity.class).setup().get();
        // The test relies on this pack costing more than the 10 口粮 held.
        love.findViewById(R.id.tv_money_12).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "您的口粮不足以支付本次交易,请去充值！".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // Balances are unchanged: the refusal comes before anything is charged or credited.
        assertEquals(10, me.gold, 0);
        assertEquals(0, me.lovecoin);
    }

    /** G7: gifts received (sent as the feed sends them) listed, and their 爱心 exchanged for 口粮. */
    @Test
    public void giftsAreListedAndExchangedForGold() {
        Store.User fan = backend.store.addUser("13800000002", "123456", "小红");
        fan.lovecoin = 200;
        // Gifts go through the same presenter the feed uses, so records and balances come from the
        // real request path.
        SendGiftPresenter presenter = new SendGiftPresenter(RuntimeEnvironment.getApplication());
        presenter.sendGift(me.userId, fan.userId, "5");
        // Each send is awaited before the next, so the two gift records are stored in sending
        // order.
        await(() -> backend.store.giftRecords.size() == 1);
        presenter.sendGift(me.userId, fan.userId, "2");
        await(() -> backend.store.giftRecords.size() == 2);
        // Together the two gifts cost the sender 120 of 200 爱心.
        assertEquals(80, fan.lovecoin);

        GranaryActivity granary = openGranary();
        // The granary counts the gifts before the gift list is opened.
        assertEquals("2个", text(granary, R.id.tv_gift));
        granary.findViewById(R.id.rl_granary_gift).performClick();
        GiftActivity gifts = follow(granary, GiftActivity.class);
        awaitText(gifts.findViewById(R.id.lv_gift), "收到了小红价值为100爱心的玩具球");
        assertEquals("2个礼物", text(gifts, R.id.tv_number));

        gifts.findViewById(R.id.iv_exchange).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm dialog states what the received 爱心 will give; after confirming, gold is 8
        // and receivedLove is 0, so the whole received amount is exchanged.
        assertTrue(TestSupport.hasText(confirm.findViewById(R.id.tv_zise), "8g口粮"));
        confirm.findViewById(R.id.iv_confirm).performClick();
        awaitToast("兑换成功，获得8g口粮");
        assertEquals(8, me.gold, 0);
        assertEquals(0, me.receivedLove);
    }

    /** G7 rule: under the 100 minimum the code explains and sends nothing. */
    @Test
    public void exchangeUnderMinimumIsRefused() {
        Store.User fan = backend.store.addUser("13800000002", "123456", "小红");
        fan.lovecoin = 50;
        new SendGiftPresenter(RuntimeEnvironment.getApplication()).sendGift(me.userId, fan.userId, "3");
        // One gift takes all 50 of the sender's 爱心; the receiver's 50 is under the 100 needed to
        // exchange.
        await(() -> me.receivedLove == 50);
        GiftActivity gifts = Robolectric.buildActivity(GiftActivity.class).setup().get();
        awaitText(gifts.findViewById(R.id.lv_gift), "收到了小红");
        gifts.findViewById(R.id.iv_exchange).performClick();
        // The refusal shows in the exchange dialog's red text; no log entry is written and no
        // balance moves.
        assertTrue(TestSupport.hasText(ShadowDialog.getLatestDialog().findViewById(R.id.tv_red), "暂时无法兑换为口粮"));
        assertEquals(50, me.receivedLove);
        assertEquals(0, me.gold, 0);
        assertTrue(backend.store.walletLogs.isEmpty());
    }

    /** G8: the sponsorship fund of my strays, raised by a sponsor's 口粮 (as the feed's 助养它 sends it). */
    @Test
    public void fundShowsWhatStraysWereSponsored() {
        // A pet of type 2 owned by the user, with a position the fund list is expected to show for
        // it.
        Store.Pet stray = new Store.Pet();
        stray.petId = backend.store.nextId();
        stray.userId = me.userId;
        stray.type = 2;
        stray.fields.put("position", "北京市海淀区");
        backend.store.pets.put(stray.petId, stray);
        Store.User fan = backend.store.addUser("13800000002", "123456", "小红");
        fan.gold = 100;
        java.util.HashMap<String, String> params = new java.util.HashMap<>();
        params.put("userid", fan.userId);
        params.put("petid", String.valueOf(stray.petId));
        params.put("gold", "30");
        // The callbacks are left empty because the test waits on the sponsor's balance instead of
        // a response.
        com.quavitia.util.http.AsyncHttpUtils.loadData(RuntimeEnvironment.getApplication(),
                "http://www.sample-host.example:30154/gift/donated", params, new com.quavitia.util.http.callback.ValidateCallback() {
                    public void loginInvalid(String m) { }
                    public void failure(String m) { }
                    public void success(String c) { }
                });
        // 100 − 30 = 70 shows the donation reached the store.
        await(() -> fan.gold == 70);

        GranaryActivity granary = openGranary();
        assertEquals("30g", text(granary, R.id.tv_sponsor));
        granary.findViewById(R.id.rl_granary_sponsor).performClick();
        com.quavitia.granary.FundSponsorActivity fund = follow(granary, com.quavitia.granary.FundSponsorActivity.class);
        awaitText(fund.findViewById(R.id.tv_number), "30g");
        ListView list = fund.findViewById(R.id.lv_sponsor);
        // Row 0 must show both the pet's position and the amount it raised.
        assertTrue(TestSupport.hasText(list.getAdapter().getView(0, null, list), "北京市海淀区"));
        assertTrue(TestSupport.hasText(list.getAdapter().getView(0, null, list), "30g"));
    }

    /** G2 rules: an empty amount sends nothing; a zero amount is refused by the order. */
    @Test
    public void emptyOrZeroTopUpIsRefused() {
        GranaryActivity granary = openGranary();
        granary.findViewById(R.id.chongzhi).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Confirming with the field empty closes the dialog without sending anything.
        dialog.findViewById(R.id.positiveButton).performClick();
        assertFalse(dialog.isShowing());

        // The test relies on the second tap showing the same Dialog instance, so the earlier
        // reference is reused.
        granary.findViewById(R.id.chongzhi).performClick();
        ((EditText) dialog.findViewById(R.id.money_edit)).setText("0");
        dialog.findViewById(R.id.positiveButton).performClick();
        awaitToast("请输入正确的充值金额");
        // Zero is refused before any order is stored, unlike G2's failed payment, which leaves an
        // order behind.
        assertTrue(backend.store.rechargeOrders.isEmpty());
    }

    /** I4: no shop yet → the grade list; a grade's deposit paid from 口粮 opens the shop. */
    @Test
    public void openShopPaysDepositFromGold() {
        // 600 held against a 500 deposit leaves 100 once the shop opens.
        me.gold = 600;
        GranaryActivity granary = openGranary();
        shopMenu(granary, R.id.btn_upgrade_shop);
        // The menu entry starts its activity after the click returns, so the start is awaited
        // before following it.
        await(() -> shadowOf(granary).peekNextStartedActivity() != null);
        ShopGradeListActivity grades = follow(granary, ShopGradeListActivity.class);
        // Five grade rows, one per grade, since this user has no shop yet.
        await(() -> laidOut(grades, R.id.shop_grade_list).getChildCount() == 5);
        RecyclerView list = laidOut(grades, R.id.shop_grade_list);
        assertTrue(TestSupport.hasText(list.getChildAt(1), "押金500.0口粮"));
        // A row must be selected before confirming; the confirm button acts on the selected grade.
        list.getChildAt(1).performClick();
        grades.findViewById(R.id.btn_confirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.confirmDialog("开店成功");
        await(grades::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(grades).getResultCode());
        // The row at index 1 is grade 2, as the stored gradeId shows.
        assertEquals(2, backend.store.shops.get(me.userId).gradeId);
        assertEquals(100, me.gold, 0);
    }

    /** I4 rule: a deposit over the 口粮 held shows the server's message and opens nothing. */
    @Test
    public void openShopWithoutEnoughGoldShowsDialog() {
        me.gold = 50;
        ShopGradeListActivity grades = Robolectric.buildActivity(ShopGradeListActivity.class).setup().get();
        await(() -> laidOut(grades, R.id.shop_grade_list).getChildCount() == 5);
        laidOut(grades, R.id.shop_grade_list).getChildAt(0).performClick();
        grades.findViewById(R.id.btn_confirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Checking both the dialog type and its text tells the refusal apart from the confirmation
        // clicked just before.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && TestSupport.hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "您的口粮不足以支付开店押金"));
        assertFalse(grades.isFinishing());
        assertTrue(backend.store.shops.isEmpty());
        assertEquals(50, me.gold, 0);
    }

    /** I4 rule: on a short screen the grade rows are reused as the list scrolls; the tick follows the grade tapped. */
    @Test
    public void gradeTickFollowsTheRowAfterScrolling() {
        // A 300dp-tall screen cannot hold all five rows, so scrolling to the last one makes the
        // list reuse row views.
        RuntimeEnvironment.setQualifiers("w360dp-h300dp");
        ShopGradeListActivity grades = Robolectric.buildActivity(ShopGradeListActivity.class).setup().get();
        RecyclerView list = grades.findViewById(R.id.shop_grade_list);
        await(() -> {
            // Frames are run on each check so the list gets a chance to lay out its rows.
            TestSupport.runFrames();
            return list.getChildCount() > 0;
        });
        list.getChildAt(0).performClick();
        list.scrollToPosition(4);
        TestSupport.runFrames();
        View last = list.findViewHolderForAdapterPosition(4).itemView;
        // The last row must not carry over the tick of the first row it may have been recycled
        // from.
        assertEquals(R.drawable.ic_cb_unchecked, TestSupport.drawableOf(last, R.id.checkbox));
        last.performClick();
        TestSupport.runFrames();
        // The row is looked up again after the frames, because the tap can rebind it.
        assertEquals(R.drawable.ic_cb_checked, TestSupport.drawableOf(list.findViewHolderForAdapterPosition(4).itemView, R.id.checkbox));
    }

    /** I5: with a shop, 升级店铺 lists the higher grades; one is paid for by the difference. */
    @Test
    public void upgradeShopChargesTheDifference() {
        me.gold = 500;
        // A grade-1 shop with 100 deposited; grade 2 needs 500, so the upgrade charges 400 and
        // leaves 500 − 400 = 100.
        backend.store.shops.put(me.userId, shop(me.userId, 1, 100));
        GranaryActivity granary = openGranary();
        shopMenu(granary, R.id.btn_upgrade_shop);
        await(() -> shadowOf(granary).peekNextStartedActivity() != null);
        UpgradeShopActivity upgrade = follow(granary, UpgradeShopActivity.class);
        // Four rows: only the grades above the current grade 1.
        await(() -> laidOut(upgrade, R.id.shop_grade_list).getChildCount() == 4);
        assertEquals("普通店铺", text(upgrade, R.id.cur_shop_grade));
        RecyclerView list = laidOut(upgrade, R.id.shop_grade_list);
        assertTrue(TestSupport.hasText(list.getChildAt(0), "铜牌店铺"));
        android.widget.ImageView icon = list.getChildAt(0).findViewById(R.id.ic_shop_grade);
        // The icon must come from the bronze resource, checked through the drawable's source id.
        assertEquals(R.drawable.ic_bronze_shop, shadowOf(icon.getDrawable()).getCreatedFromResId());
        list.getChildAt(0).performClick();
        upgrade.findViewById(R.id.btn_confirm).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.confirmDialog("升级成功");
        await(upgrade::isFinishing);
        assertEquals(2, backend.store.shops.get(me.userId).gradeId);
        assertEquals(500, backend.store.shops.get(me.userId).deposit, 0);
        assertEquals(100, me.gold, 0);
    }

    /** I6: 关闭店铺 shows the grade and the deposit paid. */
    @Test
    public void closeShopShowsGradeAndFee() {
        // A grade-2 shop with 500 deposited; the screen shows the grade's name, its auction
        // allowance and the deposit in two formats.
        backend.store.shops.put(me.userId, shop(me.userId, 2, 500));
        GranaryActivity granary = openGranary();
        shopMenu(granary, R.id.btn_close_shop);
        CloseShopActivity close = follow(granary, CloseShopActivity.class);
        awaitText(close.findViewById(R.id.cur_shop_grade), "铜牌店铺");
        assertEquals("已缴押金500.0口粮", text(close, R.id.cur_shop_body2));
        assertEquals("可同时发布3场拍卖", text(close, R.id.cur_shop_body1));
        assertEquals("￥500.0", text(close, R.id.big_cur_shop_moeny));
    }
}
