package com.quavitia.newpetfile.entity;

import java.io.Serializable;

public class PetEntity implements Serializable {


    /**
     * savetype : 0
     * nikname : bsb
     * memo : don
     * divisionid :
     * signature : don
     * gender : 1
     * type : 2
     * characters : lovely
     * haircolor : WHITE
     * size : 1
     * repellent : YES
     * city : 北京市
     * sterilization : YES
     * county : 朝阳区
     * vaccines : YES
     * petId : ff8e8b87-9783-4bd7-9dab-df7e189c67fa,
     * position : 34.221212,113.212112
     * province : 北京
     * peticon : a
     */

    public String savetype;
    public String nikname;
    public String memo;
    public String divisionid;
    public String signature;
    public String gender;
    public String type;
    public String characters;
    public String haircolor;
    public String size;
    public String repellent;
    public String city;
    public String sterilization;
    public String county;
    public String vaccines;
    public String petId;
    public String position;
    public String province;
    public String peticon;
}
