/*
 * Part of the backend stand-in (see Backend): the personal centre on 30154 /user/* beyond the
 * account's (userCenter, grade, fanslist, followlist, follow, msglist, updatestatus,
 * usercheckin and the old report_userReport.action sign-in), the real-name verification on
 * 30153 /userverify_v2/*, the campaign pages on 30151 /invitation/activity(_info) and the
 * official website's front page (www.pets.example/).
 */
package backend;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class UserApi {
    /** experience a daily check-in earns, and the experience each level takes */
    static final int CHECKIN_EXP = 10;
    static final int EXP_PER_GRADE = 100;

    private final Backend backend;
    private final Store store;
    /** the experience log: what U15 lists */
    private final List<Map<String, Object>> expLog = new ArrayList<>();

    public UserApi(final Backend backend) {
        this.backend = backend;
        this.store = backend.store;

        backend.route("/user/userCenter", request -> {
            Store.User u = store.user(request.any("userid"));
            if (u == null) {
                return Backend.ok("用户不存在", null);
            }
            Map<String, Object> c = new LinkedHashMap<>();
            c.put("fans", followers(u.userId).size());
            c.put("pets", store.pets.values().stream().filter(p -> p.userId.equals(u.userId)).count());
            c.put("likes", following(u.userId).size());
            c.put("checkindays", u.checkIndays);
            c.put("user_gold", u.gold);
            c.put("grade", u.grade);
            c.put("user_icon", u.head);
            c.put("user_id", u.userId);
            c.put("msg", store.messages.stream().filter(m -> m.toid.equals(u.userId) && m.status == 0).count());
            c.put("user_name", encode(u.nickName));
            c.put("user_medal", new ArrayList<>());
            return Backend.ok(c);
        });
        backend.route("/user/fanslist", request -> {
            String owner = request.userId();
            List<Map<String, Object>> list = new ArrayList<>();
            for (String fan : followers(owner)) {
                list.add(row(fan, following(owner).contains(fan)));
            }
            return Backend.ok(list);
        });
        backend.route("/user/followlist", request -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (String followee : following(request.userId())) {
                list.add(row(followee, true));
            }
            return Backend.ok(list);
        });
        backend.route("/user/follow", request -> {
            Store.User target = store.user(request.any("userid"));
            Store.User fan = store.user(request.any("fansid"));
            if (target == null || fan == null) {
                return Backend.fail("用户不存在");
            }
            for (Store.Follow f : store.follows) {
                if (f.followeeId.equals(target.userId) && f.fanId.equals(fan.userId)) {
                    f.active = !f.active;
                    if (f.active) {
                        store.addMessage(target.userId, fan.userId, fan.nickName + "关注了你");
                    }
                    return Backend.ok(f.active ? "重新关注成功" : "取消关注成功", null);
                }
            }
            Store.Follow f = new Store.Follow();
            f.fanId = fan.userId;
            f.followeeId = target.userId;
            f.createdate = backend.now();
            store.follows.add(f);
            store.addMessage(target.userId, fan.userId, fan.nickName + "关注了你");
            return Backend.ok("关注成功", null);
        });
        backend.route("/user/msglist", request -> {
            String userId = request.userId();
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = store.messages.size() - 1; i >= 0; i--) {
                Store.Message m = store.messages.get(i);
                if (m.toid.equals(userId)) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    row.put("id", m.id);
                    row.put("fromid", m.fromid);
                    row.put("toid", m.toid);
                    row.put("message", encode(m.message));
                    row.put("createdate", m.createdate);
                    row.put("status", m.status);
                    list.add(row);
                }
            }
            return Backend.ok(list);
        });
        backend.route("/user/updatestatus", request -> {
            for (Store.Message m : store.messages) {
                if (m.toid.equals(request.userId())) {
                    m.status = 1;
                }
            }
            return Backend.ok(null);
        });
        backend.route("/user/usercheckin", request -> {
            Store.User u = store.user(request.userId());
            if (u == null) {
                return Backend.fail("用户不存在");
            }
            if (!checkIn(u)) {
                return Backend.fail("您今天已经签到过了，明天再来吧");
            }
            return Backend.ok("签到成功，获得" + CHECKIN_EXP + "经验值", u.checkIndays);
        });
        backend.route("/qtlover/report_userReport.action", request -> {
            Store.User u = store.user(request.userId());
            if (u == null) {
                return Backend.fail("用户不存在");
            }
            if (!checkIn(u)) {
                return Backend.fail("您今天已经签到过了");
            }
            return Backend.ok("签到成功", null, "exp", CHECKIN_EXP);
        });
        backend.route("/user/grade", request -> {
            Store.User u = store.user(request.userId());
            if (u == null) {
                return Backend.fail("用户不存在");
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (int i = expLog.size() - 1; i >= 0; i--) {
                if (expLog.get(i).get("userid").equals(u.userId)) {
                    list.add(expLog.get(i));
                }
            }
            return Backend.ok("操作成功", list, "grade", u.grade, "graderate", u.exp % EXP_PER_GRADE * 100 / EXP_PER_GRADE);
        });

        backend.route("/userverify_v2/detail", request -> {
            Store.Verification v = store.verification(request.tail, backend.now());
            return v == null ? Backend.fail("您还没有进行实名认证") : Backend.ok(v);
        });
        backend.route("/userverify_v2/applycertificate", request -> {
            Store.User u = store.user(request.userId());
            if (u == null) {
                return Backend.fail("用户不存在");
            }
            Store.Verification old = store.verification(u.userId, backend.now());
            if (old != null && old.status == 0) {
                return Backend.fail("您的实名认证正在审核中，请耐心等待");
            }
            if (old != null && old.status == 1) {
                return Backend.fail("您已通过实名认证");
            }
            Store.Verification v = new Store.Verification();
            v.id = store.nextId();
            v.userid = u.userId;
            v.name = request.str("name");
            v.idnumber = request.str("idnumber");
            v.cellphone = request.str("cellphone");
            v.pic1 = request.str("pic1");
            v.pic2 = request.str("pic2");
            v.reason = "审核中";
            v.createdate = backend.now();
            store.verifications.put(u.userId, v);
            return Backend.ok("提交成功，请等待审核", null);
        });

        // the official website (www.pets.example, opened from the about screen)
        backend.route("/", request -> "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>宠爱官方网站</title></head>"
                + "<body><h2>宠爱</h2><p>宠圈、宠物档案、万能胶囊商城、草市与宠物运输。</p>"
                + "<p>客服电话：021-55501234　客服邮箱：service@pets.example</p></body></html>");
        backend.route("/invitation/activity", request -> page(request.any("userID"), true));
        backend.route("/invitation/activity_info", request -> page(request.any("userID"), false));
    }

    /** A daily check-in: false if the user has checked in today already. */
    private boolean checkIn(Store.User u) {
        String today = day("yyyy-MM-dd");
        if (today.equals(u.lastCheckinDate)) {
            return false;
        }
        u.lastCheckinDate = today;
        u.checkIndays++;
        u.exp += CHECKIN_EXP;
        u.grade = u.exp / EXP_PER_GRADE;
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("userid", u.userId);
        log.put("exp_type", 1);
        log.put("exp_name", "每日签到");
        log.put("checkIndays", u.checkIndays);
        log.put("exp_time", day("yyyy.MM.dd"));
        log.put("exp", CHECKIN_EXP);
        expLog.add(log);
        return true;
    }

    private String day(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return format.format(new Date(backend.now()));
    }

    /** ids of the users who follow userId */
    private List<String> followers(String userId) {
        List<String> ids = new ArrayList<>();
        for (Store.Follow f : store.follows) {
            if (f.active && f.followeeId.equals(userId)) {
                ids.add(f.fanId);
            }
        }
        return ids;
    }

    /** ids of the users userId follows */
    private List<String> following(String userId) {
        List<String> ids = new ArrayList<>();
        for (Store.Follow f : store.follows) {
            if (f.active && f.fanId.equals(userId)) {
                ids.add(f.followeeId);
            }
        }
        return ids;
    }

    private Map<String, Object> row(String userId, boolean followed) {
        Store.User u = store.user(userId);
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("userid", userId);
        row.put("followed", followed ? 1 : 0);
        row.put("username", encode(u.nickName));
        row.put("city", u.city);
        row.put("usericon", u.head);
        return row;
    }

    /** The campaign page: the user's own (with the share button the app bridges) or the public one. */
    private String page(String userId, boolean own) {
        Store.User u = store.user(userId);
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
                + "<title>10万壕礼送新朋</title></head><body><h2>10万壕礼送新朋</h2>"
                + "<p>邀请好友注册，好友在商城每次消费，您都能获得口粮返利。</p>");
        if (u != null) {
            long invited = store.users.values().stream().filter(x -> u.userId.equals(x.inviterId)).count();
            html.append(own ? "<p>我的邀请码：" : "<p>邀请人：").append(own ? u.userId : escape(u.nickName)).append("</p>");
            if (own) {
                html.append("<p>已邀请好友：").append(invited).append("人</p>")
                        .append("<button onclick=\"window.Hide.share()\">分享给好友</button>");
            } else {
                html.append("<p><a href=\"http://www.appserver.example:30151/invitation/share?userid=")
                        .append(u.userId).append("\">立即注册</a></p>");
            }
        }
        return html.append("</body></html>").toString();
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
