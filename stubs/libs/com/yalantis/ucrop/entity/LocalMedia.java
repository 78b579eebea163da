/*
 * Stand-in for the picture selector's media entry (com.yalantis.ucrop.entity.LocalMedia), part of
 * the picker stand-in (see com.luck.picture.lib.model.PictureConfig): one picked file, and the
 * compressed copy when the picker was asked to compress.
 */
package com.yalantis.ucrop.entity;

import java.io.Serializable;

public class LocalMedia implements Serializable {
    private String path;
    private String compressPath;
    private boolean compressed;
    private long duration;
    private long lastUpdateAt;
    private int type;

    /** type: 1 picture, 2 video (as FunctionOptions.setType) */
    public LocalMedia(String path, long duration, long lastUpdateAt, int type) {
        this.path = path;
        this.duration = duration;
        this.lastUpdateAt = lastUpdateAt;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public String getCompressPath() {
        return compressPath;
    }

    public void setCompressPath(String compressPath) {
        this.compressPath = compressPath;
    }

    public boolean isCompressed() {
        return compressed;
    }

    public void setCompressed(boolean compressed) {
        this.compressed = compressed;
    }

    public int getType() {
        return type;
    }
}
