package com.quavitia.protocol;

public class UserDetailsProtocol extends BaseProtocol {

    /**
     * nickname : user
     * address :
     * city :
     * gzCount : 8
     * qualification :
     * exp :
     * gender : 1
     * newuser :
     * birthday : 2017-10-02 21:37
     * level :
     * fansCount : 22
     * userId : c8184528-c8ff-4557-854d-647e24304feb
     * userHead :
     * realnamesystem :
     */

    public String nickname;
    public String address;
    public String city;
    public int gzCount;
    public String qualification;
    public String exp;
    public String gender;
    public String newuser;
    public String birthday;
    public String level;
    public String fansCount;
    public String userId;
    public String userHead;
    public String realnamesystem;
}
