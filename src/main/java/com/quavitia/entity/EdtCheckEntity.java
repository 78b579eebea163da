/*
 * Holds one integer counter shared across the whole process in a public static field, with static
 * getter and setter.
 */
package com.quavitia.entity;

public class EdtCheckEntity {
    public static int checkNum=0;
    public static int getCheckNum() {
        return checkNum;
    }

    public static void setCheckNum(int checkNum) {
        EdtCheckEntity.checkNum = checkNum;
    }
}
