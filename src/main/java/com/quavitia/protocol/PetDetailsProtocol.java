package com.quavitia.protocol;

import java.io.Serializable;

public class PetDetailsProtocol implements Serializable {

    /**
     * petstate : 0
     * ext5 : en-US
     * petBirthday : 2016-01-01
     * petGender : 0
     * petage : 2
     * petid : b43ddfe9-6c00-4ad5-ba85-09f4552e9b31
     * petname : 喵喵喵
     * petType : 20
     * userId : b8b1dc4d-458e-4dc9-9824-1a053be0bcfe
     * xh : 7649
     */

    public String petstate;
    public String ext5;
    public String petBirthday;
    public String petGender;
    public String petage;
    public String petid;
    public String petname;
    public String petType;
    public String userId;
    public String xh;
    public String petHead;
    public boolean isChecked = false;
}
