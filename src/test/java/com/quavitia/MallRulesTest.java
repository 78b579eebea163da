/*
 * Checks the mall's money and state rules by driving the app's screens under Robolectric and then
 * reading orders, cart and addresses back through call and order. Each test starts from setUp's
 * fresh backend and logged-in user. Cart contents and addresses are seeded by direct requests, and
 * the 口粮 balance is set on the user object me and compared after the screens act. openCart and
 * checkout are called in that order, the cart from openCart passed to checkout, to walk from the
 * mall's drawer through the cart to the confirm screen.
 */
package com.quavitia;

import static com.quavitia.MallTest.*;
import static com.quavitia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.quavitia.mall.AddUpdateAddressActivity;
import com.quavitia.mall.ConfirmOrderActivity;
import com.quavitia.mall.GoodsDetailsActivity;
import com.quavitia.mall.MallMainActivity;
import com.quavitia.mall.OrderPayFailedActivity;
import com.quavitia.mall.OrderPaySuccessActivity;
import com.quavitia.mall.ShippingAddressActivity;
import com.quavitia.mall.ShopCarActivity;
import com.quavitia.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.Store;

/** The rules the mall's jobs rest on: totals, the 口粮 deduction, order states, addresses. */
@RunWith(RobolectricTestRunner.class)
public class MallRulesTest {
    /**
     * Rebuilt before each test by setUp, so no test sees another's orders or balances.
     */
    Backend backend;
    /**
     * The logged-in user; tests write its gold field directly to set the 口粮 balance before opening
     * screens, and read it back afterwards.
     */
    Store.User me;

    @Before
    public void setUp() {
        backend = backend();
        me = login(backend, "13800000001", "secret", "小明");
    }

    static ShopCarActivity openCart(MallMainActivity mall) {
        drawerEntry(mall, R.id.menutext5);
        final ShopCarActivity cart = follow(mall, ShopCarActivity.class);
        // Returns only once the cart has at least one row, so callers never tick or swipe an empty
        // list; an empty cart would never get past this.
        await(() -> ((ListView) cart.findViewById(R.id.shopcar_listview)).getAdapter().getCount() > 0);
        // Runs the main looper's pending work so the list lays out its rows and getChildAt can
        // return them.
        ShadowLooper.idleMainLooper();
        return cart;
    }

    /** Checks out the whole cart: answers the confirm screen once it has priced the order. */
    static ConfirmOrderActivity checkout(ShopCarActivity cart) {
        // Ticking all first makes the order cover every row in the cart, not just those ticked
        // before.
        cart.findViewById(R.id.choose_all_layout).performClick();
        cart.findViewById(R.id.confirm_layout).performClick();
        return follow(cart, ConfirmOrderActivity.class);
    }

    @Test
    public void cartTotalsAndTheKouliangDeduction() {
        // Worked numbers: goods 101 at 89.00 twice plus goods 301 at 19.90 make 197.90 with 0.00
        // postage; switching on 50 of 口粮 takes the total to 147.90, and spending all 50 brings
        // gold to 0.
        me.gold = 50;
        addAddress(me, "张三", true);
        call("/shoppingcart_v2/addtocart", "userid", me.userId, "goodsid", "101", "amount", "2");
        call("/shoppingcart_v2/addtocart", "userid", me.userId, "goodsid", "301", "amount", "1");
        ConfirmOrderActivity confirm = checkout(openCart(openMall()));
        View root = confirm.findViewById(android.R.id.content);
        awaitText(root, "合计 : 197.90");
        awaitText(root, "邮费 : 0.00");
        awaitText(root, "可使用口粮抵扣50.00g");
        awaitText(root, "9.00g");
        ((Switch) confirm.findViewById(R.id.check_switch)).setChecked(true);
        assertEquals("合计 : 147.90", ((TextView) confirm.findViewById(R.id.money_textview)).getText().toString());
        confirm.findViewById(R.id.submit_btn).performClick();
        // Gold reaching 0 shows the submit has gone through; the order list is read only after
        // that.
        await(() -> me.gold == 0);
        String orderNo = call("/order/order-list", "userId", me.userId).getAsJsonObject("data").getAsJsonArray("list")
                .get(0).getAsJsonObject().get("orderNo").getAsString();
        assertEquals("50.00", order(orderNo).get("deductible").getAsString());
        assertEquals(147.9, order(orderNo).get("actualPaymentAmount").getAsDouble(), 0.001);
        // The checked-out rows leave the cart, so the count falls to 0.
        assertEquals(0, call("/shoppingcart_v2/countCartNumber", "userId", me.userId).getAsJsonObject("data").get("count").getAsInt());
    }

