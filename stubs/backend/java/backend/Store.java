/*
 * Part of the backend stand-in (see Backend): the state that several areas share — users with
 * their wallets, verification codes, follows, pets, posts with likes and comments, wallet logs
 * and uploaded files, 口粮 top-up orders, gifts and donations, shops. Each area's module keeps its
 * own further state.
 */
package backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Store {
    public final Map<String, User> users = new LinkedHashMap<>();
    /** phone + "/" + type (1 register, 2 reset) -> code */
    public final Map<String, SmsCode> codes = new LinkedHashMap<>();
    public final List<Follow> follows = new ArrayList<>();
    public final Map<Integer, Pet> pets = new LinkedHashMap<>();
    public final Map<Integer, Post> posts = new LinkedHashMap<>();
    public final List<Comment> comments = new ArrayList<>();
    public final List<WalletLog> walletLogs = new ArrayList<>();
    public final Map<String, Upload> uploads = new LinkedHashMap<>();
    /** messages to users (follows, likes, gifts, orders… each area adds its own) */
    public final List<Message> messages = new ArrayList<>();
    /** userId -> real-name verification (applied on the personal screens, read by the market) */
    public final Map<String, Verification> verifications = new LinkedHashMap<>();
    public final List<RechargeOrder> rechargeOrders = new ArrayList<>();
    public final List<GiftRecord> giftRecords = new ArrayList<>();
    public final List<Donation> donations = new ArrayList<>();
    /** userId -> the user's shop in the market (opened with a deposit from 口粮) */
    public final Map<String, Shop> shops = new LinkedHashMap<>();
    /**
     * How /pay/appAliPay pays an order that is not a 口粮 top-up: each area whose orders it pays
     * adds one here; it answers null for an order number that is not its own.
     */
    public final List<Backend.Route> orderPayers = new ArrayList<>();
    private int nextId = 1000;

    public int nextId() {
        return ++nextId;
    }

    public User user(String userId) {
        return userId == null ? null : users.get(userId.trim());
    }

    /** A new user with the given phone, password and nickname. */
    public User addUser(String phone, String password, String nickName) {
        User u = new User();
        u.userId = String.valueOf(nextId());
        u.phoneNumber = phone;
        u.passWord = password;
        u.nickName = nickName;
        u.createdate = System.currentTimeMillis();
        users.put(u.userId, u);
        return u;
    }

    /** A message to a user; text as the app shows it (the reply URL-encodes it). */
    public Message addMessage(String toId, String fromId, String text) {
        Message m = new Message();
        m.id = nextId();
        m.toid = toId;
        m.fromid = fromId;
        m.message = text;
        m.createdate = System.currentTimeMillis();
        messages.add(m);
        return m;
    }

    /**
     * A user's real-name verification, null if never applied. A review takes a day on the
     * stand-in's clock: then it is approved, or refused when another account already holds that
     * ID number.
     */
    public Verification verification(String userId, long now) {
        Verification v = userId == null ? null : verifications.get(userId.trim());
        if (v != null && v.status == 0 && now - v.createdate >= 24 * 3600 * 1000L) {
            v.status = 1;
            v.reason = "已认证";
            for (Verification other : verifications.values()) {
                if (other != v && other.status == 1 && other.idnumber.equalsIgnoreCase(v.idnumber)) {
                    v.status = 2;
                    v.reason = "该身份证号已被其他账号认证";
                }
            }
        }
        return v;
    }

    public User userByPhone(String phone) {
        for (User u : users.values()) {
            if (u.phoneNumber.equals(phone)) {
                return u;
            }
        }
        return null;
    }

    public static class User {
        public String userId;
        public String phoneNumber;
        public String passWord;
        public String nickName;
        public String head = "";
        public String sex = "0";
        public String birthday = "";
        public String city = "";
        public String work = "";
        public int grade;
        public int exp;
        public int checkIndays;
        public String lastCheckinDate = "";
        public String registerSource = "1";
        public String platform = "";
        public String token = "";
        public String inviterId = "";
        public int status;
        public int sysUser;
        public long createdate;
        /** 口粮 */
        public double gold;
        /** 爱心 bought */
        public int lovecoin;
        /** 爱心 received as gifts, exchangeable for 口粮 */
        public int receivedLove;
        /** 口粮 held by the user's standing auction bids (auction_bid) */
        public double auctionBid;
    }

    public static class SmsCode {
        public String phone;
        public int type;
        public String code;
        public boolean verifiedForReset;
    }

    public static class Follow {
        public String fanId;
        public String followeeId;
        public boolean active = true;
        public long createdate;
    }

    public static class Pet {
        public int petId;
        public String userId;
        /** 1 house pet, 2 stray */
        public int type = 1;
        public Map<String, String> fields = new LinkedHashMap<>();
        public double fund;
        public long createdate;
    }

    public static class Post {
        public int postId;
        public String userId;
        public int petId;
        public String text = "";
        public List<String> pics = new ArrayList<>();
        public String video = "";
        public List<String> tags = new ArrayList<>();
        public List<String> likes = new ArrayList<>();
        public List<String> collects = new ArrayList<>();
        public int shares;
        public boolean deleted;
        public List<String> blockedBy = new ArrayList<>();
        public long createdate;
    }

    public static class Comment {
        public int id;
        public int postId;
        public String userId;
        public String comment;
        public long createdate;
    }

    public static class WalletLog {
        public int id;
        public String userId;
        public int type;
        public double sum;
        public double beforeSum;
        public double afterSum;
        public long createdate;
    }

    public static class Upload {
        public String id;
        public String name;
        public String contentType;
        public byte[] bytes;
    }

    public static class Message {
        public int id;
        public String fromid;
        public String toid;
        public String message;
        public long createdate;
        /** 0 unread, 1 read */
        public int status;
    }

    /** status 0 under review, 1 approved, 2 refused (reason says why) */
    public static class Verification {
        public int id;
        public String userid;
        public String name;
        public String idnumber;
        public String cellphone;
        public String pic1;
        public String pic2;
        public int status;
        public String reason;
        public long createdate;
    }

    /** A 口粮 top-up; only billing marks it paid. */
    public static class RechargeOrder {
        public String czOrderNo;
        public String userId;
        public String amount;
        public boolean paid;
        public long createdate;
        public long updatedate;
    }

    public static class GiftRecord {
        public int giftId;
        public String giftName;
        public int price;
        public String senderId;
        public String receiverId;
        public long createdate;
    }

    public static class Donation {
        public String userId;
        public int petId;
        public double gold;
        public long createdate;
    }

    public static class Shop {
        public String userId;
        public int gradeId;
        /** 口粮 paid as the deposit */
        public double deposit;
    }
}
