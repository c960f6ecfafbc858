package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

/**
 * Stand-in for the sharing SDK's content hook (the SDK can't be had): called with the platform
 * and the content just before it is sent, so the app can change the content.
 */
public interface ShareContentCustomizeCallback {
    void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
