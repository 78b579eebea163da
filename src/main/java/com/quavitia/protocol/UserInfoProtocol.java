/*
 * Serializable response with a msg string, a success flag and a UserInfo data object.
 */
package com.quavitia.protocol;

import java.io.Serializable;

public class UserInfoProtocol implements Serializable{


    /**
     * msg : 请求成功
     * success : true
     */

    public UserInfo data;
    public String msg;
    public boolean success;

    /**
     * Holds account, profile and status fields. passWord and token are plain Strings and are
     * carried along whenever the object is serialized.
     */
    public static class UserInfo implements Serializable {
        /**
         * platform :
         * createdate : 1491397981
         * grade : 0
         * status : 0
         * registerSource : 2
         * sysUser : 0
         * sex : 0
         */

        public String platform;
        public String nikeName;
        public String phoneNumber;
        public long createdate;
        public String invitation;
        public int grade;
        public int status;
        public int registerSource;
        public String userId;
        public String passWord;
        public int sysUser;
        public int sex;
        public String token;

    }



}
