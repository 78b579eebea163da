/*
 * Holds two lists of ucrop LocalMedia, both created empty so callers can add to them at once;
 * serializing the bean also serializes every LocalMedia entry.
 */
package com.quavitia.market.bean;

import com.yalantis.ucrop.entity.LocalMedia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// 编辑发布拍卖时的对象，保存本地图片等数据
public class MediaDataBean implements Serializable {
    public List<LocalMedia> iconMedia = new ArrayList<LocalMedia>();// 小名，图片，视频原始媒体信息
    public List<LocalMedia> picMedia = new ArrayList<LocalMedia>();// 小名，图片，视频原始媒体信息
}
