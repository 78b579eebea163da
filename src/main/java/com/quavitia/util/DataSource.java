/*
 * Loads JSON files packaged in res/raw and turns them into protocol objects with the shared Gson
 * from TempData. Each parsing getter goes through read, which goes through getString. Only the
 * ship-address list is cached, so the other getters parse their file again on every call.
 */
package com.quavitia.util;

import android.content.Context;

import com.quavitia.R;
import com.quavitia.protocol.BaseCityProcotol;
import com.quavitia.protocol.PetTypeProtocol;
import com.quavitia.protocol.mall.AddressProtocol;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * 说明：读取随应用打包的数据（协议文本、宠物品种、职业、城市、收货地区）
 */
public class DataSource {

    public static InputStream getRawInputStream(Context context, int rawId) {
        return context.getResources().openRawResource(rawId);
    }

    /** 读出全部内容（UTF-8），并关闭输入流 */
    public static String getString(InputStream in) {
        // Copies in 4096-byte chunks until read returns -1; on an IOException the bytes read so
        // far are dropped and an empty string is returned.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            return "";
        }
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** 宠物品种（res/raw/pet_types.json），读不到时为 null */
    public static PetTypeProtocol getPetTypes(Context context) {
        return read(context, R.raw.pet_types, PetTypeProtocol.class);
    }

    /** 职业（res/raw/occupations.json） */
    public static PetTypeProtocol getZhiye(Context context) {
        return read(context, R.raw.occupations, PetTypeProtocol.class);
    }

    /** 省份及其城市（res/raw/city.json） */
    public static BaseCityProcotol getBaseCityProcotol(Context context) {
        return read(context, R.raw.city, BaseCityProcotol.class);
    }

    /**
     * Parsed once under the class lock and kept for the life of the process; a failed parse leaves
     * it null, so the next call tries again.
     */
    private static ShipAddress shipAddress;

    /** 收货地区：省(level 1)、市(2，pcode 为省 code)、区县(3，pcode 为市 code)的平铺列表（res/raw/ship_address.json） */
    public static synchronized ShipAddress getShipAddress(Context context) {
        if (shipAddress == null) {
            shipAddress = read(context, R.raw.ship_address, ShipAddress.class);
        }
        return shipAddress;
    }

    public static class ShipAddress {
        public List<AddressProtocol> list;
    }

    private static <T> T read(Context context, int rawId, Class<T> type) {
        try {
            // Any failure, from a missing resource to malformed JSON, is caught below and becomes
            // null, so callers must check the result.
            return TempData.getGson().fromJson(getString(getRawInputStream(context, rawId)), type);
        } catch (Exception e) {
            return null;
        }
    }
}
