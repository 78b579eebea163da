/*
 * Serializable holder for a user's profile details, wrapped in a data field. Every value is kept
 * as a String, including counts and flags.
 */
package com.quavitia.newpetfile.entity;

import java.io.Serializable;

public class PerSonDetailEntity implements Serializable{

    public DataBean data;

    public static class DataBean implements Serializable {
        /**
         * status : ACTIVE
         * sysUser : true
         * checkIndays : 10
         * grade : 1
         * work : 程序员
         * sex :
         * birthday : 2017.01.02
         * registerSource : 2
         */

        public String status;
        /**
         * Kept as a String even though the sample shows true, so callers must parse it before
         * using it as a flag.
         */
        public String sysUser;
        public String nickName;
        public String checkIndays;
        public String grade;
        public String work;
        public String userId;
        public String phoneNumber;
        public String head;
        public String sex;
        public String birthday;
        public String city;
        public String registerSource;
    }
}
