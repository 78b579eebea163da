/*
 * Names the SQLite database file, the pet table and its columns as string constants, so that
 * PetDao and the open helper refer to the same names. Changing a constant changes the names used
 * in new SQL, but not the columns of a database file already on the device.
 */
package com.quavitia.market.database;

public class DataBase {

    // 宠物存储表
    public static final class PetData {

        // 表名
        public static final String TABLE_NAME = "pet_data";

        // 数据库名
        public static final String DB_NAME = "pet.db";

        public static final class Columns {

            // 主键Id
            public static final String _ID = "_id";

            public static final String AUCTION_ID = "auction_id"; // String 可为空
            public static final String STATUS = "status"; // int

            public static final String PET_ICON = "pet_icon";   // 宠物小名 String 网络获取（不可空）
            public static final String PET_SEX = "pet_sex";   // 宠物性别 int（不可空）
            public static final String PET_AGE = "pet_age";   // 宠物年龄 String 网络获取（不可空）
            public static final String HEALTH_STATE = "health_state";   // 宠物健康状况（不可空）
            public static final String VACCINE = "vaccine";   // 宠物是否打疫苗
            public static final String VACCINE_PIC = "vaccine_pic";   // 宠物疫苗单照片，url 字符串（可空）
            public static final String CFA  = "cfa";   // 宠物是否CFA认证
            public static final String CFA_PIC = "cfa_pic";   // 宠物CFA证照片，url 字符串（可空）
            public static final String START_PRICE = "start_price";   // 初始价格
            public static final String STEP_PRICE = "step_price"; // 加价幅度
            public static final String PIC = "pic";   // 宠物照片，url 字符串（可空）
            public static final String VIDEO_URL = "video_url";   // 宠物视频 url（可空）
            public static final String WEB = "web"; // 其他网站链接（可空）

            /**
             * PetDao's insert, update and query each write or read these local_* columns alongside
             * their URL counterparts.
             */
            public static final String LOCAL_ICON = "local_icon"; // 小名网络版本本地一份
            public static final String LOCAL_PIC = "local_pic"; // 图片网络版本本地一份
            public static final String LOCAL_VIDEO = "local_video"; // 视频网络版本本地一份

            public static final String LOCAL_VACCINE = "local_vaccine"; // 疫苗单网络版本本地一份
            public static final String LOCAL_CFA  = "local_cfa";   // CFA证照片网络版本本地一份

        }

    }
}
