/*
 * Serializable record of one fan's profile. Every field is a String, including state and xh, which
 * the sample shows as numbers such as 0 and 6, so callers parse them when they need numbers.
 */
package com.quavitia.protocol;

import java.io.Serializable;

public class FansProtocol implements Serializable {


    /**
     * occupation :
     * state : 0
     * gender : 性别
     * newuser :
     * birthday : 1992-06-23 14:20
     * city :
     * xh : 6
     * adress :
     * qualification :
     * userHead :
     * realnamesystem :
     */

    public String occupation;
    public String state;
    public String gender;
    public String newuser;
    public String birthday;
    public String city;
    public String xh;
    public String adress;
    public String userId;
    public String coverpicture;
    public String qualification;
    public String phone;
    public String userHead;
    public String nickname;
    public String realnamesystem;
}
