/*
 * Drives the mall end to end under Robolectric: each test seeds data by posting requests through
 * call, opens screens from the home screen as a user taps through them, and checks both the views
 * and the records read back. setUp gives every test a fresh backend and logged-in user, whose gold
 * field sets the 口粮 balance. The static helpers chain: openMall feeds openCategory, which feeds
 * openGoods, while openOrders and openAddresses start from openMall and the drawer. addAddress and
 * placeOrder return ids that later calls and assertions pass on, and MallRulesTest reuses these
 * helpers through a static import.
 */
package com.quavitia;

import static com.quavitia.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.quavitia.mall.GoodsDetailsActivity;
import com.quavitia.mall.GoodsListByCategoryActivity;
import com.quavitia.mall.MallMainActivity;
import com.quavitia.mall.MallSearchActivity;
import com.quavitia.mall.OrderListActivity;
import com.quavitia.mall.ShippingAddressActivity;
import com.quavitia.mall.ShopCarActivity;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.view.XExpandableListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import backend.Backend;
import backend.Store;

/** The mall's jobs H1–H17 and the invitations C6, C7, each through the app's own screens. */
@RunWith(RobolectricTestRunner.class)
public class MallTest {
    /**
     * Created anew in setUp; tests use it to move its clock forward and to add users directly.
     */
    Backend backend;
    Store.User me;

    @Before
    public void setUp() {
        backend = backend();
        me = login(backend, "13800000001", "secret", "小明");
    }

    // ---- helpers ----

