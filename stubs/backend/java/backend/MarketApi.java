/*
 * Part of the backend stand-in (see Backend): the auction market on 30153 — the market agreement,
 * the seller's qualification (checkauth, checklocation), auctions and their pets, bids paid from
 * 口粮, my lists, taking an auction down, and the shipping of a won pet (/Shipping_V1/selleradd,
 * buyeradd, handto, payshipfee, dealclose). Nothing in the app ends an auction or quotes the air
 * freight, so this does both: an auction ends when its hours are up by backend.now() (the top bid
 * at or above the auction's 流拍价 wins, the others are refunded), and the fee is quoted as soon as
 * both halves of the waybill are in (data.json "auctionShipFee": base + perKg × weight).
 * Categories (data.json "auctionCategories", each naming its species ids) and minimum prices per
 * division ("auctionMinimumPrices") are operator data.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class MarketApi {
    static final String NOT_ENOUGH_GOLD = "您的口粮不足以支付本次出价，请先到粮仓充值！";
    private static final long HOUR = 3600 * 1000L;

    private final Backend backend;
    private final Set<String> agreements = new HashSet<>();
    private final Map<String, Map<String, String>> locations = new LinkedHashMap<>();
    private final Map<String, Auction> auctions = new LinkedHashMap<>();
    private final Map<Integer, AuctionPet> pets = new LinkedHashMap<>();
    private final List<Bid> bids = new ArrayList<>();

    static class Auction {
        String auctionid, userid, title, coverimage, memo, deadlineprice, startdate, tradedate;
        int species, division, auctiontime, delivertype, freeship;
        boolean ended;
    }

    static class AuctionPet {
        int petid;
        String auctionid, winnerid = "";
        Map<String, String> fields = new LinkedHashMap<>();
        /** -2 draft, -1 流拍, 0 upcoming, 1 running, 2 sold */
        int status;
        /** -1 face to face, 0 to choose, 1 seller's form in, 2 buyer's form in, 5/6 fee quoted (seller/buyer pays), 7 paid, 9 received */
        int shipstatus;
        int shipfee;
        double price;
        Map<String, String> sellerForm, buyerForm;
    }

    static class Bid {
        String auctionid, userid, createtime;
        int petid;
        double bid;
    }

    public MarketApi(final Backend backend) {
        this.backend = backend;

        backend.route("/auction_v1/agreementcheck", request -> agreements.contains(request.tail)
                ? Backend.ok("已同意", 1) : Backend.fail("尚未同意草市协议"));
        backend.route("/auction_v1/agreement", request -> {
            agreements.add(request.tail);
            return Backend.ok("操作成功", 1);
        });
        backend.route("/auction_v1/checkauth", request -> {
            String uid = request.tail;
            String date = (verified(uid) ? "1" : "0") + (locations.containsKey(uid) ? "1" : "0") + (hasShop(uid) ? "1" : "0");
            return Backend.ok("操作成功", null, "date", date);
        });
        backend.route("/auction_v1/checklocation", request -> {
            Map<String, String> location = new LinkedHashMap<>();
            for (String key : new String[]{"province", "city", "district", "address", "phone", "name", "fixphone"}) {
                location.put(key, request.str(key));
            }
            locations.put(request.userId(), location);
            return Backend.ok("地址认证成功", null);
        });
        backend.route("/auction_v1/category", request -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonElement e : backend.data.getAsJsonArray("auctionCategories")) {
                JsonObject c = e.getAsJsonObject();
                list.add(map("categoryid", c.get("categoryid").getAsInt(), "name", c.get("name").getAsString(), "status", 1));
            }
            return Backend.ok(list);
        });
        backend.route("/auction_v1/minimumprice", request -> Backend.ok("操作成功", minimumPrice(request.tail)));
        backend.route("/auction_v1/newauction", request -> {
            String uid = request.userId();
            int min = minimumPrice(request.str("division"));
            if (parse(request.str("deadlineprice")) < min) {
                return Backend.fail("流拍价不能低于该品种的最低流拍价" + min);
            }
            Auction a = auctions.get(request.str("current_aid"));
            if (a == null || !uid.equals(a.userid) || count(a) > 0) {
                a = new Auction();
                a.auctionid = "A" + backend.store.nextId();
                a.userid = uid;
                auctions.put(a.auctionid, a);
            }
            a.title = request.str("title");
            a.coverimage = request.str("coverimage");
            a.memo = request.str("memo");
            a.species = request.num("species", 0);
            a.division = request.num("division", 0);
            a.deadlineprice = request.str("deadlineprice");
            a.startdate = request.str("startdate");
            a.auctiontime = request.num("auctiontime", 24);
            a.tradedate = request.str("tradedate");
            a.delivertype = request.num("delivertype", 1);
            a.freeship = request.num("freeship", 0);
            return Backend.ok("保存成功", null, "auctionid", a.auctionid);
        });
        backend.route("/auction_v1/newpet", request -> {
            Auction a = auctions.get(request.str("auctionid"));
            if (a == null || !a.userid.equals(request.userId())) {
                return Backend.fail("拍卖不存在");
            }
            if (count(a) >= 5) {
                return Backend.fail("每个拍卖最多5个宠物");
            }
            AuctionPet p = new AuctionPet();
            p.petid = backend.store.nextId();
            p.auctionid = a.auctionid;
            for (String key : new String[]{"cfa", "cfapic", "healthstatus", "petage", "gender", "peticon",
                    "startprice", "stepprice", "vaccine", "vaccinepic", "pic", "vediourl", "webUrl"}) {
                p.fields.put(key, request.str(key));
            }
            pets.put(p.petid, p);
            return Backend.ok("提交成功", null);
        });
        backend.route("/auction_v1/auctionlist", request -> {
            settle();
            List<Object> list = new ArrayList<>();
            for (Auction a : auctions.values()) {
                if (count(a) > 0 && status(a) <= 1 && String.valueOf(category(a.species)).equals(request.tail)) {
                    list.add(auctionData(a));
                }
            }
            return Backend.ok(list);
        });
        backend.route("/auction_v1/auctiondetail", request -> {
            settle();
            Auction a = auctions.get(request.tail);
            return a == null ? Backend.fail("拍卖不存在") : Backend.ok(auctionData(a));
        });
        backend.route("/auction_v1/auctionpetinfo", request -> {
            settle();
            List<Object> list = new ArrayList<>();
            for (AuctionPet p : pets.values()) {
                if (p.auctionid.equals(request.tail)) {
                    list.add(petData(p));
                }
            }
            return Backend.ok(list);
        });
        backend.route("/auction_v1/auctionpetinfo/bid", request -> {
            settle();
            AuctionPet p = pets.get(request.num("petid", -1));
            Store.User user = backend.store.user(request.userId());
            if (p == null || user == null || status(auctions.get(p.auctionid)) != 1) {
                return Backend.fail("该拍卖不在进行中");
            }
            double amount = parse(request.str("bid"));
            Bid top = topBid(p.petid);
            double min = top == null ? parse(p.fields.get("startprice")) : top.bid + parse(p.fields.get("stepprice"));
            if (amount < min) {
                return Backend.fail("出价不能低于" + min + "口粮");
            }
            double held = top != null && top.userid.equals(user.userId) ? top.bid : 0;
            if (user.gold < amount - held) {
                return Backend.fail(NOT_ENOUGH_GOLD);
            }
            if (top != null && !top.userid.equals(user.userId)) {
                Store.User outbid = backend.store.user(top.userid);
                pay(outbid, top.bid, 11);
                outbid.auctionBid -= top.bid;
            }
            pay(user, -(amount - held), 9);
            user.auctionBid += amount - held;
            Bid b = new Bid();
            b.auctionid = p.auctionid;
            b.petid = p.petid;
            b.userid = user.userId;
            b.bid = amount;
            b.createtime = request.str("createtime");
            bids.add(0, b);
            return Backend.ok("出价成功", bidData(b));
        });
        // each bid tops the last one on its pet, so the newest-first list is highest first
        backend.route("/auction_v1/bids", request -> {
            List<Object> list = new ArrayList<>();
            for (Bid b : bids) {
                if (String.valueOf(b.petid).equals(request.tail)) {
                    list.add(bidData(b));
                }
            }
            return Backend.ok(list);
        });
        backend.route("/auction_v1/myauctionlist", request -> {
            settle();
            List<Object> list = new ArrayList<>();
            for (Auction a : auctions.values()) {
                if (a.userid.equals(request.tail)) {
                    list.add(auctionData(a));
                }
            }
            return Backend.ok("操作成功", list, "message", "操作成功");
        });
        backend.route("/auction_v1/mybidauctionlist", request -> {
            settle();
            Set<String> ids = new HashSet<>();
            for (Bid b : bids) {
                if (b.userid.equals(request.tail)) {
                    ids.add(b.auctionid);
                }
            }
            List<Object> list = new ArrayList<>();
            for (Auction a : auctions.values()) {
                if (ids.contains(a.auctionid)) {
                    list.add(auctionData(a));
                }
            }
            return Backend.ok("操作成功", list, "message", "操作成功");
        });
        backend.route("/auction_v1/dropauction", request -> {
            Auction a = auctions.get(request.tail);
            if (a == null) {
                return Backend.fail("拍卖不存在");
            }
            if (status(a) != 0) {
                return Backend.fail("拍卖已开始，不能下架");
            }
            auctions.remove(a.auctionid);
            pets.values().removeIf(p -> p.auctionid.equals(a.auctionid));
            return Backend.ok("删除成功", null);
        });
        backend.route("/auction_v1/finish", request -> {
            settle();
            AuctionPet p = pets.get(request.num("petid", -1));
            if (p == null || p.status != 2) {
                return Backend.fail("订单不存在");
            }
            Auction a = auctions.get(p.auctionid);
            Map<String, String> seller = p.sellerForm, buyer = p.buyerForm, location = locations.get(a.userid);
            Store.User winner = backend.store.user(p.winnerid);
            Map<String, Object> order = map("auctionid", a.auctionid, "petid", p.petid, "peticon", p.fields.get("peticon"),
                    "winnerPrice", String.valueOf(p.price), "tradedate", a.tradedate, "deliverdate", a.tradedate,
                    "deliver", p.shipstatus == -1 ? "当面交易" : "航空运输", "deliverbill", "", "status", p.shipstatus);
            order.put("sendername", seller != null ? seller.get("from") : location != null ? location.get("name") : "");
            order.put("senderphone", seller != null ? seller.get("from_mobile") : location != null ? location.get("phone") : "");
            order.put("senderaddress", seller != null ? seller.get("from_address") : location != null
                    ? location.get("province") + location.get("city") + location.get("district") + location.get("address") : "");
            order.put("recivername", buyer != null ? buyer.get("to") : winner.nickName);
            order.put("reciverphone", buyer != null ? buyer.get("to_mobile") : winner.phoneNumber);
            order.put("reciveraddress", buyer != null ? buyer.get("to_address") : "");
            return Backend.ok(order);
        });
        backend.route("/Shipping_V1/handto", request -> {
            AuctionPet p = sold(request);
            if (p == null || p.shipstatus != 0) {
                return Backend.fail("不能选择面交");
            }
            p.shipstatus = -1;
            return Backend.ok("已选择面交", null);
        });
        backend.route("/Shipping_V1/buyeradd", request -> {
            AuctionPet p = sold(request);
            if (p == null || !p.winnerid.equals(request.str("to_userid")) || p.buyerForm != null || p.shipstatus < 0) {
                return Backend.fail("不能提交空运单");
            }
            p.buyerForm = new LinkedHashMap<>(request.params);
            waybill(p, 2);
            return Backend.ok("空运单提交成功", null);
        });
        backend.route("/Shipping_V1/selleradd", request -> {
            AuctionPet p = sold(request);
            if (p == null || !auctions.get(p.auctionid).userid.equals(request.str("from_userid")) || p.sellerForm != null || p.shipstatus < 0) {
                return Backend.fail("不能提交空运单");
            }
            p.sellerForm = new LinkedHashMap<>(request.params);
            waybill(p, 1);
            return Backend.ok("空运单提交成功", null);
        });
        backend.route("/Shipping_V1/payshipfee", request -> {
            AuctionPet p = sold(request);
            Store.User user = backend.store.user(request.userId());
            String payer = p == null ? null : p.shipstatus == 5 ? auctions.get(p.auctionid).userid : p.shipstatus == 6 ? p.winnerid : null;
            if (user == null || !user.userId.equals(payer)) {
                return Backend.fail("当前不需要您支付运费");
            }
            if (user.gold < p.shipfee) {
                return Backend.fail("您的粮仓余额不足以支付运费，请先充值");
            }
            pay(user, -p.shipfee, 6);
            p.shipstatus = 7;
            return Backend.ok("支付成功", null);
        });
        backend.route("/Shipping_V1/dealclose", request -> {
            AuctionPet p = sold(request);
            if (p == null || p.shipstatus != 7) {
                return Backend.fail("当前不能确认收货");
            }
            p.shipstatus = 9;
            Store.User buyer = backend.store.user(p.winnerid);
            buyer.auctionBid -= p.price;
            log(buyer, 7, p.price, 0);
            pay(backend.store.user(auctions.get(p.auctionid).userid), p.price * 0.95, 8);
            return Backend.ok("交易完成", null);
        });
    }

    // ---- the user's qualification, kept by other areas ----------------------------------------

    private boolean verified(String userId) {
        Store.Verification v = backend.store.verification(userId, backend.now());
        return v != null && v.status == 1;
    }

    private boolean hasShop(String userId) {
        return backend.store.shops.containsKey(userId);
    }

    // ---- auctions --------------------------------------------------------------------------------

    private long start(Auction a) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(a.startdate).getTime();
        } catch (ParseException e) {
            return Long.MAX_VALUE;
        }
    }

    /** 0 upcoming, 1 running, 2 ended */
    private int status(Auction a) {
        long now = backend.now();
        return a.ended || now >= start(a) + a.auctiontime * HOUR ? 2 : now >= start(a) ? 1 : 0;
    }

    /** Ends the auctions whose time is up: each pet goes to its top bid if it reaches the 流拍价, else the bid is refunded. */
    private void settle() {
        for (Auction a : auctions.values()) {
            if (a.ended || status(a) < 2) {
                continue;
            }
            a.ended = true;
            for (AuctionPet p : pets.values()) {
                if (!p.auctionid.equals(a.auctionid)) {
                    continue;
                }
                Bid top = topBid(p.petid);
                if (top != null && top.bid >= parse(a.deadlineprice)) {
                    p.status = 2;
                    p.winnerid = top.userid;
                    p.price = top.bid;
                } else {
                    p.status = -1;
                    if (top != null) {
                        Store.User u = backend.store.user(top.userid);
                        pay(u, top.bid, 11);
                        u.auctionBid -= top.bid;
                    }
                }
            }
        }
    }

    private int count(Auction a) {
        int n = 0;
        for (AuctionPet p : pets.values()) {
            n += p.auctionid.equals(a.auctionid) ? 1 : 0;
        }
        return n;
    }

    private Map<String, Object> auctionData(Auction a) {
        double price = 0;
        int petid = 0, bidCount = 0;
        StringBuilder winners = new StringBuilder();
        for (AuctionPet p : pets.values()) {
            if (p.auctionid.equals(a.auctionid)) {
                double start = parse(p.fields.get("startprice"));
                price = petid == 0 || start < price ? start : price;
                petid = petid == 0 ? p.petid : petid;
                winners.append(winners.length() > 0 && !p.winnerid.isEmpty() ? "," : "").append(p.winnerid);
            }
        }
        for (Bid b : bids) {
            bidCount += b.auctionid.equals(a.auctionid) ? 1 : 0;
        }
        Map<String, String> location = locations.get(a.userid);
        return map("auctionid", a.auctionid, "userid", a.userid, "title", a.title, "coverimage", a.coverimage,
                "memo", a.memo, "species", name("species", "speciesid", "species", a.species),
                "division", name("divisions", "divisionid", "division", a.division), "count", count(a),
                "deadlineprice", parse(a.deadlineprice), "startprice", price, "price", price, "deposite", 0,
                "freeship", a.freeship, "delivertype", a.delivertype, "startdate", a.startdate, "tradedate", a.tradedate,
                "auctiontime", a.auctiontime, "location", location == null ? "" : location.get("province") + location.get("city"),
                "state", bidCount >= 5 ? 2 : bidCount > 0 ? 1 : 0, "status", status(a), "petid", petid,
                "winnerid", winners.toString());
    }

    private Map<String, Object> petData(AuctionPet p) {
        Map<String, Object> m = map("petid", p.petid, "auctionid", p.auctionid, "status", p.status != 0
                ? p.status : status(auctions.get(p.auctionid)), "winnerid", p.winnerid, "shipstatus", p.shipstatus, "shipfee", p.shipfee);
        for (Map.Entry<String, String> e : p.fields.entrySet()) {
            m.put(e.getKey(), e.getValue());
        }
        return m;
    }

    private Map<String, Object> bidData(Bid b) {
        Store.User u = backend.store.user(b.userid);
        return map("acutionid", b.auctionid, "petid", String.valueOf(b.petid), "userid", b.userid, "bid", b.bid,
                "createtime", b.createtime, "status", 1, "username", u.nickName, "usericon", u.head);
    }

    private Bid topBid(int petid) {
        Bid top = null;
        for (Bid b : bids) {
            if (b.petid == petid && (top == null || b.bid > top.bid)) {
                top = b;
            }
        }
        return top;
    }

    // ---- shipping --------------------------------------------------------------------------------

    private AuctionPet sold(Request request) {
        settle();
        AuctionPet p = pets.get(request.num("petid", -1));
        return p != null && p.status == 2 ? p : null;
    }

    /** One half of the waybill is in: wait for the other, or quote the fee once both are. */
    private void waybill(AuctionPet p, int waitingStatus) {
        if (p.sellerForm == null || p.buyerForm == null) {
            p.shipstatus = waitingStatus;
            return;
        }
        JsonObject fee = backend.data.getAsJsonObject("auctionShipFee");
        p.shipfee = (int) Math.round(fee.get("base").getAsDouble() + fee.get("perKg").getAsDouble() * parse(p.sellerForm.get("weight")));
        p.shipstatus = auctions.get(p.auctionid).freeship == 1 ? 5 : 6;
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** Moves 口粮 in (sum > 0) or out (sum < 0) of the user's wallet and logs it under the granary's type. */
    private void pay(Store.User user, double sum, int type) {
        log(user, type, Math.abs(sum), sum);
    }

    private void log(Store.User user, int type, double sum, double change) {
        Store.WalletLog log = new Store.WalletLog();
        log.id = backend.store.nextId();
        log.userId = user.userId;
        log.type = type;
        log.sum = sum;
        log.beforeSum = user.gold;
        user.gold += change;
        log.afterSum = user.gold;
        log.createdate = backend.now();
        backend.store.walletLogs.add(log);
    }

    private int minimumPrice(String division) {
        JsonElement min = backend.data.getAsJsonObject("auctionMinimumPrices").get(division);
        return min == null ? 0 : min.getAsInt();
    }

    private int category(int species) {
        for (JsonElement e : backend.data.getAsJsonArray("auctionCategories")) {
            for (JsonElement s : e.getAsJsonObject().getAsJsonArray("species")) {
                if (s.getAsInt() == species) {
                    return e.getAsJsonObject().get("categoryid").getAsInt();
                }
            }
        }
        return 0;
    }

    /** The name of a species or division in the operator's catalogue. */
    private String name(String kind, String idKey, String nameKey, int id) {
        for (JsonElement e : backend.data.getAsJsonArray(kind)) {
            JsonObject o = e.getAsJsonObject();
            if (o.has(idKey) && o.get(idKey).getAsInt() == id) {
                return o.get(nameKey).getAsString();
            }
        }
        return String.valueOf(id);
    }

    private static double parse(String number) {
        try {
            return Double.parseDouble(number.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        return m;
    }
}
