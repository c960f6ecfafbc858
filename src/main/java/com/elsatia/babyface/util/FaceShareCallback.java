/*
 * Reports the end of a share from the share SDK: each outcome logs an Action_ShareResult event
 * carrying the platform name and result, then shows a short message through ToastUtil.
 */
package com.elsatia.babyface.util;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

/**
 * Share result: logs the outcome as an event and tells the user in a toast.
 */
public class FaceShareCallback implements PlatformActionListener {

    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        CommonUtil.mobEvent("Action_ShareResult", result(platform, "Complete"));
        ToastUtil.show("分享成功啦");
    }

    @Override
    public void onError(Platform platform, int action, Throwable t) {
        CommonUtil.mobEvent("Action_ShareResult", result(platform, "Error"));
        ToastUtil.show("分享失败啦");
    }

    /**
     * Both outcomes build the same two-field map and differ only in the Result value.
     */
    private static HashMap<String, String> result(Platform platform, String result) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Platform", platform.getName());
        map.put("Result", result);
        return map;
    }
}
