/*
 * Serializable node of the goods category tree, linked to its parent through parentId. level, left
 * and hasGoodsflag arrive as strings, so numeric checks such as the 1-6 level range need parsing
 * first.
 */
package com.quavitia.protocol.mall;

import java.io.Serializable;

/**
 * 描述：商品分类
 * <p/>
 */
public class GoodsCategoryProtocol implements Serializable{

    public String id;
    /**
     * 上级ID
     */
    public String parentId;
    /**
     * 分类名称
     */
    public String name;
    /**
     * 分类层级 1-6
     */
    public String level;
    /**
     * 是否含有子类
     */
    public String left;
    /**
     * 是否有商品， 1：无子级分类，且下面有相关货品 2：其他
     */
    public String hasGoodsflag;

    public String iconUrl;

    public long updatedDate;

    public long createdDate;

}
