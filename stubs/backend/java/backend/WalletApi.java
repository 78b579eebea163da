/*
 * Part of the backend stand-in (see Backend): the granary on 30153 — the wallet with its typed
 * log (/wallet_v1/detail/{userId}), 口粮 top-up orders (/czOrder/submit, /czOrder/listPage) and
 * /pay/appAliPay. Billing is not rebuilt: a top-up order is handed to the payment client (whose
 * stand-in answers unpaid) and so stays unpaid; orders of other areas are paid by the payers
 * they add to Store.orderPayers.
 */
package backend;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Registers four routes on the backend that read and change its shared store. The detail route
 * totals the user's pet funds, donations and prices of gifts received, and lists that user's
 * wallet logs newest first by walking the list backwards. submit appends a recharge order, and
 * listPage shows only paid ones, newest first, in pages of pagesize from pageno (both at least 1).
 * appAliPay answers from a matching recharge order, otherwise from the first of store.orderPayers
 * that gives a non-null reply. log reads afterSum from user.gold, so it belongs after the gold has
 * changed.
 */
public class WalletApi {
    public WalletApi(final Backend backend) {
        backend.route("/wallet_v1/detail", request -> {
            Store store = backend.store;
            Store.User user = store.user(request.tail);
            if (user == null) {
                return Backend.fail("用户不存在");
            }
            Store.Shop shop = store.shops.get(user.userId);
            double fund = 0;
            for (Store.Pet pet : store.pets.values()) {
                if (user.userId.equals(pet.userId)) {
                    fund += pet.fund;
                }
            }
            double donated = 0;
            for (Store.Donation d : store.donations) {
                if (d.userId.equals(user.userId)) {
                    donated += d.gold;
                }
            }
            int gifts = 0;
            int giftLove = 0;
            for (Store.GiftRecord g : store.giftRecords) {
                if (g.receiverId.equals(user.userId)) {
                    gifts++;
                    giftLove += g.price;
                }
            }
            Map<String, Object> wallet = new LinkedHashMap<>();
            wallet.put("userid", user.userId);
            wallet.put("user_gold", amount(user.gold));
            wallet.put("auction_deposite", shop == null ? 0 : shop.deposit);
            wallet.put("auction_bid", user.auctionBid);
            wallet.put("auction_pet_deposite", 0);
            wallet.put("lovecoin", user.lovecoin);
            wallet.put("lovecoinCont", gifts);
            wallet.put("gift", giftLove);
            wallet.put("fund", fund);
            wallet.put("donated", donated);
            wallet.put("createdate", user.createdate);
            wallet.put("updatedate", backend.now());
            List<Map<String, Object>> logs = new ArrayList<>();
            for (int i = store.walletLogs.size() - 1; i >= 0; i--) {
                Store.WalletLog log = store.walletLogs.get(i);
                if (log.userId.equals(user.userId)) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", String.valueOf(log.id));
                    m.put("userid", log.userId);
                    m.put("type", String.valueOf(log.type));
                    m.put("sum", amount(log.sum));
                    m.put("before_sum", amount(log.beforeSum));
                    m.put("after_sum", amount(log.afterSum));
                    m.put("createdate", log.createdate);
                    m.put("updatedate", String.valueOf(log.createdate));
                    logs.add(m);
                }
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("userWallet", wallet);
            data.put("loglist", logs);
            return Backend.ok(data);
        });

        backend.route("/czOrder/submit", request -> {
            Store.User user = backend.store.user(request.userId());
            if (user == null) {
                return Backend.fail("用户不存在");
            }
            BigDecimal amount;
            try {
                amount = new BigDecimal(request.str("amount").trim());
            } catch (NumberFormatException e) {
                amount = BigDecimal.ZERO;
            }
            if (amount.signum() <= 0) {
                return Backend.fail("请输入正确的充值金额");
            }
            Store.RechargeOrder order = new Store.RechargeOrder();
            order.czOrderNo = "CZ" + backend.now() + backend.store.nextId();
            order.userId = user.userId;
            order.amount = amount.stripTrailingZeros().toPlainString();
            order.createdate = backend.now();
            backend.store.rechargeOrders.add(order);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("orderNo", order.czOrderNo);
            return Backend.ok(data);
        });

        backend.route("/czOrder/listPage", request -> {
            int pageSize = Math.max(1, request.num("pagesize", 15));
            int pageNo = Math.max(1, request.num("pageno", 1));
            List<Store.RechargeOrder> paid = new ArrayList<>();
            for (Store.RechargeOrder o : backend.store.rechargeOrders) {
                if (o.paid && o.userId.equals(request.userId().trim())) {
                    paid.add(0, o);
                }
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = (pageNo - 1) * pageSize; i < Math.min(paid.size(), pageNo * pageSize); i++) {
                Store.RechargeOrder o = paid.get(i);
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("czOrderNo", o.czOrderNo);
                m.put("amount", o.amount);
                m.put("createdDateStr", format.format(new Date(o.createdate)));
                m.put("updatedDateStr", format.format(new Date(o.updatedate)));
                list.add(m);
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("total", paid.size());
            data.put("pageno", pageNo);
            data.put("list", list);
            return Backend.ok(data);
        });

        backend.route("/pay/appAliPay", request -> {
            String orderNo = request.str("orderNo");
            for (Store.RechargeOrder o : backend.store.rechargeOrders) {
                if (o.czOrderNo.equals(orderNo)) {
                    // A top-up is paid only by billing: an unpaid one goes to the payment client.
                    return Backend.ok(payInfo(o.paid ? 1 : 0, orderNo, o.amount, "口粮充值"));
                }
            }
            for (Backend.Route payer : backend.store.orderPayers) {
                Object reply = payer.handle(request);
                if (reply != null) {
                    return reply;
                }
            }
            return Backend.fail("订单不存在");
        });
    }

    /** The data /pay/appAliPay answers: payed 1 when the order is already paid, else 0 with the order string for the payment client. */
    public static Map<String, Object> payInfo(int payed, String orderNo, String amount, String subject) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("payed", payed);
        data.put("payinfo", "out_trade_no=\"" + orderNo + "\"&subject=\"" + subject + "\"&total_fee=\"" + amount + "\"");
        return data;
    }

    /** Records a change of the user's 口粮 in the wallet log (types as GranaryActivity shows them). */
    public static void log(Backend backend, Store.User user, int type, double sum, double before) {
        Store.WalletLog log = new Store.WalletLog();
        log.id = backend.store.nextId();
        log.userId = user.userId;
        log.type = type;
        log.sum = sum;
        log.beforeSum = before;
        log.afterSum = user.gold;
        log.createdate = backend.now();
        backend.store.walletLogs.add(log);
    }

    /** 12 for 12.0, 12.5 for 12.5. */
    public static String amount(double value) {
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }
}
