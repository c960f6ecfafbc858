package com.elsatia.babyface.ui;

import android.support.v4.app.Fragment;

import com.elsatia.babyface.util.CommonUtil;

/**
 * Base of the tab and list fragments.
 */
public class BaseFragment extends Fragment {

    public boolean needShowAd() {
        return "On".equals(CommonUtil.getPreferencesSetting(BaseActivity.AdSwitchKey));
    }
}
