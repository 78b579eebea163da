/*
 * Part of the backend stand-in (see Backend): the seller's shop in the market on 30153
 * /auction_v1/{gradeinfo, checkdeposit, usergrade, upgrade} — the shop grades (operator data
 * "shopGrades"), opening a shop with a grade's deposit taken from 口粮 and upgrading it for the
 * difference. The shop is kept in Store.shops, where the market's checkauth reads it.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class ShopApi {
    public ShopApi(final Backend backend) {
        backend.route("/auction_v1/gradeinfo", request -> Backend.ok("查询成功", backend.data.getAsJsonArray("shopGrades")));

        backend.route("/auction_v1/checkdeposit", request -> {
            Store.User user = backend.store.user(request.userId());
            JsonObject grade = grade(backend, request.num("gradeid", -1));
            if (user == null || grade == null) {
                return Backend.fail("请选择开店类型");
            }
            if (backend.store.shops.containsKey(user.userId)) {
                return Backend.fail("您已开店，请到粮仓升级店铺");
            }
            double fee = grade.get("fee").getAsDouble();
            if (user.gold < fee) {
                return Backend.fail("您的口粮不足以支付开店押金，请先到粮仓充值！");
            }
            user.gold -= fee;
            Store.Shop shop = new Store.Shop();
            shop.userId = user.userId;
            shop.gradeId = grade.get("gradeid").getAsInt();
            shop.deposit = fee;
            backend.store.shops.put(user.userId, shop);
            return Backend.ok("开店成功", null);
        });

        backend.route("/auction_v1/usergrade", request -> {
            Store.Shop shop = backend.store.shops.get(request.tail.trim());
            if (shop == null) {
                return Backend.fail("您还没有开店");
            }
            return Backend.ok("查询成功", grade(backend, shop.gradeId));
        });

        backend.route("/auction_v1/upgrade", request -> {
            Store.User user = backend.store.user(request.userId());
            Store.Shop shop = user == null ? null : backend.store.shops.get(user.userId);
            JsonObject grade = grade(backend, request.num("gradeid", -1));
            if (shop == null) {
                return Backend.fail("您还没有开店");
            }
            if (grade == null || grade.get("grade").getAsInt() <= grade(backend, shop.gradeId).get("grade").getAsInt()) {
                return Backend.fail("请选择更高的店铺等级");
            }
            double fee = grade.get("fee").getAsDouble() - shop.deposit;
            if (user.gold < fee) {
                return Backend.fail("您的口粮不足以支付升级押金，请先到粮仓充值！");
            }
            user.gold -= fee;
            shop.deposit += fee;
            shop.gradeId = grade.get("gradeid").getAsInt();
            return Backend.ok("升级成功", null);
        });
    }

    static JsonObject grade(Backend backend, int gradeId) {
        for (JsonElement e : backend.data.getAsJsonArray("shopGrades")) {
            if (e.getAsJsonObject().get("gradeid").getAsInt() == gradeId) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }
}
