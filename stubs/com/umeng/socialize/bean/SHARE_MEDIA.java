// Stand-in for the social sharing SDK's platform enum (the SDK can't be had): the four platforms
// the app lists, each naming the string resource of its word on the share board.
package com.umeng.socialize.bean;

import com.umeng.socialize.shareboard.SnsPlatform;

public enum SHARE_MEDIA {
    WEIXIN("umeng_sharebutton_wechat"),
    WEIXIN_CIRCLE("umeng_sharebutton_wxcircle"),
    SINA("umeng_sharebutton_sina"),
    QQ("umeng_sharebutton_qq");

    private final String showWord;

    SHARE_MEDIA(String showWord) {
        this.showWord = showWord;
    }

    public SnsPlatform toSnsPlatform() {
        SnsPlatform platform = new SnsPlatform();
        platform.mShowWord = showWord;
        return platform;
    }
}
