/*
 * Stand-in for the picture selector's options (com.luck.picture.lib.model.FunctionOptions), part
 * of the picker stand-in (see PictureConfig). It keeps what the callers set; the picker uses the
 * media type, single or multiple choice, the camera, the limit, the preselected list and the
 * compression settings. The looks of the library's own gallery (crop, preview, check marks,
 * columns) have no counterpart in the system's picker and are only kept.
 */
package com.luck.picture.lib.model;

import com.yalantis.ucrop.entity.LocalMedia;

import java.util.ArrayList;
import java.util.List;

public class FunctionOptions {
    /** 1 pictures, 2 videos, other: both */
    public int type = 1;
    /** 1 multiple, 2 single */
    public int selectMode = 1;
    public int maxSelectNum = 9;
    public boolean showCamera;
    public boolean compress;
    public boolean enablePixelCompress;
    public boolean enableQualityCompress;
    public int compressQuality;
    public int compressW;
    public int compressH;
    public int compressFlag;
    public boolean enableCrop;
    public int cropMode;
    public int cropW;
    public int cropH;
    public boolean enablePreview;
    public boolean previewVideo;
    public boolean checkNumMode;
    public int imageSpanCount;
    public int checkedBoxDrawable;
    public int recordVideoSecond;
    public int recordVideoDefinition = 1;
    public List<LocalMedia> selectMedia = new ArrayList<LocalMedia>();

    public static class Builder {
        private final FunctionOptions o = new FunctionOptions();

        public Builder setType(int type) { o.type = type; return this; }
        public Builder setSelectMode(int selectMode) { o.selectMode = selectMode; return this; }
        public Builder setMaxSelectNum(int maxSelectNum) { o.maxSelectNum = maxSelectNum; return this; }
        public Builder setShowCamera(boolean showCamera) { o.showCamera = showCamera; return this; }
        public Builder setCompress(boolean compress) { o.compress = compress; return this; }
        public Builder setEnablePixelCompress(boolean enable) { o.enablePixelCompress = enable; return this; }
        public Builder setEnableQualityCompress(boolean enable) { o.enableQualityCompress = enable; return this; }
        public Builder setCompressQuality(int quality) { o.compressQuality = quality; return this; }
        public Builder setCompressW(int width) { o.compressW = width; return this; }
        public Builder setCompressH(int height) { o.compressH = height; return this; }
        public Builder setCompressFlag(int flag) { o.compressFlag = flag; return this; }
        public Builder setEnableCrop(boolean enableCrop) { o.enableCrop = enableCrop; return this; }
        public Builder setCropMode(int cropMode) { o.cropMode = cropMode; return this; }
        public Builder setCropW(int cropW) { o.cropW = cropW; return this; }
        public Builder setCropH(int cropH) { o.cropH = cropH; return this; }
        public Builder setEnablePreview(boolean enablePreview) { o.enablePreview = enablePreview; return this; }
        public Builder setPreviewVideo(boolean previewVideo) { o.previewVideo = previewVideo; return this; }
        public Builder setCheckNumMode(boolean checkNumMode) { o.checkNumMode = checkNumMode; return this; }
        public Builder setImageSpanCount(int count) { o.imageSpanCount = count; return this; }
        public Builder setCheckedBoxDrawable(int drawable) { o.checkedBoxDrawable = drawable; return this; }
        public Builder setRecordVideoSecond(int seconds) { o.recordVideoSecond = seconds; return this; }
        public Builder setRecordVideoDefinition(int definition) { o.recordVideoDefinition = definition; return this; }

        /** The list is kept by reference: the picker reads what it holds when it opens. */
        public Builder setSelectMedia(List<LocalMedia> selectMedia) {
            o.selectMedia = selectMedia == null ? new ArrayList<LocalMedia>() : selectMedia;
            return this;
        }

        public FunctionOptions create() {
            return o;
        }
    }
}
