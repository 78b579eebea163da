/*
 * Plain data holder with a single public mutable int count field.
 */
package com.quavitia.mall.bean;

public class GoodsProperty {
    public int count;
}
