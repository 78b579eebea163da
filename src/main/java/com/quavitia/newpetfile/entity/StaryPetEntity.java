/*
 * Serializable listing of a pet, with its type code, position, division text, save type, icon and
 * price.
 */
package com.quavitia.newpetfile.entity;

import java.io.Serializable;
import java.math.BigDecimal;

public class StaryPetEntity implements Serializable {

    /**
     * petid : b1fb80bf-d154-4128-8305-5a1b310ba38a
     * pettype : 2
     * position : 116.028787,39.880363
     * division : 北京市海淀区北京航空航天大学(学院路校区)
     * savetype : 1
     * price : 0.10
     */

    public String petid;
    public int pettype;
    public String position;
    public String division;
    public String savetype;
    /**
     * A BigDecimal keeps a price such as 0.10 exact, where a double would round it.
     */
    public BigDecimal price;
    public String peticon;
}
