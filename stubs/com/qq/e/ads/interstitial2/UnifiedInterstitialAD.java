/*
 * Stand-in for the interstitial ad of the ad SDK (package com.qq.e). Ads are not rebuilt: it never
 * fills. loadAD() and show() answer onNoAD on the main thread, later, as an SDK does; after
 * destroy() nothing more is reported.
 */
package com.qq.e.ads.interstitial2;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.comm.util.AdError;

public class UnifiedInterstitialAD {
    private final UnifiedInterstitialADListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public UnifiedInterstitialAD(Activity activity, String posId, UnifiedInterstitialADListener listener) {
        this.listener = listener;
    }

    /** Video options have no video ad to apply to: none is ever served. */
    public void setVideoOption(VideoOption option) {
    }

    public void setMaxVideoDuration(int seconds) {
    }

    public void setVideoPlayPolicy(int policy) {
    }

    public void loadAD() {
        noAd(new AdError(404, "no ad to fill"));
    }

    /** Nothing was ever received, so there is nothing to show. */
    public void show() {
        noAd(new AdError(409, "no ad loaded to show"));
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

    private void noAd(final AdError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(error);
            }
        });
    }
}
