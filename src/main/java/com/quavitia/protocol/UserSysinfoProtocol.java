/*
 * Response extending BaseProtocol with a single UserSysinfo object that holds account, password,
 * token, verification code and extra fields.
 */
package com.quavitia.protocol;

import java.io.Serializable;

public class UserSysinfoProtocol extends BaseProtocol implements Serializable {

    public UserSysinfoBean UserSysinfo;

    public static class UserSysinfoBean implements Serializable {
        public String platform;
        public String token;
        public String password;
        public String userId;
        public String account;
        public int xh;
        public String verifycode;
        public String ext1;
        public String ext5;
    }
}
