/*
 * Part of the backend stand-in (see Backend): users and their accounts on 30154 /user/* —
 * log in, verification codes (made here, kept in Store.codes with the phone and printed to the
 * console, as there is no SMS), register, reset a password, look up and edit a user.
 */
package backend;

import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AccountApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    public AccountApi(final Backend backend) {
        final Store store = backend.store;

        backend.route("/user/login", request -> {
            Store.User u = store.userByPhone(request.str("phoneNumber").trim());
            if (u == null) {
                return Backend.fail("该手机号未注册");
            }
            if (!u.passWord.equals(request.str("passWord").trim())) {
                return Backend.fail("密码错误");
            }
            u.platform = request.str("platform");
            u.token = request.str("token");
            return Backend.ok("登录成功", userInfo(u));
        });

        backend.route("/user/verificationCode", request -> {
            String phone = request.str("phoneNumber").trim();
            int type = request.num("type", 1);
            if (phone.isEmpty()) {
                return Backend.fail("请输入手机号!");
            }
            boolean exists = store.userByPhone(phone) != null;
            if (type == 1 && exists) {
                return Backend.fail("该手机号已注册");
            }
            if (type == 2 && !exists) {
                return Backend.fail("该手机号未注册");
            }
            Store.SmsCode code = new Store.SmsCode();
            code.phone = phone;
            code.type = type;
            code.code = String.format("%06d", RANDOM.nextInt(1000000));
            store.codes.put(phone + "/" + type, code);
            System.out.println("[backend] 验证码 " + phone + " (type " + type + "): " + code.code);
            return Backend.ok("验证码已发送，请注意查收", null);
        });

        backend.route("/user/register", request -> {
            String phone = request.str("phoneNumber").trim();
            String password = request.str("passWord").trim();
            if (!codeMatches(store, phone, 1, request.str("code"))) {
                return Backend.fail("验证码错误");
            }
            if (store.userByPhone(phone) != null) {
                return Backend.fail("该手机号已注册");
            }
            if (password.isEmpty()) {
                return Backend.fail("请输入密码!");
            }
            store.codes.remove(phone + "/1");
            Store.User u = store.addUser(phone, password, "用户" + phone.substring(Math.max(0, phone.length() - 4)));
            u.createdate = backend.now();
            u.platform = request.str("platform");
            u.token = request.str("token");
            u.registerSource = request.str("registerSource").trim().isEmpty() ? "1" : request.str("registerSource").trim();
            return Backend.ok("注册成功", userInfo(u));
        });

        backend.route("/user/modifyVerification", request -> {
            String phone = request.str("phoneNumber").trim();
            if (!codeMatches(store, phone, 2, request.str("code"))) {
                return Backend.fail("验证码错误");
            }
            store.codes.get(phone + "/2").verifiedForReset = true;
            return Backend.ok("验证成功", null);
        });

        backend.route("/user/modifyPassWord", request -> {
            String phone = request.str("phoneNumber").trim();
            String password = request.str("passWord").trim();
            Store.SmsCode code = store.codes.get(phone + "/2");
            Store.User u = store.userByPhone(phone);
            if (code == null || !code.verifiedForReset || u == null) {
                return Backend.fail("请先验证手机号");
            }
            if (password.isEmpty()) {
                return Backend.fail("请输入密码!");
            }
            store.codes.remove(phone + "/2");
            u.passWord = password;
            return Backend.ok("密码修改成功", null);
        });

        // findUser/{phone} (AccountCenterActivity) or findUser/{userId} (PersonDataActivity)
        backend.route("/user/findUser", request -> {
            Store.User u = store.user(request.tail);
            if (u == null) {
                u = store.userByPhone(request.tail.trim());
            }
            if (u == null) {
                return Backend.fail("用户不存在");
            }
            List<Object> users = new ArrayList<>();
            users.add(details(store, u));
            return Backend.ok("查询成功", dataBean(u), "users", users);
        });

        backend.route("/user/modifyUser", request -> {
            Store.User u = store.user(request.userId());
            if (u == null) {
                return Backend.fail("用户不存在");
            }
            if (request.param("head") != null) {
                u.head = request.param("head");
            }
            if (request.param("nikname") != null) {
                u.nickName = decode(request.param("nikname"));
            }
            if (request.param("sex") != null) {
                u.sex = request.param("sex");
            }
            if (request.param("birthday") != null) {
                u.birthday = request.param("birthday");
            }
            if (request.param("city") != null) {
                u.city = request.param("city");
            }
            if (request.param("work") != null) {
                u.work = request.param("work");
            }
            return Backend.ok("修改成功", dataBean(u));
        });
    }

    private static boolean codeMatches(Store store, String phone, int type, String code) {
        Store.SmsCode sms = store.codes.get(phone + "/" + type);
        return sms != null && sms.code.equals(code.trim());
    }

    /** The nickname arrives URL-encoded; the store keeps it as plain text. */
    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    private static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** UserInfoProtocol.UserInfo */
    static Map<String, Object> userInfo(Store.User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("userId", u.userId);
        m.put("phoneNumber", u.phoneNumber);
        m.put("nikeName", u.nickName);
        m.put("platform", u.platform);
        m.put("createdate", u.createdate);
        m.put("invitation", u.inviterId);
        m.put("grade", u.grade);
        m.put("status", u.status);
        m.put("registerSource", num(u.registerSource));
        m.put("sysUser", u.sysUser);
        m.put("sex", num(u.sex));
        m.put("token", u.token);
        return m;
    }

    /** PerSonDetailEntity.DataBean */
    static Map<String, Object> dataBean(Store.User u) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("status", String.valueOf(u.status));
        m.put("sysUser", String.valueOf(u.sysUser));
        m.put("nickName", u.nickName);
        m.put("checkIndays", String.valueOf(u.checkIndays));
        m.put("grade", String.valueOf(u.grade));
        m.put("work", u.work);
        m.put("userId", u.userId);
        m.put("phoneNumber", u.phoneNumber);
        m.put("head", u.head);
        m.put("sex", u.sex);
        m.put("birthday", u.birthday);
        m.put("city", u.city);
        m.put("registerSource", u.registerSource);
        return m;
    }

    /** UserDetailsProtocol, with the counts of follows both ways. */
    static Map<String, Object> details(Store store, Store.User u) {
        int following = 0;
        int fans = 0;
        for (Store.Follow f : store.follows) {
            if (f.active && u.userId.equals(f.fanId)) {
                following++;
            }
            if (f.active && u.userId.equals(f.followeeId)) {
                fans++;
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("nickname", u.nickName);
        m.put("address", u.city);
        m.put("city", u.city);
        m.put("gzCount", following);
        m.put("qualification", "");
        m.put("exp", String.valueOf(u.exp));
        m.put("gender", u.sex);
        m.put("newuser", "");
        m.put("birthday", u.birthday);
        m.put("level", String.valueOf(u.grade));
        m.put("fansCount", String.valueOf(fans));
        m.put("userId", u.userId);
        m.put("userHead", u.head);
        m.put("realnamesystem", "");
        return m;
    }
}
