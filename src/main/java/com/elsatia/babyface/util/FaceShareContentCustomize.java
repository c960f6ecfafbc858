package com.elsatia.babyface.util;

import java.util.HashMap;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.onekeyshare.ShareContentCustomizeCallback;

/**
 * Called just before a share is sent: logs which platform it goes to and leaves the content as
 * the screen set it.
 */
public class FaceShareContentCustomize implements ShareContentCustomizeCallback {

    @Override
    public void onShare(Platform platform, Platform.ShareParams paramsToShare) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Platform", platform.getName());
        CommonUtil.mobEvent("Action_ShareTo", map);
    }
}