    @Test
    public void smallOrderPaysTheExpressFee() {
        // Goods 401 alone is a small order: unlike the 197.90 order, where postage is 0.00, it
        // shows a 10.00 fee beside a 合计 of 22.50.
        addAddress(me, "张三", true);
        call("/shoppingcart_v2/addtocart", "userid", me.userId, "goodsid", "401", "amount", "1");
        ConfirmOrderActivity confirm = checkout(openCart(openMall()));
        awaitText(confirm.findViewById(android.R.id.content), "合计 : 22.50");
        awaitText(confirm.findViewById(android.R.id.content), "邮费 : 10.00");
    }

    @Test
    public void swipeDeletesOneOfTwoItems() {
        call("/shoppingcart_v2/addtocart", "userid", me.userId, "goodsid", "101", "amount", "2");
        call("/shoppingcart_v2/addtocart", "userid", me.userId, "goodsid", "301", "amount", "1");
        MallMainActivity mall = openMall();
        // The badge counts units, not rows: 2 of 101 plus 1 of 301 show 3.
        awaitText(mall.findViewById(R.id.shop_car_layout), "3");
        ShopCarActivity cart = openCart(mall);
        ListView list = (ListView) cart.findViewById(R.id.shopcar_listview);
        View row = list.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        int y = row.getHeight() / 2;
        // A leftward drag on the first row: down at x 300, ten moves from 280 to 100 in 20-pixel
        // steps, up at 100, so the row travels 200 pixels within 250 ms of the down time.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        for (int x = 280; x >= 100; x -= 20) {
            // Event time grows as x falls, x 280 at t+20 down to x 100 at t+200, keeping every
            // move before the up at t+250.
            row.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 250, MotionEvent.ACTION_UP, 100, y, 0));
        // Lets the row's slide animation finish before its position is checked.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View delete = row.findViewById(R.id.tv_delete);
        // The content layer must have slid left by at least the delete button's width; the +1
        // allows one pixel of rounding.
        assertTrue(row.findViewById(R.id.item_layout).getLeft() <= -delete.getWidth() + 1);
        delete.performClick();
        // The first row held goods 101 in two units, so removing it leaves one row, the 301 snack,
        // and a cart count of 1.
        await(() -> list.getAdapter().getCount() == 1);
        awaitText(list, "鸡肉干宠物零食");
        assertEquals(1, call("/shoppingcart_v2/countCartNumber", "userId", me.userId).getAsJsonObject("data").get("count").getAsInt());
        TextView badge = (TextView) mall.findViewById(R.id.tv_number);
        // The badge on the mall screen beneath the cart must follow the deletion too.
        await(() -> badge.getText().toString().equals("1"));
    }

    /** A cart longer than the screen: ticking a row prices it. */
    @Test
    public void aLongCartTicksARow() {
        // Nine goods, one unit each, more than fit on the screen.
        for (String id : new String[]{"101", "102", "103", "201", "202", "301", "302", "401", "402"}) {
            call("/shoppingcart_v2/addtocart", "userid", me.userId, "goodsid", id, "amount", "1");
        }
        ShopCarActivity cart = openCart(openMall());
        ListView list = (ListView) cart.findViewById(R.id.shopcar_listview);
        // Fewer child views than items shows the list lays out only the rows that fit, so the test
        // touches only row 0.
        assertTrue(list.getChildCount() < 9);
        list.getChildAt(0).findViewById(R.id.item_layout).performClick();
        String price = ((TextView) list.getChildAt(0).findViewById(R.id.goods_real_price_textview)).getText().toString();
        // Ticking one row makes the total that row's price alone; the row shows the price with
        // spaces the total leaves out, hence the replace.
        assertEquals("总计 ：" + price.replace(" ", ""), text(cart, R.id.total_money_textview));
    }

    @Test
    public void addToCartRefusedLoggedOutAndOffShelf() {
        MallMainActivity mall = openMall();
        // Category 1, position 2 is the off-shelf goods, whose add is refused with a toast.
        GoodsDetailsActivity offShelf = openGoods(openCategory(mall, 1), 2);
        awaitText(offShelf.findViewById(R.id.goods_name_textview), "冻干三文鱼猫粮");
        offShelf.findViewById(R.id.add_shopcar_layout).performClick();
        awaitToast("此商品已下架，暂无法添加购物车！");
        // With the stored userId cleared, the same button sends the user to login instead.
        PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "userId", "");
        offShelf.findViewById(R.id.add_shopcar_layout).performClick();
        follow(offShelf, LoginActivity.class);
        // Neither attempt reaches the cart.
        assertEquals(0, call("/shoppingcart_v2/countCartNumber", "userId", me.userId).getAsJsonObject("data").get("count").getAsInt());
    }

    /** Buys the first dog food, the address picked on the way; answers the confirm screen once the order is made. */
    ConfirmOrderActivity buyWithPickedAddress() {
        // Not default, so the confirm screen shows the choose-address row rather than a filled-in
        // address.
        addAddress(me, "张三", false);
        GoodsDetailsActivity details = openGoods(openCategory(openMall(), 0), 0);
        awaitText(details.findViewById(R.id.goods_name_textview), "成犬全价狗粮");
        details.findViewById(R.id.buy_now_layout).performClick();
        ConfirmOrderActivity confirm = follow(details, ConfirmOrderActivity.class);
        View choose = confirm.findViewById(R.id.set_default_addeess_layout);
        await(() -> choose.getVisibility() == View.VISIBLE);
        choose.performClick();
        // Peeked rather than taken, so follow still finds the started activity; the same intent is
        // needed to route the picker's result back.
        android.content.Intent request = shadowOf(confirm).peekNextStartedActivity();
        ShippingAddressActivity pick = follow(confirm, ShippingAddressActivity.class);
        ListView list = (ListView) pick.findViewById(R.id.address_listview);
        await(() -> list.getCount() == 1);
        ShadowLooper.idleMainLooper();
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping an address ends the picker; its result code and intent are then delivered by
        // hand, as Robolectric does not pass results between activities by itself.
        assertTrue(pick.isFinishing());
        shadowOf(confirm).receiveResult(request, shadowOf(pick).getResultCode(), shadowOf(pick).getResultIntent());
        // Goods 101 costs 89.00; one unit plus 10.00 postage gives 99.00 before any 口粮.
        awaitText(confirm.findViewById(android.R.id.content), "合计 : 99.00");
        confirm.findViewById(R.id.submit_btn).performClick();
        return confirm;
    }

    @Test
    public void anUnpaidOrderStaysUnpaid() {
        ConfirmOrderActivity confirm = buyWithPickedAddress();
        // Accepting the go-to-pay dialog starts a payment the test expects to fail, landing on the
        // failed page with the chosen address.
        confirmDialog("已成功生成订单，去支付");
        awaitToast("支付失败");
        OrderPayFailedActivity failed = follow(confirm, OrderPayFailedActivity.class);
        awaitText(failed.findViewById(R.id.ship_name_textview), "收货人: 张三  13912345678");
        String orderNo = failed.getIntent().getStringExtra("order_no");
        assertEquals("01", order(orderNo).get("status").getAsString());
        // Two hours on, the order is still 待支付; the order detail screen names 24 hours before an
        // unpaid order closes.
        backend.advanceClock(2 * 3600 * 1000L);
        assertEquals("待支付", order(orderNo).get("statusStr").getAsString());
    }

    @Test
    public void alipayPaidOpensTheSuccessPage() throws Exception {
        ConfirmOrderActivity confirm = buyWithPickedAddress();
        // Only awaited, not accepted: the payment result is put straight into the activity's
        // handler below.
        awaitDialog("已成功生成订单，去支付");
        // billing is not rebuilt: the test answers for the payment client that the order was paid
        java.lang.reflect.Field handler = ConfirmOrderActivity.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        android.os.Handler h = (android.os.Handler) handler.get(confirm);
        // Message what 1 carrying a result string in the form the handler reads; the test expects
        // it to count as paid and open the success page.
        h.sendMessage(android.os.Message.obtain(h, 1, "resultStatus={9000};result={};memo={}"));
        awaitToast("支付成功");
        OrderPaySuccessActivity success = follow(confirm, OrderPaySuccessActivity.class);
        assertEquals("支付成功", ((TextView) success.findViewById(R.id.top_title)).getText().toString());
        // The success page carries the newest order's number, the first entry in the order list.
        assertEquals(call("/order/order-list", "userId", me.userId).getAsJsonObject("data").getAsJsonArray("list").get(0)
                .getAsJsonObject().get("orderNo").getAsString(), success.getIntent().getStringExtra("order_no"));
    }

    @Test
    public void aCancelledOrderCannotBeReceived() {
        // 100 of 口粮 cover the 99.00 order, so it is fully paid by 口粮; after cancelling, gold must
        // be back to 100.
        me.gold = 100;
        String orderNo = placeOrder(me, addAddress(me, "张三", true), "101", 1, true);
        call("/pay/appAliPay", "orderNo", orderNo);
        assertTrue(call("/order/cancle-order", "userId", me.userId, "orderNo", orderNo, "reason", "买错了").get("success").getAsBoolean());
        backend.advanceClock(2 * 3600 * 1000L);
        // Two hours is enough for a paid order to ship, yet a cancelled one still cannot be
        // confirmed and keeps status 07.
        assertFalse(call("/order/confirm-order", "userId", me.userId, "orderNo", orderNo).get("success").getAsBoolean());
        assertEquals("07", order(orderNo).get("status").getAsString());
        assertEquals(100.0, me.gold, 0.001);
    }

    @Test
    public void settingADefaultClearsTheOldOne() {
        // 张三 starts as the default; 李四 is then added through the form with the default switch on.
        String old = addAddress(me, "张三", true);
        ShippingAddressActivity addresses = MallTest.openAddresses();
        addresses.findViewById(R.id.confirm_layout).performClick();
        AddUpdateAddressActivity form = follow(addresses, AddUpdateAddressActivity.class);
        fillAddress(form, "李四", "13700001111");
        ((Switch) form.findViewById(R.id.isdefault_switch)).setChecked(true);
        form.findViewById(R.id.confirm_layout).performClick();
        awaitToast("添加收货地址成功！");
        ListView list = (ListView) addresses.findViewById(R.id.address_listview);
        await(() -> list.getCount() == 2);
        // Exactly one stored address may be default, and it must be the new one.
        int defaults = 0;
        for (com.google.gson.JsonElement a : call("/deliver-address/list", "userId", me.userId).getAsJsonObject("data").getAsJsonArray("list")) {
            if ("1".equals(a.getAsJsonObject().get("is_default").getAsString())) {
                defaults++;
                assertNotEquals(old, a.getAsJsonObject().get("id").getAsString());
            }
        }
        assertEquals(1, defaults);
    }

    @Test
    public void anEmptyNameOrBadPhoneIsRefused() {
        // openAddresses2, since with no address openAddresses would wait for a row that is never
        // listed.
        ShippingAddressActivity addresses = MallTest.openAddresses2();
        addresses.findViewById(R.id.confirm_layout).performClick();
        AddUpdateAddressActivity form = follow(addresses, AddUpdateAddressActivity.class);
        // A name of a single space counts as no name and is refused.
        fillAddress(form, " ", "13700001111");
        form.findViewById(R.id.confirm_layout).performClick();
        awaitToast("请输入收货人姓名!");
        ((EditText) form.findViewById(R.id.username_edittext)).setText("王五");
        ((EditText) form.findViewById(R.id.mobile_edittext)).setText("1370000");
        // A seven-digit number is refused as a phone.
        form.findViewById(R.id.confirm_layout).performClick();
        awaitToast("您输入的手机号码不正确，请重新输入");
        // After both refusals the form stays open and nothing reaches the address list.
        assertFalse(form.isFinishing());
        assertEquals(0, call("/deliver-address/list", "userId", me.userId).getAsJsonObject("data").getAsJsonArray("list").size());
    }
}
