/*
 * Stand-in for the native express ad view of the ad SDK (package com.qq.e): the view an ad row
 * shows. The stand-in never fills, so none is ever handed out; destroy() empties and detaches it.
 */
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {
    public NativeExpressADView(Context context) {
        super(context);
    }

    public void destroy() {
        removeAllViews();
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
