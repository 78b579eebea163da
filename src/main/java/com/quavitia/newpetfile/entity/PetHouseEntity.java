/*
 * Serializable pet summary whose fields, including type, save type and position, are all kept as
 * Strings.
 */
package com.quavitia.newpetfile.entity;

import java.io.Serializable;

public class PetHouseEntity implements Serializable {

    public String pettype;
    public String position;
    public String division;
    public String savetype;
    public String petid;
    public String peticon;
    public String nickname;
}
