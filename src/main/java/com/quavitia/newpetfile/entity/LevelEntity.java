/*
 * Serializable record of one experience entry for a user, with a type code, a name, a day count
 * and a text timestamp.
 */
package com.quavitia.newpetfile.entity;

import java.io.Serializable;
import java.math.BigDecimal;

public class LevelEntity implements Serializable {

    /**
     * userid : f48974de-1f06-4f01-949a-feca17dcd477
     * exp_type : 4
     * exp_name : 获得魅力值
     * checkIndays : 100
     * exp_time : 2017.10.18
     * exp : 1000
     */

    public String userid;
    public int exp_type;
    public String exp_name;
    public int checkIndays;
    public String exp_time;
    /**
     * A BigDecimal keeps the amount exact.
     */
    public BigDecimal exp;
}
