/*
 * Part of the backend stand-in (see Backend): gifts, 爱心 and sponsoring on 30154 /gift/* —
 * the gift catalog (operator data "gifts"), buying 爱心 with 口粮, sending gifts (the receiver's
 * 爱心 becomes exchangeable for 口粮), a user's gifts and their exchange, and sponsoring a pet
 * with 口粮 (the pet's fund).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GiftApi {
    private static final String LOVE_SHORT = "您的爱心不足以支付本次交易!";

    public GiftApi(final Backend backend) {
        backend.route("/gift/allgift", request -> Backend.ok("查询成功", backend.data.getAsJsonArray("gifts")));

        backend.route("/gift/love", request -> {
            Store.User user = backend.store.user(request.userId());
            if (user == null) {
                return Backend.fail("用户不存在");
            }
            return Backend.ok("查询成功", null, "head", user.head.isEmpty() ? "test" : user.head, "lovecoin", user.lovecoin);
        });

        backend.route("/gift/lovecoin", request -> {
            Store.User user = backend.store.user(request.userId());
            int gold = request.num("gold", 0);
            int love = request.num("lovemoney", 0);
            if (user == null || gold <= 0 || love <= 0) {
                return Backend.fail("支付失败!");
            }
            if (user.gold < gold) {
                return Backend.fail("您的口粮不足以支付本次交易!");
            }
            double before = user.gold;
            user.gold -= gold;
            user.lovecoin += love;
            WalletApi.log(backend, user, 12, love, before);
            return Backend.ok("支付成功!", null);
        });

        backend.route("/gift/sendgift", request -> {
            Store.User receiver = backend.store.user(request.userId());
            Store.User sender = backend.store.user(request.str("donatedid"));
            JsonObject gift = null;
            for (JsonElement e : backend.data.getAsJsonArray("gifts")) {
                if (String.valueOf(e.getAsJsonObject().get("id").getAsInt()).equals(request.str("giftid").trim())) {
                    gift = e.getAsJsonObject();
                }
            }
            if (receiver == null || sender == null || gift == null) {
                return Backend.ok("送礼失败", null, "number", 0);
            }
            int price = gift.get("price").getAsInt();
            if (sender.lovecoin < price) {
                return Backend.fail(LOVE_SHORT);
            }
            sender.lovecoin -= price;
            receiver.receivedLove += price;
            Store.GiftRecord record = new Store.GiftRecord();
            record.giftId = gift.get("id").getAsInt();
            record.giftName = gift.get("giftname").getAsString();
            record.price = price;
            record.senderId = sender.userId;
            record.receiverId = receiver.userId;
            record.createdate = backend.now();
            backend.store.giftRecords.add(record);
            return Backend.ok("送礼成功", null, "number", 1);
        });

        backend.route("/gift/mygift", request -> {
            Store.User user = backend.store.user(request.userId());
            if (user == null) {
                return Backend.fail("用户不存在");
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = backend.store.giftRecords.size() - 1; i >= 0; i--) {
                Store.GiftRecord g = backend.store.giftRecords.get(i);
                boolean sent = g.senderId.equals(user.userId);
                if (sent || g.receiverId.equals(user.userId)) {
                    Store.User other = backend.store.user(sent ? g.receiverId : g.senderId);
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("giftid", g.giftId);
                    m.put("giftname", g.giftName);
                    m.put("price", g.price);
                    m.put("nickname", other.nickName);
                    m.put("donaterid", g.senderId);
                    m.put("createdate", format.format(new Date(g.createdate)));
                    list.add(m);
                }
            }
            if (list.isEmpty()) {
                return Backend.fail("暂无礼物");
            }
            return Backend.ok("查询成功", list, "lovecoin", user.receivedLove, "total", list.size());
        });

        backend.route("/gift/loveexchange", request -> {
            Store.User user = backend.store.user(request.userId());
            if (user == null) {
                return Backend.fail("用户不存在");
            }
            // the received 爱心 is exchanged at 10:1 less the 30% fee, from 100 on
            int love = user.receivedLove;
            if (love < 100) {
                return Backend.ok("兑换失败!", null);
            }
            int gold = (int) (love * 0.07);
            double before = user.gold;
            user.gold += gold;
            user.receivedLove = 0;
            WalletApi.log(backend, user, 14, gold, before);
            return Backend.ok("兑换成功，获得" + gold + "g口粮", null);
        });

        backend.route("/gift/donated", request -> {
            Store.User user = backend.store.user(request.userId());
            Store.Pet pet = backend.store.pets.get(request.num("petid", -1));
            double gold;
            try {
                gold = Double.parseDouble(request.str("gold").trim());
            } catch (NumberFormatException e) {
                gold = 0;
            }
            if (user == null || pet == null || gold <= 0) {
                return Backend.fail("助养失败");
            }
            if (user.gold < gold) {
                return Backend.fail(LOVE_SHORT);
            }
            double before = user.gold;
            user.gold -= gold;
            pet.fund += gold;
            Store.Donation donation = new Store.Donation();
            donation.userId = user.userId;
            donation.petId = pet.petId;
            donation.gold = gold;
            donation.createdate = backend.now();
            backend.store.donations.add(donation);
            WalletApi.log(backend, user, 13, gold, before);
            return Backend.ok("助养成功", null);
        });

        backend.route("/gift/donatedcount", request -> {
            int petId = request.num("petid", -1);
            double gold = 0;
            Set<String> donors = new HashSet<>();
            for (Store.Donation d : backend.store.donations) {
                if (d.petId == petId) {
                    gold += d.gold;
                    donors.add(d.userId);
                }
            }
            return Backend.ok("查询成功", null, "gold", gold, "total", donors.size());
        });
    }
}
