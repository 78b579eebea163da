/*
 * Part of the backend stand-in (see Backend): pet transport waybills on 30153 —
 * /Shipping_V1/{add, mybill, cancelbill, checkbill, finishbill, delbill}. A waybill is
 * 0 untreated, 4 accepted, 5 fee quoted (awaiting payment), 7 paid, 8 dispatched, 9 signed,
 * -4 cancelled. Nothing in the app accepts a waybill, quotes its fee or dispatches it, so the
 * stand-in does it on its own clock: one STEP after each of 0, 4 and 7 the waybill moves on to
 * 4, 5 and 8. The fee is data.json "transportFee": base + perKg × weight × quantity, plus the
 * insurance fee the form worked out; it is paid from 口粮 (wallet log type 6).
 */
package backend;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TransportApi {
    public static final long STEP = 3600 * 1000L;
    static final String NOT_ENOUGH_GOLD = "您的粮仓余额不足以支付运费，请先充值";

    private final Backend backend;
    private final Map<String, Bill> bills = new LinkedHashMap<>();

    static class Bill {
        String billid, createdate, fee = "0";
        Map<String, String> form;
        int status;
        long changed;
        boolean deleted;
    }

    public TransportApi(final Backend backend) {
        this.backend = backend;
        backend.route("/Shipping_V1/add", request -> {
            if (backend.store.user(request.str("from_userid")) == null) {
                return Backend.fail("用户不存在");
            }
            Bill b = new Bill();
            b.changed = backend.now();
            b.createdate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA).format(new Date(b.changed));
            b.billid = b.createdate.substring(0, 8) + backend.store.nextId();
            b.form = new LinkedHashMap<>(request.params);
            bills.put(b.billid, b);
            return Backend.ok("空运单提交成功", b.billid);
        });
        backend.route("/Shipping_V1/mybill", request -> {
            List<Integer> shown = request.str("status").equals("4") ? Arrays.asList(4, 5)
                    : request.str("status").equals("9") ? Arrays.asList(7, 8, 9) : null;
            List<Map<String, Object>> list = new ArrayList<>();
            for (Bill b : bills.values()) {
                advance(b);
                if (!b.deleted && b.form.get("from_userid").equals(request.userId()) && (shown == null || shown.contains(b.status))) {
                    list.add(0, entity(b));
                }
            }
            return Backend.ok("操作成功", list, "message", "操作成功");
        });
        backend.route("/Shipping_V1/cancelbill", request -> move(request, "该运单已不能取消", -4, 4, 5));
        backend.route("/Shipping_V1/finishbill", request -> move(request, "运单尚未付款发运，不能确认到达", 9, 7, 8));
        backend.route("/Shipping_V1/delbill", request -> {
            Bill b = bill(request);
            if (b == null || (b.status != 9 && b.status != -4)) {
                return Backend.fail("只能删除已完成或已取消的运单");
            }
            b.deleted = true;
            return Backend.ok("删除成功", null);
        });
        backend.route("/Shipping_V1/checkbill", request -> {
            Bill b = bill(request);
            Store.User user = backend.store.user(request.userId());
            if (b == null || b.status != 5) {
                return Backend.fail("该运单当前无需支付运费");
            }
            double fee = Double.parseDouble(b.fee);
            if (user.gold < fee) {
                return Backend.fail(NOT_ENOUGH_GOLD);
            }
            Store.WalletLog log = new Store.WalletLog();
            log.id = backend.store.nextId();
            log.userId = user.userId;
            log.type = 6;
            log.sum = fee;
            log.beforeSum = user.gold;
            user.gold -= fee;
            log.afterSum = user.gold;
            log.createdate = backend.now();
            backend.store.walletLogs.add(log);
            b.status = 7;
            b.changed = backend.now();
            return Backend.ok("支付成功", null);
        });
    }

    /** The user's waybill named by billid, brought up to the stand-in's clock; null if none. */
    private Bill bill(Request request) {
        Bill b = bills.get(request.str("billid"));
        if (b == null || b.deleted || !b.form.get("from_userid").equals(request.userId())) {
            return null;
        }
        advance(b);
        return b;
    }

    private Object move(Request request, String refusal, int to, Integer... from) {
        Bill b = bill(request);
        if (b == null || !Arrays.asList(from).contains(b.status)) {
            return Backend.fail(refusal);
        }
        b.status = to;
        b.changed = backend.now();
        return Backend.ok("操作成功", null);
    }

    /** What the operator does in time: accept (0 → 4), quote the fee (4 → 5), dispatch (7 → 8). */
    private void advance(Bill b) {
        while (backend.now() >= b.changed + STEP && (b.status == 0 || b.status == 4 || b.status == 7)) {
            b.changed += STEP;
            if (b.status == 4) {
                JsonObject rate = backend.data.getAsJsonObject("transportFee");
                double fee = rate.get("base").getAsDouble() + rate.get("perKg").getAsDouble()
                        * number(b.form.get("weight")) * number(b.form.get("quantity")) + number(b.form.get("insureance_fee"));
                b.fee = BigDecimal.valueOf(fee).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
            }
            b.status = b.status == 0 ? 4 : b.status == 4 ? 5 : 8;
        }
    }

    private Map<String, Object> entity(Bill b) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (String key : new String[]{"pic", "departure", "departure_airport", "destination", "destination_airport",
                "from", "from_userid", "from_mobile", "from_address", "to", "to_mobile", "to_address", "to_id",
                "travel_memo", "note", "length", "height", "weight", "health"}) {
            m.put(key, b.form.containsKey(key) ? b.form.get(key) : "");
        }
        m.put("billid", b.billid);
        m.put("status", b.status);
        m.put("fee", b.fee);
        m.put("createdate", b.createdate);
        m.put("division", b.form.get("petType"));
        m.put("quantity", (int) number(b.form.get("quantity")));
        m.put("values", (int) number(b.form.get("values")));
        m.put("insureance_fee", number(b.form.get("insureance_fee")));
        m.put("memo", "");
        m.put("travledate", "");
        m.put("to_userid", "");
        m.put("petid", 0);
        m.put("auctionid", "");
        return m;
    }

    private static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }
}
