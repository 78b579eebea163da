/*
 * Serializable summary for a personal-centre page: counts of fans, pets, likes, login days and
 * messages, plus a grade, a gold balance and the user's medals.
 */
package com.quavitia.newpetfile.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

/**
 * fans : 1       粉丝数量
 * pets : 2         宠物数量
 * likes : 2        点赞数量
 * checkindays : 21   登陆天数
 * user_gold : 0
 * grade : 2
 * msg : 5
 */
public class PersonCenterNewEntity implements Serializable{

        public int fans;
        public int pets;
        public int likes;
        public int checkindays;
        /**
         * A BigDecimal keeps the gold balance exact, where a float would round it.
         */
        public BigDecimal user_gold;
        public int grade;
        public String user_icon;
        public String user_id;
        public int msg;
        public String user_name;
        public List<Medal> user_medal;

        /**
         * Medal is a non-static inner class, so each instance holds a reference to an enclosing
         * PersonCenterNewEntity, and serializing a Medal also serializes that outer object.
         */
        public class Medal implements Serializable{
            /**
             * medalname : test
             * id : 1
             * memo : dddddddddddddddddddddd
             * medalgrade : 2
             * medaltype : 1
             * status : 1
             * medalicon : test
             */
            public String medalname;
            public int id;
            public String memo;
            public int medalgrade;
            public int medaltype;
            public int status;
            public String medalicon;

        }
}
