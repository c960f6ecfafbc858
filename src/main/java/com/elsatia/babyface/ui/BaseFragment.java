package com.elsatia.babyface.ui;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.elsatia.babyface.util.CommonUtil;

/**
 * Base of the tab and list fragments.
 */
public class BaseFragment extends Fragment {

    public boolean needShowAd() {
        return "On".equals(CommonUtil.getPreferencesSetting(BaseActivity.AdSwitchKey));
    }

    /**
     * Runs the action on the UI thread; a reply that arrives after the fragment left its activity
     * is dropped.
     */
    public void runOnUiThread(Runnable action) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(action);
        }
    }
}
