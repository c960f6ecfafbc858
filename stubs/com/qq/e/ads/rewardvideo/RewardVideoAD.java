/*
 * Stand-in for the reward video ad of the ad SDK (package com.qq.e). Ads are not rebuilt: it never
 * fills. loadAD() and showAD() answer onError on the main thread, later, as an SDK does.
 */
package com.qq.e.ads.rewardvideo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.comm.util.AdError;

public class RewardVideoAD {
    private final RewardVideoADListener listener;

    public RewardVideoAD(Context context, String posId, RewardVideoADListener listener) {
        this.listener = listener;
    }

    public void loadAD() {
        error(new AdError(404, "no ad to fill"));
    }

    /** Nothing was ever loaded, so there is nothing to show. */
    public void showAD() {
        error(new AdError(409, "no ad loaded to show"));
    }

    private void error(final AdError error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onError(error);
            }
        });
    }
}
