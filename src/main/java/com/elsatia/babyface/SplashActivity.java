/*
 * Starts the app full screen and sets up the ad SDK. It builds a splash ad view whose target
 * intent opens TabActivity, and asks the online config for the ad switch. If ads are enabled and
 * the network is up, the splash ad is shown inside a hidden layout that appears once the ad shows;
 * otherwise it moves straight to TabActivity and finishes. The back key is ignored and the screen
 * is kept in portrait.
 */
package com.elsatia.babyface;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import com.elsatia.babyface.ui.BaseActivity;
import com.elsatia.babyface.ui.TabActivity;

import df.er.sd.AdManager;
import df.er.sd.onlineconfig.OnlineConfigCallBack;
import df.er.sd.st.SplashView;
import df.er.sd.st.SpotDialogListener;
import df.er.sd.st.SpotManager;

import java.util.HashMap;

/**
 * Launch screen. It requests the ad switch, then either shows a splash ad or goes straight to
 * the home tabs (TabActivity).
 */
public class SplashActivity extends BaseActivity{
	SplashView splashView;
	View splash;
	Context context;
	RelativeLayout splashLayout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		// Both window settings must come before setContentView below, or requestWindowFeature
		// fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		context = this;
	
		// 初始化广告SDK：关闭调试日志，传入应用ID和密钥
		AdManager.getInstance(this).setEnableDebugLog(false);
		AdManager.getInstance(this).init("YOUR_APP_ID",
				"YOUR_APP_SECRET", false);
	
		// 创建开屏广告视图
		splashView = new SplashView(context, null);
		splashView.setShowReciprocal(true);
		splashView.hideCloseBtn(true);

		// 开屏结束后跳转到首页
		Intent intent = new Intent(context, TabActivity.class);
		// The same intent serves as the splash ad's target and as the direct path to the home tabs
		// further down.
		splashView.setIntent(intent);
	
		splashView.setIsJumpTargetWhenFail(true);
		splash = splashView.getSplashView();
		setContentView(R.layout.activity_splash);
		
		splashLayout = (RelativeLayout) findViewById(R.id.splashview);
		// Kept hidden until onShowSuccess, so a failed ad never leaves an empty area on screen.
		splashLayout.setVisibility(View.GONE);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The ad view fills the layout, stopping above the cutline view.
		layoutParams.addRule(RelativeLayout.ABOVE, R.id.cutline);
		splashLayout.addView(splash, layoutParams);
	     
		// The callback only saves the switch through saveAdSwitch; the check below reads
		// needShowAd() without waiting for it.
		AdManager.getInstance(this).asyncGetOnlineConfig(AdSwitchKey,
				new OnlineConfigCallBack() {
					
					@Override
					public void onGetOnlineConfigSuccessful(String key, String value) {
						// 在线配置返回时保存广告开关状态
	                	if (key.equals(AdSwitchKey)) {
	                		// Only "On" turns ads on; any other value for this key saves nothing,
	                		// so the previously saved switch stays.
	                		if (value.equals("On")) {
	                			saveAdSwitch(true);
	                		} 
	                		
	                	} 
					}
					
					@Override
					public void onGetOnlineConfigFailed(String key) {
						// 获取在线配置失败时关闭广告
						saveAdSwitch(false);
					}
				});	
		
		// Both conditions must hold; with either one false, no ad is requested.
		if (needShowAd() && isNetworkAvailabel()) {
			showSplashAd();
		} else {
			startActivity(intent);
			// Finishing removes the splash from the back stack, so Back from the tabs does not
			// return here.
			SplashActivity.this.finish();
		}
	}
	
	private void showSplashAd() {
		SpotManager.getInstance(context).showSplashSpotAds(context, splashView,new SpotDialogListener() {
			
			@Override
			public void onShowSuccess() {
				// The layout is revealed with an alpha animation only after the ad has actually
				// shown.
				splashLayout.setVisibility(View.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(context, R.anim.pic_enter_anim_alpha);
				splashLayout.startAnimation(anim);
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Result", "ShowSuccess");
				mobEvent(MobEventDefine.MobEvent_AdSplash, map);
			}
			
			@Override
			public void onShowFailed() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Result", "ShowFailed");
				mobEvent(MobEventDefine.MobEvent_AdSplash, map);
			}
			
			@Override
			public void onSpotClosed() {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Result", "SplashClosed");
				mobEvent(MobEventDefine.MobEvent_AdSplash, map);
			}
			
			@Override
			public void onSpotClick(boolean isWebPath) {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("Result", "SplashClick");
				mobEvent(MobEventDefine.MobEvent_AdSplash, map);
			}
		});
	}
	
	// 开屏页屏蔽返回键
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onResume() {
		// Force to be vertical screen
		if (getRequestedOrientation()!= ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
	          setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		if (context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
			int orientation = context.getResources().getConfiguration().orientation;
		}
	}
}