    /** A request to the stand-in as the app makes it; answers the reply's JSON. */
    static JsonObject call(String path, String... params) {
        // Posts the pairs as a URL-encoded form: even indexes are names, each followed by its
        // value, and a trailing unpaired name is dropped by the i + 1 bound. For userId, 7,
        // orderNo, A 1 the body is userId=7&orderNo=A+1.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("http://mall.example:30153" + path).openConnection();
            // Turning on output makes HttpURLConnection send a POST even when there are no params,
            // as in order().
            c.setDoOutput(true);
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < params.length; i += 2) {
                // Only values are encoded; names go out as given.
                form.append(i == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            }
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = c.getInputStream()) {
                byte[] b = new byte[4096];
                // Reads until the stream reports its end, buffering the whole reply before parsing
                // it as UTF-8.
                for (int n; (n = in.read(b)) > 0; ) {
                    body.write(b, 0, n);
                }
            }
            // The reply must be a JSON object; anything else throws here.
            return JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
        } catch (Exception e) {
            // Any I/O or parse failure becomes unchecked, so a test fails at the call without
            // declaring exceptions.
            throw new RuntimeException(e);
        }
    }

    /** An address made in the stand-in for the user, its name URL-encoded as the form sends it; answers its id. */
    static String addAddress(Store.User user, String name, boolean isDefault) {
        // Builds the same fields the address form submits, then sends the JSON as one data field.
        JsonObject a = new JsonObject();
        a.addProperty("userId", user.userId);
        try {
            // The name is URL-encoded inside the JSON and call encodes the whole JSON again, so 张三
            // travels encoded twice yet the screens show 收货人：张三.
            a.addProperty("deliver_name", java.net.URLEncoder.encode(name, "UTF-8"));
        } catch (java.io.UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        // Every seeded address shares this phone and this Shanghai region; the detail tests expect
        // 13912345678 and 上海市上海市黄浦区南京东路1号 from them.
        a.addProperty("telephone", "13912345678");
        a.addProperty("province_name", "上海市");
        a.addProperty("city_name", "上海市");
        a.addProperty("county_name", "黄浦区");
        a.addProperty("province_code", "310000");
        a.addProperty("city_code", "310100");
        a.addProperty("county_code", "310101");
        a.addProperty("address", "南京东路1号");
        a.addProperty("post_code", "200001");
        // The flag is sent as the string 1 or 0, the same form the list returns under is_default.
        a.addProperty("is_default", isDefault ? "1" : "0");
        // Returns the new id from data.id; tests pass it to placeOrder or compare it against the
        // list.
        return call("/deliver-address/add", "data", a.toString()).getAsJsonObject("data").get("id").getAsString();
    }

    /** An order placed in the stand-in; deductible pays it with 口粮 as far as they go. */
    static String placeOrder(Store.User user, String addressId, String goodsId, int amount, boolean deductible) {
        // Assembled by string concatenation, so the ids go in unescaped; it makes one order with
        // one goods line, and deductible true sends 1 so the order draws on the user's 口粮.
        String data = "{\"userId\":\"" + user.userId + "\",\"deliver_id\":\"" + addressId + "\",\"source_code\":\"2\","
                + "\"orders_info\":[{\"goods_info\":[{\"goods_id\":\"" + goodsId + "\",\"amount\":\"" + amount + "\"}],"
                + "\"remark\":\"\",\"deductible\":\"" + (deductible ? "1" : "0") + "\"}]}";
        // The first entry of order_list is the new order's number.
        return call("/order/submit", "data", data).getAsJsonObject("data").getAsJsonArray("order_list").get(0).getAsString();
    }

    static JsonObject order(String orderNo) {
        // The order's fields sit under data.orderDTO; tests read status, statusStr, deductible and
        // actualPaymentAmount from it.
        return call("/order/order-detail/" + orderNo).getAsJsonObject("data").getAsJsonObject("orderDTO");
    }

    /** The mall as the home screen opens it, with its categories loaded. */
    static MallMainActivity openMall() {
        // setup() takes the home screen through create, start and resume before the mall tile is
        // tapped.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_mall).performClick();
        final MallMainActivity mall = follow(main, MallMainActivity.class);
        // Callers index into the category grid, so the helper returns only once it has items.
        await(() -> ((GridView) mall.findViewById(R.id.category_girdview)).getCount() > 0);
        return mall;
    }

    /** Opens the drawer as the user's swipe does and taps the entry. */
    static void drawerEntry(MallMainActivity mall, int entry) {
        ((DrawerLayout) mall.findViewById(R.id.drawer_layout)).openDrawer(Gravity.END, false);
        // Tapped after the drawer is opened at the end edge without animation, so the entry is on
        // screen at once.
        mall.findViewById(entry).performClick();
    }

    static GoodsListByCategoryActivity openCategory(MallMainActivity mall, int position) {
        GridView grid = (GridView) mall.findViewById(R.id.category_girdview);
        // getChildAt takes the position as a visible child index, so only categories already laid
        // out can be opened this way.
        grid.performItemClick(grid.getChildAt(position), position, position);
        final GoodsListByCategoryActivity list = follow(mall, GoodsListByCategoryActivity.class);
        // Waits for goods, then idles the main looper so the RecyclerView lays out its holders;
        // openGoods needs a laid-out holder at its position, or findViewHolderForAdapterPosition
        // returns null.
        await(() -> ((RecyclerView) list.findViewById(R.id.recycler_view)).getAdapter().getItemCount() > 0);
        ShadowLooperIdle();
        return list;
    }

    static GoodsDetailsActivity openGoods(GoodsListByCategoryActivity list, int position) {
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler_view);
        // The tap goes to the item's R.id.layout view, not the item root.
        recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.layout).performClick();
        GoodsDetailsActivity details = follow(list, GoodsDetailsActivity.class);
        awaitText(details.findViewById(R.id.goods_name_textview), "");
        return details;
    }

    /** The link the screen handed to the share board (the last line of the shared text). */
    static String sharedLink(Activity activity) {
        // Takes rather than peeks the next started activity, so each call consumes one launch.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared text sits in the chooser's wrapped intent under EXTRA_TEXT.
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The link is whatever follows the last newline: a title, a newline and X yields X, and a
        // text with no newline comes back whole, as lastIndexOf gives -1.
        return text.substring(text.lastIndexOf('\n') + 1);
    }

    static void ShadowLooperIdle() {
        // Runs the main looper's queued work; helpers call it after data arrives so list and
        // recycler rows are laid out before tests touch them.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    // ---- H1–H4: browse ----

    @Test
    public void mallHomeShowsCategoriesAndCartBadgeAndDrawerEntries() {
        MallMainActivity mall = openMall();
        GridView grid = (GridView) mall.findViewById(R.id.category_girdview);
        // Four categories, and the test expects the same data saved in preferences under the key
        // list.
        assertEquals(4, grid.getCount());
        assertTrue(PreferenceUtils.getPrefString(mall, "list", "").contains("狗狗主粮"));
        assertTrue(((android.support.v4.view.ViewPager) mall.findViewById(R.id.viewpager)).getAdapter().getCount() > 0);

        drawerEntry(mall, R.id.tv_order);
        // Each getNextStartedActivity removes the intent it returns, so each check sees only the
        // launch its own entry made.
        assertEquals(OrderListActivity.class.getName(), shadowOf(mall).getNextStartedActivity().getComponent().getClassName());
        drawerEntry(mall, R.id.menutext3);
        assertEquals(ShippingAddressActivity.class.getName(), shadowOf(mall).getNextStartedActivity().getComponent().getClassName());
        drawerEntry(mall, R.id.menutext4);
        assertEquals(InviteFriendsActivity.class.getName(), shadowOf(mall).getNextStartedActivity().getComponent().getClassName());
        drawerEntry(mall, R.id.menutext5);
        assertEquals(ShopCarActivity.class.getName(), shadowOf(mall).getNextStartedActivity().getComponent().getClassName());
        drawerEntry(mall, R.id.menutext6);
        assertEquals(GranaryDescActivity.class.getName(), shadowOf(mall).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedOutDrawerSendsToLogin() {
        // With the stored userId cleared, opening the drawer leads to login.
        PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "userId", "");
        MallMainActivity mall = openMall();
        ((DrawerLayout) mall.findViewById(R.id.drawer_layout)).openDrawer(Gravity.END, false);
        follow(mall, LoginActivity.class);
    }

    @Test
    public void categoryListsItsGoodsAndSwitchesGridAndList() {
        GoodsListByCategoryActivity list = openCategory(openMall(), 1);
        RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler_view);
        assertEquals("猫咪主粮", ((TextView) list.findViewById(R.id.top_title)).getText().toString());
        // Category 1 is 猫咪主粮 with three goods.
        assertEquals(3, recycler.getAdapter().getItemCount());
        awaitText(recycler, "全价成猫粮 1.5kg");
        assertTrue(recycler.getLayoutManager() instanceof GridLayoutManager);
        list.findViewById(R.id.top_right_imageview).performClick();
        // GridLayoutManager extends LinearLayoutManager, so only the assertFalse proves the
        // switch; the assertTrue then shows a linear manager replaced the grid.
        assertFalse(recycler.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(recycler.getLayoutManager() instanceof LinearLayoutManager);
    }

    @Test
    public void searchShowsHitsAndTheMessageForNone() {
        MallMainActivity mall = openMall();
        mall.findViewById(R.id.btn_search).performClick();
        MallSearchActivity search = follow(mall, MallSearchActivity.class);
        EditText input = (EditText) search.findViewById(R.id.input_edit);
        shadowOf(search).setCurrentFocus(input);
        input.setText("猫粮");
        search.findViewById(R.id.btn_search).performClick();
        RecyclerView result = (RecyclerView) search.findViewById(R.id.search_result);
        // 猫粮 matches three goods.
        await(() -> result.getAdapter().getItemCount() == 3);
        // A query with no hits shows the 暂无数据 message.
        input.setText("火星 罐头");
        search.findViewById(R.id.btn_search).performClick();
        awaitText(search.findViewById(android.R.id.content), "暂无数据");
    }

    @Test
    public void goodsDetailShowsPicturesPriceAndReviews() {
        GoodsDetailsActivity details = openGoods(openCategory(openMall(), 0), 0);
        View root = details.findViewById(android.R.id.content);
        awaitText(root, "成犬全价狗粮 2kg");
        awaitText(root, "￥89.00");
        // Goods 101 at 89.00 earns 4 of 口粮, the same 4 later credited on receipt and to an
        // inviter.
        awaitText(root, "会员返利：4口粮");
        await(() -> ((ListView) details.findViewById(R.id.assess_listview)).getAdapter().getCount() == 2);
        awaitText(root, "狗狗很爱吃");
        await(() -> ((android.support.v4.view.ViewPager) details.findViewById(R.id.viewpager)).getAdapter().getCount() == 2);
    }

    // ---- H5–H8: share, cart, checkout ----

    @Test
    public void shareGoodsHandsTheGoodsLinkToTheShareBoard() {
        GoodsDetailsActivity details = openGoods(openCategory(openMall(), 0), 0);
        awaitText(details.findViewById(R.id.goods_name_textview), "成犬全价狗粮");
        details.findViewById(R.id.goods_share_img).performClick();
        assertEquals("http://shop.example:30151/goods/G1001", sharedLink(details));
    }

    @Test
    public void addToCartCountsOnTheBadge() {
        MallMainActivity mall = openMall();
        GoodsDetailsActivity details = openGoods(openCategory(mall, 0), 0);
        awaitText(details.findViewById(R.id.goods_name_textview), "成犬全价狗粮");
        // One tap on add raises the quantity from 1 to 2; each add-to-cart then adds 2, so the
        // badge reads 2 and then 4.
        details.findViewById(R.id.add_textview).performClick();
        assertEquals("2", ((TextView) details.findViewById(R.id.count_textview)).getText().toString());
        details.findViewById(R.id.add_shopcar_layout).performClick();
        awaitToast("添加购物车成功");
        awaitText(mall.findViewById(R.id.shop_car_layout), "2");
        details.findViewById(R.id.add_shopcar_layout).performClick();
        awaitText(mall.findViewById(R.id.shop_car_layout), "4");
    }

    @Test
    public void cartSelectsAllAndChecksOut() {
        call("/shoppingcart_v2/addtocart", "userid", me.userId, "goodsid", "101", "amount", "2");
        call("/shoppingcart_v2/addtocart", "userid", me.userId, "goodsid", "301", "amount", "1");
        MallMainActivity mall = openMall();
        drawerEntry(mall, R.id.menutext5);
        ShopCarActivity cart = follow(mall, ShopCarActivity.class);
        ListView list = (ListView) cart.findViewById(R.id.shopcar_listview);
        await(() -> list.getAdapter().getCount() == 2);
        ShadowLooperIdle();
        TextView total = (TextView) cart.findViewById(R.id.total_money_textview);
        cart.findViewById(R.id.choose_all_layout).performClick();
        // Select all sums 89.00 × 2 + 19.90 = 197.90 and notes that postage is excluded.
        assertEquals("总计 ：￥197.90(不包含运费)", total.getText().toString());
        // Unticking row 1, goods 301, leaves 2 × 89.00 = 178.00, shown without the note.
        list.getChildAt(1).findViewById(R.id.item_layout).performClick();
        assertEquals("总计 ：￥178.00", total.getText().toString());
        cart.findViewById(R.id.confirm_layout).performClick();
        Intent next = shadowOf(cart).getNextStartedActivity();
        assertEquals(com.quavitia.mall.ConfirmOrderActivity.class.getName(), next.getComponent().getClassName());
        // Only the ticked goods go to checkout, as a JSON array of goods_id and amount in the data
        // extra.
        assertEquals("[{\"goods_id\":\"101\",\"amount\":\"2\"}]", next.getStringExtra("data"));
    }

    @Test
    public void orderCoveredByKouliangIsPaidAndOpensItsDetail() {
        // 500 of 口粮 cover the 99.00 total, 89.00 plus 10.00 postage, taking it to 0.00 and gold to
        // 500 − 99 = 401.
        me.gold = 500;
        addAddress(me, "张三", true);
        GoodsDetailsActivity details = openGoods(openCategory(openMall(), 0), 0);
        awaitText(details.findViewById(R.id.goods_name_textview), "成犬全价狗粮");
        details.findViewById(R.id.buy_now_layout).performClick();
        com.quavitia.mall.ConfirmOrderActivity confirm = follow(details, com.quavitia.mall.ConfirmOrderActivity.class);
        View root = confirm.findViewById(android.R.id.content);
        awaitText(root, "合计 : 99.00");
        awaitText(root, "收货人：张三");
        awaitText(root, "可使用口粮抵扣99.00g");
        ((android.widget.Switch) confirm.findViewById(R.id.check_switch)).setChecked(true);
        awaitText(root, "合计 : 0.00");
        confirm.findViewById(R.id.submit_btn).performClick();
        confirmDialog("已成功生成订单，去支付");
        awaitToast("支付成功!");
        com.quavitia.mall.OrderDetailsActivity detail = follow(confirm, com.quavitia.mall.OrderDetailsActivity.class);
        // A fully covered order is paid at once: the success toast shows and the detail opens as
        // 买家已付款.
        awaitText(detail.findViewById(android.R.id.content), "买家已付款");
        assertEquals(401.0, me.gold, 0.001);
    }

    // ---- H9–H17: orders and addresses ----

    static OrderListActivity openOrders() {
        MallMainActivity mall = openMall();
        drawerEntry(mall, R.id.tv_order);
        final OrderListActivity orders = follow(mall, OrderListActivity.class);
        // Orders come back as expandable groups; the helper waits for at least one group and then
        // lays them out.
        await(() -> groups(orders) > 0);
        ShadowLooperIdle();
        return orders;
    }

    static int groups(OrderListActivity orders) {
        // One group per order, so this is the number of orders shown.
        return ((XExpandableListView) orders.findViewById(R.id.order_list)).getExpandableListAdapter().getGroupCount();
    }

    /** The row of the order's first goods, where its buttons are. */
    static View orderRow(OrderListActivity orders, int group) {
        XExpandableListView list = (XExpandableListView) orders.findViewById(R.id.order_list);
        // Converts group and child 0 to the list's flat position, then subtracts the first visible
        // position to get the child view index; the row is found only while on screen, otherwise
        // getChildAt returns null.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    @Test
    public void orderListGroupsByStatusRefreshesAndPages() {
        // Gold 1000 covers the one deductible 101 order, paid through the pay request; the twenty
        // 401 orders stay unpaid, making 21 orders in all.
        me.gold = 1000;
        String address = addAddress(me, "张三", true);
        for (int i = 0; i < 20; i++) {
            placeOrder(me, address, "401", 1, false);
        }
        call("/pay/appAliPay", "orderNo", placeOrder(me, address, "101", 1, true));
        OrderListActivity orders = openOrders();
        // The first page holds 20 of the 21 orders.
        assertEquals(20, groups(orders));
        XExpandableListView list = (XExpandableListView) orders.findViewById(R.id.order_list);
        assertTrue(list.isGroupExpanded(0));
        awaitText(list, "买家已付款");
        awaitText(list, "待支付");
        orders.onLoadMore();
        // Loading more brings in the 21st.
        await(() -> groups(orders) == 21);
        long t = android.os.SystemClock.uptimeMillis();
        View row = orderRow(orders, 0); // the pull starts on an order row, which takes clicks
        int y = row.getTop() + row.getHeight() / 2;
        // A press on the row, a move 400 pixels down and a release make the pull that refreshes,
        // which reloads page one and drops back to 20 groups.
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, y, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_MOVE, 100, y + 400, 0));
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 200, android.view.MotionEvent.ACTION_UP, 100, y + 400, 0));
        await(() -> groups(orders) == 20);
    }

    @Test
    public void payPendingOrderUnpaidByAlipayPaidByKouliang() {
        // Gold 100 covers the 99.00 of covered; open is placed without 口粮.
        me.gold = 100;
        String address = addAddress(me, "张三", true);
        String covered = placeOrder(me, address, "101", 1, true);
        String open = placeOrder(me, address, "301", 1, false);
        OrderListActivity orders = openOrders();
        // Group 0 is open, the later order, so the newest order is listed first.
        View payOpen = orderRow(orders, 0).findViewById(R.id.pay_order_layout);
        assertEquals(View.VISIBLE, payOpen.getVisibility());
        payOpen.performClick();
        // Its payment fails and the status stays 01.
        awaitToast("支付失败");
        assertEquals("01", order(open).get("status").getAsString());
        // Group 1 is covered; paying it succeeds and moves it to 02, shown as 买家已付款.
        orderRow(orders, 1).findViewById(R.id.pay_order_layout).performClick();
        awaitToast("支付成功!");
        assertEquals("02", order(covered).get("status").getAsString());
        awaitText(orders.findViewById(R.id.order_list), "买家已付款");
    }

    @Test
    public void cancelPaidOrderWithReason() {
        me.gold = 100;
        String orderNo = placeOrder(me, addAddress(me, "张三", true), "101", 1, true);
        call("/pay/appAliPay", "orderNo", orderNo);
        OrderListActivity orders = openOrders();
        orderRow(orders, 0).findViewById(R.id.cancle_order_layout).performClick();
        // The cancel dialog is the latest AlertDialog; its reason field is found by type rather
        // than by id.
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) findByType(dialog.getWindow().getDecorView(), EditText.class)).setText("不想要了");
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("已取消订单!");
        assertEquals("07", order(orderNo).get("status").getAsString());
        // The 99 of 口粮 spent on the order is returned, back to 100.
        assertEquals(100.0, me.gold, 0.001);
        awaitText(orders.findViewById(R.id.order_list), "取消订单");
    }

    static View findByType(View view, Class<?> type) {
        // Depth-first with children in order; returns the view itself if it matches, else the
        // first matching descendant, or null when none does.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findByType(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void confirmReceiptOfShippedOrder() {
        me.gold = 100;
        String orderNo = placeOrder(me, addAddress(me, "张三", true), "101", 1, true);
        call("/pay/appAliPay", "orderNo", orderNo);
        // Two hours after payment the order shows as shipped, 订单已发货.
        backend.advanceClock(2 * 3600 * 1000L);
        OrderListActivity orders = openOrders();
        awaitText(orders.findViewById(R.id.order_list), "订单已发货");
        orderRow(orders, 0).findViewById(R.id.confirm_order_layout).performClick();
        awaitToast("已确认收货！");
        assertEquals("04", order(orderNo).get("status").getAsString());
        // 100 − 99 leaves 1, and confirming receipt adds the rebate of 4, giving 5.
        assertEquals(1.0 + 4, me.gold, 0.001);
        awaitText(orders.findViewById(R.id.order_list), "交易成功");
    }

    @Test
    public void orderDetailShowsAddressGoodsAndTotals() {
        // Two of goods 101 with no 口粮: 2 × 89.00 = 178.00, which both total fields on the detail
        // show.
        String orderNo = placeOrder(me, addAddress(me, "张三", true), "101", 2, false);
        OrderListActivity orders = openOrders();
        orderRow(orders, 0).performClick();
        com.quavitia.mall.OrderDetailsActivity detail = follow(orders, com.quavitia.mall.OrderDetailsActivity.class);
        View root = detail.findViewById(android.R.id.content);
        awaitText(root, "订单编号: " + orderNo);
        awaitText(root, "收货人: 张三  13912345678");
        awaitText(root, "收货地址: 上海市上海市黄浦区南京东路1号");
        awaitText(root, "超过24小时未付款订单将自动关闭");
        assertEquals("￥ 178.00", ((TextView) detail.findViewById(R.id.total_money_textview)).getText().toString());
        assertEquals("￥ 178.00", ((TextView) detail.findViewById(R.id.order_total_money_hint_textview)).getText().toString());
    }

    @Test
    public void customerServiceOpensTheDialer() {
        placeOrder(me, addAddress(me, "张三", true), "101", 1, false);
        OrderListActivity orders = openOrders();
        orders.findViewById(R.id.top_right_textview_service).performClick();
        // The service dialog shows the number; accepting it starts a dial intent for it, not a
        // call.
        confirmDialog("021-55501234");
        Intent dial = shadowOf(orders).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:021-55501234", dial.getDataString());
    }

    @Test
    public void logisticsOfShippedOrderOpensWithItsNumber() {
        me.gold = 100;
        String orderNo = placeOrder(me, addAddress(me, "张三", true), "101", 1, true);
        call("/pay/appAliPay", "orderNo", orderNo);
        // After two hours the ship button is shown and opens the logistics page for that order
        // number.
        backend.advanceClock(2 * 3600 * 1000L);
        OrderListActivity orders = openOrders();
        View ship = orderRow(orders, 0).findViewById(R.id.ship_order_layout);
        assertEquals(View.VISIBLE, ship.getVisibility());
        ship.performClick();
        com.quavitia.mall.OrderTransActivity trans = follow(orders, com.quavitia.mall.OrderTransActivity.class);
        assertEquals(orderNo, trans.getIntent().getStringExtra("order_no"));
        awaitText(trans.findViewById(R.id.top_title), "物流详情");
        awaitText(trans.findViewById(R.id.ship_address_textview), "南京东路1号");
    }

    static ShippingAddressActivity openAddresses() {
        MallMainActivity mall = openMall();
        drawerEntry(mall, R.id.menutext3);
        final ShippingAddressActivity addresses = follow(mall, ShippingAddressActivity.class);
        // Waits for at least one address row, so it suits only users who have one; openAddresses2
        // serves the empty case.
        await(() -> ((ListView) addresses.findViewById(R.id.address_listview)).getCount() > 0);
        ShadowLooperIdle();
        return addresses;
    }

    @Test
    public void addressesSetDefaultAndDelete() {
        String home = addAddress(me, "张三", true);
        String office = addAddress(me, "李四", false);
        ShippingAddressActivity addresses = openAddresses();
        ListView list = (ListView) addresses.findViewById(R.id.address_listview);
        assertEquals(2, list.getCount());
        // Row 1, 李四, is not default, so its set-default control is shown.
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.check_layout).getVisibility());
        list.getChildAt(1).findViewById(R.id.check_layout).performClick();
        awaitToast("设置成功");
        // Setting a new default clears the old one.
        assertEquals("1", address(office).get("is_default").getAsString());
        assertEquals("0", address(home).get("is_default").getAsString());
        // Row 0 is deleted once the confirm dialog is accepted, after which 张三's address is gone
        // from the list.
        list.getChildAt(0).findViewById(R.id.delete_layout).performClick();
        confirmDialog("是否删除地址");
        awaitToast("删除成功");
        await(() -> list.getCount() == 1);
        assertNull(address(home));
    }

    JsonObject address(String id) {
        // Linear search over the user's list by id; null when the id is absent, as after a delete.
        for (com.google.gson.JsonElement a : call("/deliver-address/list", "userId", me.userId).getAsJsonObject("data").getAsJsonArray("list")) {
            if (a.getAsJsonObject().get("id").getAsString().equals(id)) {
                return a.getAsJsonObject();
            }
        }
        return null;
    }

    /** Fills the address form as the user does, the region picked from the wheels. */
    static void fillAddress(com.quavitia.mall.AddUpdateAddressActivity form, String name, String phone) {
        ((EditText) form.findViewById(R.id.username_edittext)).setText(name);
        ((EditText) form.findViewById(R.id.mobile_edittext)).setText(phone);
        ((EditText) form.findViewById(R.id.zipcode_edittext)).setText("100010");
        ((EditText) form.findViewById(R.id.address_edittext)).setText("王府井大街8号");
        // Opening the region picker and pressing its positive button accepts the wheels' initial
        // selection, which the add test reads as 北京市北京市东城区.
        form.findViewById(R.id.province_relativelayout).performClick();
        // Idled so the picker dialog exists before it is fetched as the latest dialog.
        ShadowLooperIdle();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled again so the area text is updated before callers read it.
        ShadowLooperIdle();
    }

    @Test
    public void addAndEditAnAddress() {
        ShippingAddressActivity addresses = openAddresses2();
        addresses.findViewById(R.id.confirm_layout).performClick();
        com.quavitia.mall.AddUpdateAddressActivity form = follow(addresses, com.quavitia.mall.AddUpdateAddressActivity.class);
        fillAddress(form, "王五", "13700001111");
        // The region comes from the picker, not from the typed fields.
        assertEquals("北京市北京市东城区", ((TextView) form.findViewById(R.id.area_textview)).getText().toString());
        form.findViewById(R.id.confirm_layout).performClick();
        awaitToast("添加收货地址成功！");
        ListView list = (ListView) addresses.findViewById(R.id.address_listview);
        await(() -> list.getCount() == 1);
        ShadowLooperIdle();
        awaitText(list, "收货人：王五");
        list.getChildAt(0).findViewById(R.id.edit_layout).performClick();
        com.quavitia.mall.AddUpdateAddressActivity edit = follow(addresses, com.quavitia.mall.AddUpdateAddressActivity.class);
        ((EditText) edit.findViewById(R.id.username_edittext)).setText("王五六");
        // Only the name changes; the region picked at creation is kept, so county_name is still
        // 东城区.
        edit.findViewById(R.id.confirm_layout).performClick();
        awaitToast("已成功编辑此收货地址！");
        awaitText(list, "收货人：王五六");
        assertEquals("东城区", call("/deliver-address/list", "userId", me.userId).getAsJsonObject("data")
                .getAsJsonArray("list").get(0).getAsJsonObject().get("county_name").getAsString());
    }

    static ShippingAddressActivity openAddresses2() {
        MallMainActivity mall = openMall();
        drawerEntry(mall, R.id.menutext3);
        final ShippingAddressActivity addresses = follow(mall, ShippingAddressActivity.class);
        // Waits for the empty-list hint instead of a row, for users with no address.
        awaitText(addresses.findViewById(R.id.hint_textview), "您还没有收货地址");
        return addresses;
    }

    // ---- C6, C7: invitations ----

    @Test
    public void inviteFriendsSharesMyInviteLink() {
        MallMainActivity mall = openMall();
        drawerEntry(mall, R.id.menutext4);
        InviteFriendsActivity invite = follow(mall, InviteFriendsActivity.class);
        invite.findViewById(R.id.invite_btn).performClick();
        // The invite link ends with the user's own id.
        assertEquals("http://www.server.example:30151/invitation/share?userid=" + me.userId, sharedLink(invite));
    }

    @Test
    public void myInvitationsListTheFriendsAndTheirReward() {
        Store.User friend = backend.store.addUser("13800000002", "secret", "小红");
        // Invited by me and holding 200 of 口粮, enough to pay the 99.00 order.
        friend.inviterId = me.userId;
        friend.gold = 200;
        String orderNo = placeOrder(friend, addAddress(friend, "小红", true), "101", 1, true);
        call("/pay/appAliPay", "orderNo", orderNo);
        backend.advanceClock(2 * 3600 * 1000L);
        // Confirming receipt after two hours credits the inviter; the 4 matches goods 101's
        // rebate.
        call("/order/confirm-order", "userId", friend.userId, "orderNo", orderNo);
        MallMainActivity mall = openMall();
        drawerEntry(mall, R.id.menutext4);
        InviteFriendsActivity invite = follow(mall, InviteFriendsActivity.class);
        invite.findViewById(R.id.top_right_textview).performClick();
        InviteListActivity list = follow(invite, InviteListActivity.class);
        awaitText(list.findViewById(R.id.invite_listview), "小红");
        awaitText(list.findViewById(R.id.invite_listview), "4");
        assertEquals(4.0, me.gold, 0.001);
    }

    /** C7 rules: 加载更多 lists the next page of twenty invitees, not the first again; an empty last page keeps the list. */
    @Test
    public void myInvitationsLoadTheNextPage() {
        for (int i = 0; i < 40; i++) {
            // Forty invitees with phones 13800001100 to 13800001139 and names 好友0 to 好友39, all
            // invited by me.
            backend.store.addUser("13800001" + (100 + i), "secret", "好友" + i).inviterId = me.userId;
        }
        InviteListActivity activity = Robolectric.buildActivity(InviteListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.invite_listview);
        // Header and footer views count in getCount, so they are taken off to count invitees.
        int extra = list.getHeaderViewsCount() + list.getFooterViewsCount();
        await(() -> list.getCount() - extra == 20);
        activity.onLoadMore();
        await(() -> list.getCount() - extra > 20);
        // The first row of the second page is 好友20, not 好友0 again.
        assertEquals("好友20", ((InviteListActivity.UserItem) list.getItemAtPosition(list.getHeaderViewsCount() + 20)).nikename);
        // For a footer position the wrapping adapter hands back the footer view itself, so this is
        // the list's footer.
        View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
        activity.onLoadMore();
        // The third page is empty: the footer is hidden, the 40 rows stay and the no-invitees hint
        // does not appear.
        await(() -> footer.getVisibility() == View.GONE);
        assertEquals(40, list.getCount() - extra);
        assertFalse(hasText(activity.getWindow().getDecorView(), "您还没有邀请好友"));
    }
}
