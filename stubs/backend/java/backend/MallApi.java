/*
 * Part of the backend stand-in (see Backend): the mall on 30153 — goods and categories from
 * data.json (goodsCategories, goods, goodsEvaluations, mallRules), carts, shipping addresses and
 * orders with their 口粮 deduction, the mall order case of /pay/appAliPay, and on 30154 the
 * invitations (/user/invitation) with the invite page on 30151.
 *
 * Order statuses: 01 待支付, 02 买家已付款, 03 订单已发货, 04 交易成功, 05 退款成功, 06 交易关闭,
 * 07 取消订单. Nothing in the app ships an order, so a paid order counts as shipped once
 * mallRules.shipAfterMinutes have passed on the stand-in's clock; an unpaid one is closed after
 * closeUnpaidAfterHours (what the order page tells the user).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MallApi {
    static final String[] STATUS = {"", "待支付", "买家已付款", "订单已发货", "交易成功", "退款成功", "交易关闭", "取消订单"};

    public static class CartItem {
        public String id;
        public String userId;
        public String goodsId;
        public String descrioption = "";
        public int amount;
        public long createdDate;
        public long updatedDate;
    }

    public static class Address {
        public String id;
        public String userId;
        public String deliver_name;
        public String is_default = "0";
        public String telephone;
        public String fixed_telephone;
        public String province_code;
        public String city_code;
        public String county_code;
        public String province_name;
        public String city_name;
        public String county_name;
        public String address;
        public String post_code;
    }

    public static class Order {
        public String orderNo;
        public String userId;
        public String status = "01";
        public String remark;
        public String reason;
        public String shrName;
        public String phone;
        public String address;
        public double goodsAmount;
        public double expressAmount;
        public double deducted;
        public double rebate;
        public long createdDate;
        public long paidDate;
        public List<Map<String, Object>> items = new ArrayList<>();

        public double orderAmount() {
            return goodsAmount + expressAmount;
        }

        public double toPay() {
            return money(orderAmount() - deducted);
        }
    }

    private final Backend backend;
    private final JsonObject rules;
    public final List<CartItem> cart = new ArrayList<>();
    public final List<Address> addresses = new ArrayList<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    /** invitee userId -> 口粮 earned by the inviter from that invitee's purchases */
    public final Map<String, Integer> inviteRebates = new LinkedHashMap<>();
    private int orderSeq;

    public MallApi(final Backend backend) {
        this.backend = backend;
        this.rules = backend.data.getAsJsonObject("mallRules");

        backend.route("/mall-img", request -> {
            File file = new File("stubs/backend/mall", new File(request.tail).getName());
            return file.isFile() ? new Backend.Raw("image/png", Files.readAllBytes(file.toPath())) : Backend.fail("文件不存在");
        });

        // ---- goods ----
        backend.route("/goods_v2/category", request -> {
            JsonArray list = new JsonArray();
            for (JsonElement c : backend.data.getAsJsonArray("goodsCategories")) {
                if (c.getAsJsonObject().get("parentId").getAsString().equals(request.tail)) {
                    list.add(c);
                }
            }
            return Backend.ok(map("list", list));
        });
        backend.route("/goods_v2/categroygoods", request -> {
            JsonArray list = new JsonArray();
            for (JsonElement g : backend.data.getAsJsonArray("goods")) {
                if (g.getAsJsonObject().get("categoryId").getAsString().equals(request.tail)) {
                    list.add(g);
                }
            }
            return Backend.ok(map("list", list));
        });
        backend.route("/goods_v2/searchByName", request -> {
            String word = request.str("goodsName").trim();
            JsonArray list = new JsonArray();
            for (JsonElement g : backend.data.getAsJsonArray("goods")) {
                if (!word.isEmpty() && g.getAsJsonObject().get("goodsName").getAsString().contains(word)) {
                    list.add(g);
                }
            }
            return Backend.ok(map("list", list));
        });
        backend.route("/goods_v2/goodsinfo", request -> Backend.ok(map("goods", goodsBy("goodsNo", request.tail))));
        backend.route("/goods_v2/goodsimage", request -> {
            JsonObject goods = goodsBy("id", request.tail);
            List<Object> imgs = new ArrayList<>();
            if (goods != null) {
                for (JsonElement url : goods.getAsJsonArray("images")) {
                    imgs.add(map("imageUrl", url.getAsString()));
                }
            }
            return Backend.ok(map("imglist", imgs));
        });
        backend.route("/goods-evelation/list-page", request -> {
            JsonObject q = json(request.str("data"));
            String goodsId = str(q, "goodsId");
            int pageNo = Math.max(1, (int) num(q, "pageNo", 1));
            int pageSize = Math.max(1, (int) num(q, "pageSize", 20));
            List<Object> list = new ArrayList<>();
            for (JsonElement e : backend.data.getAsJsonArray("goodsEvaluations")) {
                JsonObject ev = e.getAsJsonObject().deepCopy();
                if (ev.get("goodsId").getAsString().equals(goodsId)) {
                    for (String key : new String[]{"info", "userNickName", "createdDateStr"}) {
                        ev.addProperty(key, URLEncoder.encode(ev.get(key).getAsString(), "UTF-8"));
                    }
                    list.add(ev);
                }
            }
            return Backend.ok(map("list", page(list, pageNo, pageSize), "total", list.size()));
        });

        // ---- cart ----
        backend.route("/shoppingcart_v2/addtocart", request -> {
            String userId = request.userId();
            if (backend.store.user(userId) == null) {
                return Backend.fail("请先登录");
            }
            JsonObject goods = goodsBy("id", request.str("goodsid"));
            if (goods == null || !"1".equals(goods.get("status").getAsString())) {
                return Backend.fail("此商品已下架");
            }
            int amount = Math.max(1, request.num("amount", 1));
            CartItem item = cartItem(userId, request.str("goodsid"));
            if (item == null) {
                item = new CartItem();
                item.id = String.valueOf(backend.store.nextId());
                item.userId = userId;
                item.goodsId = request.str("goodsid");
                item.descrioption = request.str("descrioption");
                item.createdDate = backend.now();
                cart.add(item);
            }
            item.amount += amount;
            item.updatedDate = backend.now();
            return Backend.ok("添加成功", map("id", item.id));
        });
        backend.route("/shoppingcart_v2/countCartNumber", request -> {
            int count = 0;
            for (CartItem item : cart) {
                if (item.userId.equals(request.userId())) {
                    count += item.amount;
                }
            }
            return Backend.ok(map("count", count));
        });
        backend.route("/shoppingcart_v2/usercart", request -> {
            List<Object> list = new ArrayList<>();
            for (CartItem item : cart) {
                if (item.userId.equals(request.tail)) {
                    JsonObject goods = goodsBy("id", item.goodsId);
                    list.add(map("id", item.id, "userId", item.userId, "goodsId", item.goodsId, "goodsSnapId", item.goodsId,
                            "goodsImg", goods.get("goodsCoverImg").getAsString(), "goodsName", goods.get("goodsName").getAsString(),
                            "goodsPlatformPrice", goods.get("goodsPlatformPrice").getAsDouble(),
                            "goodsMarketPrice", goods.get("goodsMarketPrice").getAsDouble(), "descrioption", item.descrioption,
                            "status", goods.get("status").getAsString(), "amount", item.amount,
                            "createdDate", item.createdDate, "updatedDate", item.updatedDate));
                }
            }
            return Backend.ok(list);
        });
        backend.route("/shoppingcart_v2/deleteItem", request -> {
            CartItem item = cartItem(request.userId(), request.str("goodsid"));
            if (item == null) {
                return Backend.fail("购物车中没有此商品");
            }
            cart.remove(item);
            return Backend.ok("删除成功", map());
        });

        // ---- addresses ----
        backend.route("/deliver-address/list", request -> {
            List<Address> list = new ArrayList<>();
            for (Address a : addresses) {
                if (a.userId.equals(request.userId())) {
                    list.add(a);
                }
            }
            return Backend.ok(map("list", list));
        });
        backend.route("/deliver-address/add", request -> {
            JsonObject data = json(request.str("data"));
            if (backend.store.user(str(data, "userId")) == null) {
                return Backend.fail("请先登录");
            }
            Address a = new Address();
            a.id = String.valueOf(backend.store.nextId());
            a.userId = str(data, "userId");
            String refused = fill(a, data);
            if (refused != null) {
                return Backend.fail(refused);
            }
            addresses.add(a);
            return Backend.ok("添加成功", map("id", a.id));
        });
        backend.route("/deliver-address/edit", request -> {
            JsonObject data = json(request.str("data"));
            Address a = address(str(data, "userId"), str(data, "id"));
            if (a == null) {
                return Backend.fail("收货地址不存在");
            }
            Address changed = Backend.GSON.fromJson(Backend.GSON.toJson(a), Address.class);
            String refused = fill(changed, data);
            if (refused != null) {
                return Backend.fail(refused);
            }
            addresses.set(addresses.indexOf(a), changed);
            return Backend.ok("修改成功", map("id", a.id));
        });
        backend.route("/deliver-address/delete", request -> {
            Address a = address(request.userId(), request.str("deliver_id"));
            if (a == null) {
                return Backend.fail("收货地址不存在");
            }
            addresses.remove(a);
            return Backend.ok("删除成功", map());
        });
        backend.route("/deliver-address/setdefault", request -> {
            Address a = address(request.userId(), request.str("deliver_id"));
            if (a == null) {
                return Backend.fail("收货地址不存在");
            }
            makeDefault(a);
            return Backend.ok("设置成功", map());
        });

        // ---- orders ----
        backend.route("/order/confirm", request -> {
            JsonObject data = json(request.str("data"));
            Store.User user = backend.store.user(str(data, "userId"));
            if (user == null) {
                return Backend.fail("请先登录");
            }
            Order preview = new Order();
            String refused = price(preview, data.getAsJsonArray("goods_info"));
            if (refused != null) {
                return Backend.fail(refused);
            }
            double dk = Math.min(user.gold, preview.orderAmount());
            Map<String, Object> part = map("express_amount", fmt(preview.expressAmount), "money", preview.orderAmount(),
                    "return_amount", preview.rebate, "dk_amount", dk, "item_list", preview.items);
            return Backend.ok(map("order_amount", preview.orderAmount(), "express_amount", preview.expressAmount,
                    "dk_amount", dk, "return_amount", preview.rebate, "list", java.util.Collections.singletonList(part)));
        });
        backend.route("/order/submit", request -> {
            JsonObject data = json(request.str("data"));
            Store.User user = backend.store.user(str(data, "userId"));
            if (user == null) {
                return Backend.fail("请先登录");
            }
            Address address = address(user.userId, str(data, "deliver_id"));
            if (address == null) {
                return Backend.fail("请选择收货地址");
            }
            List<Order> made = new ArrayList<>();
            List<Boolean> deductible = new ArrayList<>();
            for (JsonElement e : data.getAsJsonArray("orders_info")) {
                JsonObject info = e.getAsJsonObject();
                Order order = new Order();
                String refused = price(order, info.getAsJsonArray("goods_info"));
                if (refused != null) {
                    return Backend.fail(refused);
                }
                order.remark = str(info, "remark");
                made.add(order);
                deductible.add("1".equals(str(info, "deductible")));
            }
            List<String> numbers = new ArrayList<>();
            for (Order order : made) {
                if (deductible.get(made.indexOf(order))) {
                    order.deducted = money(Math.min(user.gold, order.orderAmount()));
                    user.gold = money(user.gold - order.deducted);
                }
                order.orderNo = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(backend.now())) + String.format("%06d", ++orderSeq);
                order.userId = user.userId;
                order.createdDate = backend.now();
                order.shrName = decode(address.deliver_name);
                order.phone = address.telephone;
                order.address = address.province_name + address.city_name + address.county_name + address.address;
                orders.put(order.orderNo, order);
                numbers.add(order.orderNo);
                if (order.deducted > 0) {
                    walletLog(user, 1, order.deducted, -order.deducted);
                }
                for (Map<String, Object> item : order.items) {
                    CartItem inCart = cartItem(user.userId, (String) item.get("goods_id"));
                    if (inCart != null) {
                        cart.remove(inCart);
                    }
                }
            }
            return Backend.ok("下单成功", map("order_list", numbers));
        });
        backend.route("/order/order-list", request -> {
            List<Order> mine = new ArrayList<>();
            for (Order order : orders.values()) {
                if (order.userId.equals(request.userId())) {
                    mine.add(0, advance(order));
                }
            }
            List<Object> list = new ArrayList<>();
            for (Object order : page(mine, request.num("pageno", 1), request.num("pagesize", 20))) {
                list.add(orderJson((Order) order));
            }
            return Backend.ok(map("list", list, "total", mine.size()));
        });
        backend.route("/order/order-detail", request -> {
            Order order = orders.get(request.tail);
            return Backend.ok(map("orderDTO", order == null ? null : orderJson(advance(order))));
        });
        backend.route("/order/confirm-order", request -> {
            Order order = myOrder(request);
            if (order == null || !"03".equals(advance(order).status)) {
                return Backend.fail("订单未发货，不能确认收货");
            }
            order.status = "04";
            Store.User user = backend.store.user(order.userId);
            if (order.rebate > 0) {
                user.gold = money(user.gold + order.rebate);
                walletLog(user, 4, order.rebate, order.rebate);
            }
            Store.User inviter = backend.store.user(user.inviterId);
            int inviteRebate = (int) (order.orderAmount() * rules.get("inviteRebateRate").getAsDouble());
            if (inviter != null && inviteRebate > 0) {
                inviter.gold = money(inviter.gold + inviteRebate);
                walletLog(inviter, 10, inviteRebate, inviteRebate);
                inviteRebates.merge(user.userId, inviteRebate, Integer::sum);
            }
            return Backend.ok("已确认收货", map());
        });
        backend.route("/order/cancle-order", request -> {
            Order order = myOrder(request);
            if (order == null || !("01".equals(advance(order).status) || "02".equals(order.status))) {
                return Backend.fail("当前订单不能取消");
            }
            order.reason = request.str("reason");
            close(order, "07");
            return Backend.ok("已取消订单", map());
        });
        // the mall's case of /pay/appAliPay (WalletApi serves the route; null: not a mall order)
        backend.store.orderPayers.add(request -> {
            Order order = orders.get(request.str("orderNo"));
            if (order == null) {
                return null;
            }
            if (!"01".equals(advance(order).status)) {
                return Backend.fail("订单" + STATUS[Integer.parseInt(order.status)] + "，无需支付");
            }
            if (order.toPay() > 0) {
                // 余下的钱要经支付宝付：给客户端一份订单串，由 PayTask 去付
                String payinfo = "partner=\"quavitia\"&out_trade_no=\"" + order.orderNo + "\"&subject=\"万能胶囊订单\"&total_fee=\""
                        + fmt(order.toPay()) + "\"&service=\"mobile.securitypay.pay\"";
                return Backend.ok(map("payed", 0, "payinfo", payinfo));
            }
            order.status = "02";
            order.paidDate = backend.now();
            return Backend.ok("支付成功", map("payed", 1, "payinfo", ""));
        });

        // ---- invitations ----
        backend.route("/user/invitation", request -> {
            List<Object> list = new ArrayList<>();
            for (Store.User u : backend.store.users.values()) {
                if (!u.inviterId.isEmpty() && u.inviterId.equals(request.userId())) {
                    list.add(map("nikename", u.nickName, "userid", u.userId, "userhead", u.head,
                            "tax", inviteRebates.getOrDefault(u.userId, 0)));
                }
            }
            return Backend.ok(page(list, request.num("page", 1), request.num("pageSize", 20)));
        });
        // the page the invite link opens: a friend registers there and is counted as invited
        backend.route("/invitation/share", request -> {
            Store.User inviter = backend.store.user(request.any("userid"));
            String phone = request.str("phoneNumber").trim();
            String note = "";
            if ("code".equals(request.str("step"))) {
                if (!phone.matches("1\\d{10}") || backend.store.userByPhone(phone) != null) {
                    note = "手机号不正确或已注册";
                } else {
                    Store.SmsCode code = new Store.SmsCode();
                    code.phone = phone;
                    code.type = 1;
                    code.code = String.format("%06d", new java.util.Random().nextInt(1000000));
                    backend.store.codes.put(phone + "/1", code);
                    // No SMS is sent in this stub. The six-digit code is only printed to the
                    // console, yet the page still tells the user that it was sent.
                    System.out.println("[backend] 验证码 " + phone + " (type 1): " + code.code);
                    note = "验证码已发送";
                }
            } else if ("register".equals(request.str("step"))) {
                Store.SmsCode code = backend.store.codes.get(phone + "/1");
                if (code == null || !code.code.equals(request.str("code").trim()) || request.str("passWord").isEmpty()) {
                    note = "验证码或密码不正确";
                } else if (backend.store.userByPhone(phone) != null) {
                    note = "该手机号已注册";
                } else {
                    backend.store.codes.remove(phone + "/1");
                    Store.User u = backend.store.addUser(phone, request.str("passWord"), "用户" + phone.substring(7));
                    u.inviterId = inviter == null ? "" : inviter.userId;
                    return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>注册成功</title></head><body>"
                            + "<h2>注册成功</h2><p>请打开宠爱App，用手机号 " + phone + " 登录。</p></body></html>";
                }
            }
            String from = inviter == null ? "" : "<input type=\"hidden\" name=\"userid\" value=\"" + inviter.userId + "\">";
            return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>邀请你加入宠爱</title></head><body>"
                    + "<h2>" + (inviter == null ? "" : inviter.nickName.replace("<", "&lt;") + " ") + "邀请你加入宠爱</h2>"
                    + "<p>" + note + "</p><form method=\"post\">" + from
                    + "<p>手机号 <input name=\"phoneNumber\" value=\"" + phone.replace("\"", "") + "\"> "
                    + "<button name=\"step\" value=\"code\">获取验证码</button></p>"
                    + "<p>验证码 <input name=\"code\"></p><p>密码 <input type=\"password\" name=\"passWord\"></p>"
                    + "<p><button name=\"step\" value=\"register\">注册</button></p></form></body></html>";
        });
    }

    // ---- helpers ----

    private JsonObject goodsBy(String key, String value) {
        for (JsonElement g : backend.data.getAsJsonArray("goods")) {
            if (g.getAsJsonObject().get(key).getAsString().equals(value)) {
                return g.getAsJsonObject();
            }
        }
        return null;
    }

    private CartItem cartItem(String userId, String goodsId) {
        for (CartItem item : cart) {
            if (item.userId.equals(userId) && item.goodsId.equals(goodsId)) {
                return item;
            }
        }
        return null;
    }

    private Address address(String userId, String id) {
        for (Address a : addresses) {
            if (a.userId.equals(userId) && a.id.equals(id)) {
                return a;
            }
        }
        return null;
    }

    private void makeDefault(Address chosen) {
        for (Address a : addresses) {
            if (a.userId.equals(chosen.userId)) {
                a.is_default = a == chosen ? "1" : "0";
            }
        }
    }

    /** Copies the form's fields into the address; answers why it is refused, or null. */
    private String fill(Address a, JsonObject data) {
        for (java.lang.reflect.Field f : Address.class.getFields()) {
            if (!f.getName().equals("id") && !f.getName().equals("userId") && data.has(f.getName()) && !data.get(f.getName()).isJsonNull()) {
                try {
                    f.set(a, data.get(f.getName()).getAsString());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        if (decode(a.deliver_name).trim().isEmpty()) {
            return "请输入收货人姓名";
        }
        if (a.telephone == null || !a.telephone.trim().matches("1\\d{10}")) {
            return "手机号码格式不正确";
        }
        if (a.county_code == null || a.county_code.isEmpty() || a.address == null || a.address.trim().isEmpty()) {
            return "请填写完整的收货地址";
        }
        if ("1".equals(a.is_default)) {
            makeDefault(a);
        }
        return null;
    }

    /** Prices the goods into the order (items, goods total, express, rebate); answers a refusal or null. */
    private String price(Order order, JsonArray goodsInfo) {
        if (goodsInfo == null || goodsInfo.size() == 0) {
            return "请选择要购买的商品";
        }
        for (JsonElement e : goodsInfo) {
            JsonObject line = e.getAsJsonObject();
            JsonObject goods = goodsBy("id", str(line, "goods_id"));
            int amount = (int) num(line, "amount", 0);
            if (goods == null || !"1".equals(goods.get("status").getAsString())) {
                return "商品已下架";
            }
            if (amount < 1) {
                return "购买数量不正确";
            }
            double price = goods.get("goodsPlatformPrice").getAsDouble();
            order.goodsAmount = money(order.goodsAmount + price * amount);
            order.rebate = money(order.rebate + goods.get("returnAmount").getAsDouble() * amount);
            order.items.add(map("goods_id", goods.get("id").getAsString(), "goods_no", goods.get("goodsNo").getAsString(),
                    "goods_name", goods.get("goodsName").getAsString(), "goods_img", goods.get("goodsCoverImg").getAsString(),
                    "amount", String.valueOf(amount), "market_price", goods.get("goodsMarketPrice").getAsDouble(),
                    "member_price", price, "total_amount", fmt(price * amount), "color", goods.get("color").getAsString(),
                    "size", goods.get("size").getAsString(), "weight", goods.get("weight").getAsString(),
                    "brand", goods.get("brand").getAsString(), "placeOrigin", goods.get("placeOrigin").getAsString()));
        }
        order.expressAmount = order.goodsAmount >= rules.get("freeExpressFrom").getAsDouble() ? 0 : rules.get("expressFee").getAsDouble();
        return null;
    }

    private Order myOrder(Request request) {
        Order order = orders.get(request.str("orderNo"));
        return order != null && order.userId.equals(request.userId()) ? order : null;
    }

    /** Moves the order on as time passes: paid ones get shipped, unpaid ones closed. */
    private Order advance(Order order) {
        long now = backend.now();
        if ("02".equals(order.status) && now - order.paidDate >= rules.get("shipAfterMinutes").getAsLong() * 60000L) {
            order.status = "03";
        } else if ("01".equals(order.status) && now - order.createdDate >= rules.get("closeUnpaidAfterHours").getAsLong() * 3600000L) {
            close(order, "06");
        }
        return order;
    }

    /** Closes or cancels the order and gives back the 口粮 it used. */
    private void close(Order order, String status) {
        order.status = status;
        Store.User user = backend.store.user(order.userId);
        if (order.deducted > 0) {
            user.gold = money(user.gold + order.deducted);
            walletLog(user, 5, order.deducted, order.deducted);
        }
    }

    private Map<String, Object> orderJson(Order o) {
        List<Object> items = new ArrayList<>();
        for (Map<String, Object> item : o.items) {
            items.add(map("orderId", o.orderNo, "goodsId", item.get("goods_id"), "goodsNo", item.get("goods_no"),
                    "goodsName", item.get("goods_name"), "goodsImg", item.get("goods_img"),
                    "goodsNumber", Integer.parseInt((String) item.get("amount")), "goodsPlatformPrice", item.get("member_price"),
                    "goodsMarketPrice", item.get("market_price"), "brand", item.get("brand"), "placeOrigin", item.get("placeOrigin"),
                    "size", item.get("size"), "weight", item.get("weight"), "color", item.get("color")));
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        return map("id", o.orderNo, "orderNo", o.orderNo, "payType", "alipay", "sourceCode", "2", "shrName", o.shrName,
                "phone", o.phone, "address", o.address, "userRemark", o.remark, "status", o.status,
                "statusStr", STATUS[Integer.parseInt(o.status)], "deductible", fmt(o.deducted), "expressAmount", fmt(o.expressAmount),
                "orderAmount", fmt(o.orderAmount()), "returnMoneyAmount", fmt(o.rebate), "actualPaymentAmount", o.toPay(),
                "createdDate", o.createdDate, "createdDateStr", f.format(new Date(o.createdDate)),
                "payTimeStr", o.paidDate == 0 ? "" : f.format(new Date(o.paidDate)), "itemList", items);
    }

    private void walletLog(Store.User user, int type, double sum, double change) {
        WalletApi.log(backend, user, type, sum, money(user.gold - change));
    }

    static List<Object> page(List<?> all, int pageNo, int pageSize) {
        List<Object> page = new ArrayList<>();
        for (int i = (Math.max(pageNo, 1) - 1) * pageSize; i < all.size() && page.size() < pageSize; i++) {
            page.add(all.get(i));
        }
        return page;
    }

    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }

    static JsonObject json(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static double num(JsonObject o, String key, double defaultValue) {
        try {
            return Double.parseDouble(str(o, key).trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    static double money(double value) {
        return new BigDecimal(String.valueOf(value)).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    static String fmt(double value) {
        return new BigDecimal(String.valueOf(value)).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    static String decode(String text) {
        try {
            return text == null ? "" : URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
