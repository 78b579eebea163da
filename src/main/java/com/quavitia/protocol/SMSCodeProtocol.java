/*
 * Response extending BaseProtocol whose preReg Code carries seqenceId, phoneNuber, token, udid,
 * verifyCode and xh.
 */
package com.quavitia.protocol;

import java.io.Serializable;

public class SMSCodeProtocol extends BaseProtocol implements Serializable {

    public Code preReg;

    public static class Code {

        public String seqenceId;
        public String phoneNuber;
        public String token;
        public String udid;
        public String verifyCode;
        public String xh;
    }
}
