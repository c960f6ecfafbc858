package com.elsatia.babyface.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elsatia.babyface.util.ActivityStackManager;
import com.elsatia.babyface.util.CommonUtil;

import df.er.sd.st.SpotDialogListener;
import df.er.sd.st.SpotManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen: keeps the screen in ActivityStackManager while it lives, logs events and
 * reads the ad switch that the online config saved.
 */
public class BaseActivity extends FragmentActivity {
    /**
     * Online config key of the ad switch; its value "On" turns ads on.
     */
    public static final String AdSwitchKey = "AdSwitch";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityStackManager.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        ActivityStackManager.getInstance().removeActivity(this);
        super.onDestroy();
    }

    public void mobEvent(String eventId) {
        CommonUtil.mobEvent(eventId);
    }

    public void mobEvent(String eventId, Map<String, String> map) {
        CommonUtil.mobEvent(eventId, map);
    }

    public boolean needShowAd() {
        return "On".equals(CommonUtil.getPreferencesSetting(AdSwitchKey));
    }

    public void saveAdSwitch(boolean isOn) {
        CommonUtil.savePreferencesSetting(AdSwitchKey, isOn ? "On" : "Off");
    }

    public boolean isNetworkAvailabel() {
        return CommonUtil.isNetworkAvailabel();
    }

    /**
     * Shows a full-screen spot ad; the outcome is only logged.
     */
    public void showSpodAd() {
        SpotManager.getInstance(this).showSpotAds(this, new SpotDialogListener() {
            @Override
            public void onShowSuccess() {
                spotEvent("ShowSuccess");
            }

            @Override
            public void onShowFailed() {
                spotEvent("ShowFailed");
            }

            @Override
            public void onSpotClosed() {
                spotEvent("SpotClosed");
            }

            @Override
            public void onSpotClick(boolean isWebPath) {
                spotEvent("SpotClick");
            }
        });
    }

    private void spotEvent(String result) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("Result", result);
        mobEvent("Ad_Spot", map);
    }
}
