package com.elsatia.babyface.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.qq.e.ads.nativ.NativeExpressADView;

/**
 * One face score record: the best scores of a device's parent photo, the uploaded image URLs and
 * the device it came from. A row of the ranking may instead hold an ad view, which never goes
 * into the record's JSON.
 */
public class FaceScoreModel {
    public String androidID;
    public String faceName;
    public String score;
    public String age;
    public String beauty;
    public String faceshape;
    public String likeCount;
    public String faceUrl;
    /** Art image URLs separated by "$". */
    public String faceArtUrls;

    private boolean isAD;
    private int adPosition;
    private NativeExpressADView adView;

    public String getAndroidID() {
        return androidID;
    }

    public void setAndroidID(String androidID) {
        this.androidID = androidID;
    }

    public String getFaceName() {
        return faceName;
    }

    public String getScore() {
        return score;
    }

    public String getAge() {
        return age;
    }

    public String getBeauty() {
        return beauty;
    }

    public String getFaceshape() {
        return faceshape;
    }

    public String getLikeCount() {
        return likeCount;
    }

    public String getFaceUrl() {
        return faceUrl;
    }

    public String getFaceArtUrls() {
        return faceArtUrls;
    }

    @JSONField(serialize = false, deserialize = false)
    public boolean isAD() {
        return isAD;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setAD(boolean AD) {
        isAD = AD;
    }

    @JSONField(serialize = false, deserialize = false)
    public int getAdPosition() {
        return adPosition;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }

    @JSONField(serialize = false, deserialize = false)
    public NativeExpressADView getAdView() {
        return adView;
    }

    @JSONField(serialize = false, deserialize = false)
    public void setAdView(NativeExpressADView adView) {
        this.adView = adView;
    }
}
