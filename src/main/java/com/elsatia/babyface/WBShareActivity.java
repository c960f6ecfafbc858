package com.elsatia.babyface;

import com.umeng.socialize.media.WBShareCallBackActivity;

/**
 * Empty subclass. All callback handling is inherited from WBShareCallBackActivity.
 */
public class WBShareActivity extends WBShareCallBackActivity {
	// In order to start the weibo callback
    
}
