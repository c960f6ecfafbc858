// Stand-in for the social sharing SDK's WeChat callback activity (the SDK can't be had). Another
// app starts it after a share; shares here go through the system share sheet, whose result returns
// to the sharing screen, so no share is pending here and it closes at once.
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
    }
}
