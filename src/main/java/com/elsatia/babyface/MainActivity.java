/*
 * Shows the prediction result: the parents' photos are decoded from app-private files named in the
 * launching intent, and a child picture is drawn at random from bundled drawables chosen by the
 * gender flag. Three buttons are wired up. Detail opens FaceActivity with the picked drawable
 * name. Try-again closes the screen, after an interstitial ad when ads are enabled. Share opens a
 * share board whose click callback snapshots the result layout and posts it. Back presses and
 * onStop go to the ad manager first, and activity results go on to the share SDK.
 */
package com.elsatia.babyface;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.elsatia.babyface.ui.BaseActivity;
import com.elsatia.babyface.ui.FaceActivity;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import df.er.sd.st.SpotDialogListener;
import df.er.sd.st.SpotManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class MainActivity extends BaseActivity {

	//爸爸照片
	private ImageView dadImageView;
	private Bitmap dadBitmap;
	
	//妈妈照片
	private ImageView momImageView;
	private Bitmap momBitmap;
	
	//宝宝照片
	private ImageView childImageView;
	private Bitmap childBitmap;
	/**
	 * Set only by randomChildBitmap during onCreate, then read by the detail click, so it holds
	 * the name of the picture currently on screen.
	 */
	private String childImageName;
	
	//点击详细看宝宝
	private Button detailButton;
	
	//再试一次按钮
	private ImageButton againButton;
		
	//分享朋友
	private ImageButton shareButton;
	
	//全部布局
	private RelativeLayout babyLayout;

	//判断是否男孩
	private boolean isChildBoy;
	
	//分享图片
	private Bitmap shareImage = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_result);
		
		Intent intent = getIntent();
		if (intent != null) {
			String dadBitmapStr = intent.getStringExtra("DadBitmap");
			String momBitmapStr = intent.getStringExtra("MomBitmap");

			// Both files are read inside one try, so if the dad file cannot be opened the mom file
			// is never read; after a failure the affected bitmaps stay null and their image views
			// show nothing.
			try {
				FileInputStream fisDad = this.openFileInput(dadBitmapStr);
				dadBitmap = BitmapFactory.decodeStream(fisDad);
				fisDad.close();
				FileInputStream fisMom = this.openFileInput(momBitmapStr);
				momBitmap = BitmapFactory.decodeStream(fisMom);
				fisMom.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// When the extra is missing this defaults to true, so the boy picture set is used.
			isChildBoy = intent.getBooleanExtra("IsChildBoy", true);
		}
		
		babyLayout = (RelativeLayout)findViewById(R.id.rl_top);
		detailButton = (Button)findViewById(R.id.button_detail);
		againButton = (ImageButton)findViewById(R.id.button_again);
		shareButton = (ImageButton)findViewById(R.id.button_share);
		
		dadImageView = (ImageView)findViewById(R.id.imageview_dad);
		momImageView = (ImageView)findViewById(R.id.imageview_mom);
		childImageView = (ImageView)findViewById(R.id.imageview_child);
		
		dadImageView.setImageBitmap(dadBitmap);
		momImageView.setImageBitmap(momBitmap);
		
		// Html.fromHtml turns the <u> tag into underlined text, making the button look like a
		// link.
		detailButton.setText(Html.fromHtml("<u>点此查看宝宝详细评测</u>"));
		
		setupViewListener();
		
		// 随机选择一张宝宝的照片
		Bitmap bitmap = randomChildBitmap();
	    childImageView.setImageBitmap(bitmap);
	    
	    // 显示全插屏广告
		if (needShowAd()) {
			// 预加载插屏广告
			SpotManager.getInstance(this).loadSpotAds();
			showSpodAd();
		}

	}

	// 设置各个监听事件
	private void setupViewListener() {
		// 点击照片看宝宝的详细信息
		detailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The analytics event is logged before navigation, so every tap is counted even if
				// the activity fails to start.
				mobEvent(MobEventDefine.MobEvent_BabyDetail);
				Intent intent = new Intent(MainActivity.this, FaceActivity.class);
				// Passes the picked drawable's name, which FaceActivity loads as a child picture.
				intent.putExtra("FaceImageName", childImageName);
				startActivity(intent);
			}
		});
		
		// 监听再试一次按钮的点击事件
		againButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mobEvent(MobEventDefine.MobEvent_TryAgain);
				// 显示全插屏广告
				if (needShowAd()) {
					// With the ad, the screen closes when the ad is closed or clicked or fails to
					// show; a successful show is only logged and waits for the close.
					SpotManager.getInstance(MainActivity.this).showSpotAds(MainActivity.this,
							new SpotDialogListener() {
								@Override
								public void onShowSuccess() {
									// Every ad outcome is logged under the same event, with the
									// outcome kept in the "Result" entry of the map.
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("Result", "ShowSuccess");
									mobEvent(MobEventDefine.MobEvent_AdSpot, map);
								}

								@Override
								public void onShowFailed() {
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("Result", "ShowFailed");
									mobEvent(MobEventDefine.MobEvent_AdSpot, map);
									handleAgainButtonAction();
								}

								@Override
								public void onSpotClosed() {
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("Result", "SpotClosed");
									mobEvent(MobEventDefine.MobEvent_AdSpot, map);
									handleAgainButtonAction();
								}

								@Override
								public void onSpotClick(boolean isWebPath) {
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("Result", "SpotClick");
									mobEvent(MobEventDefine.MobEvent_AdSpot, map);
									handleAgainButtonAction();
								}
							});
				} else {
					handleAgainButtonAction();
				}
			}
		});
		
		// 监听分享按钮的点击事件
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mobEvent(MobEventDefine.MobEvent_Share);
				shareToFriend();
			}
		});
	}

	/**
	 * 响应了用户的"再试一次"行为
	 */
	private void handleAgainButtonAction() {
		// 关闭当前的页面
		finish();
	}

	/**
	 * 随机选择一张宝宝的照片
	 */
	private Bitmap randomChildBitmap() {
		String fileName = "";
		int randomValue = 0;
		// Boys draw from 20 pictures prefixed child_1_ and girls from 28 prefixed child_2_; the
		// numbering starts at 1.
		int total = 20;
		String prefix = "child_1_";

		if (!isChildBoy) {
			total = 28;
			prefix = "child_2_";
		}

		// 随机选择一张
		double random = Math.random();
		// Math.random() is in [0, 1), so the value runs from 1 to total; for example, 0.5 with
		// total 20 gives (int)10.0 + 1 = 11, which is "child_1_11".
		randomValue = (int) (random * total) + 1;
		fileName = prefix + randomValue;
		childImageName = fileName;
		
		ApplicationInfo appInfo = getApplicationInfo();  
		// The drawable is found by name at runtime, so each name in the ranges above has to exist
		// as a drawable resource.
		int resID = getResources().getIdentifier(fileName, "drawable", appInfo.packageName);  
		childBitmap = BitmapFactory.decodeResource(getResources(), resID);
		return childBitmap;
	}
	
	@Override
	public void onBackPressed() {
        // 插屏正在展示时优先关闭插屏，否则正常返回
		if (!SpotManager.getInstance(this).disMiss()) {
    		super.onBackPressed();
    	}
		
	}

	// 回收插屏广告资源
	@Override
	protected void onStop() {
		SpotManager.getInstance(this).onStop();
		super.onStop();
	}

	// 打开友盟分享面板
	public void shareToFriend() {
		// Only these four platforms appear on the share board, in this order.
		SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{
				SHARE_MEDIA.WEIXIN,
				SHARE_MEDIA.WEIXIN_CIRCLE,
				SHARE_MEDIA.SINA,
				SHARE_MEDIA.QQ
		};
		// The board only picks a platform; the real share is built in shareBoardlistener, and
		// umShareListener reports the outcome.
		new ShareAction(this).setDisplayList(displaylist)
		.setListenerList(umShareListener, umShareListener)
		.setShareboardclickCallback(shareBoardlistener).open();
	}

	private ShareBoardlistener shareBoardlistener=new ShareBoardlistener() {

		@Override
		public void onclick(SnsPlatform platform, SHARE_MEDIA share_media) {
			// Each platform logs its own share event before sharing; any other platform logs
			// nothing here.
			if(share_media == SHARE_MEDIA.SINA){
				mobEvent(MobEventDefine.MobEvent_ShareWeibo);
			}else if(share_media == SHARE_MEDIA.QQ){
				mobEvent(MobEventDefine.MobEvent_ShareQQ);
			}else if(share_media == SHARE_MEDIA.WEIXIN){
				mobEvent(MobEventDefine.MobEvent_ShareWeChat);
			}else if(share_media == SHARE_MEDIA.WEIXIN_CIRCLE){
				mobEvent(MobEventDefine.MobEvent_ShareMoment);
			}

			// A remote icon image is the fallback for when the layout snapshot below returns null.
			UMImage umImage = new UMImage(MainActivity.this, "http://pp.myapp.com/ma_icon/0/icon_12061547_1453909213/96");
			// Captures the whole result layout (both parents and the child) as it looks at tap
			// time.
			shareImage = getViewBitmap(babyLayout);
			if (shareImage != null) {
				umImage = new UMImage(MainActivity.this, shareImage);
			}

			// This second ShareAction goes straight to the chosen platform with fixed title, text,
			// target link and image.
			new ShareAction(MainActivity.this)
					.setPlatform(share_media)
					.withTitle("宝宝长啥样")
					.withText("我正在测我未来的宝宝长什么样，你也快来试试吧，太有意思啦~")
					.withTargetUrl("http://a.app.qq.com/o/simple.jsp?pkgname=com.elsatia.babyface")
					.withMedia(umImage)
					.setCallback(umShareListener).share();
		}
	};

	private UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			// The platform's display word is used as the name of a string resource, and its text
			// is put in front of the toast message.
			String typeStr = platform.toSnsPlatform().mShowWord;
			String rs = (String)getResources().getText(getResources().getIdentifier(typeStr, "string", "com.elsatia.babyface"));
			Toast.makeText(MainActivity.this, rs + " 分享成功啦", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			String typeStr = platform.toSnsPlatform().mShowWord;
			String rs = (String)getResources().getText(getResources().getIdentifier(typeStr, "string", "com.elsatia.babyface"));
			Toast.makeText(MainActivity.this, rs + " 分享失败啦", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			String typeStr = platform.toSnsPlatform().mShowWord;
			String rs = (String)getResources().getText(getResources().getIdentifier(typeStr, "string", "com.elsatia.babyface"));
			Toast.makeText(MainActivity.this, rs + " 分享取消了", Toast.LENGTH_SHORT).show();
		}
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards the result so the share SDK can finish its callbacks after returning from a
		// platform's client app.
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
	}

	// Embedded SnapShot
	public static Bitmap getViewBitmap(View view) {
		// Focus and pressed highlights are cleared so they do not show in the snapshot.
		view.clearFocus();
		view.setPressed(false);

		// The view's own caching flag is saved here and put back after the capture.
		boolean willNotCache = view.willNotCacheDrawing();
		view.setWillNotCacheDrawing(false);

		// Use an opaque light gray drawing cache background
		// for the duration of this operation
		int color = view.getDrawingCacheBackgroundColor();
		view.setDrawingCacheBackgroundColor(0xFFEBEBEB);
		view.buildDrawingCache();
		Bitmap cacheBitmap = view.getDrawingCache();
		// A null cache ends the capture here, and the share image falls back to the remote icon.
		if (cacheBitmap == null) {
			return null;
		}

		Bitmap bitmap = null;
		// The output is always 380×500 pixels (19·20 by 25·20), whatever the view's size, scaled
		// without filtering.
		int width = 19 * 20;
		int height = 25 * 20;
		bitmap = Bitmap.createScaledBitmap(cacheBitmap, width, height, false);

		// Frees the cache and restores the saved flag and background, so the view renders as
		// before.
		view.destroyDrawingCache();
		view.setWillNotCacheDrawing(willNotCache);
		view.setDrawingCacheBackgroundColor(color);

		return bitmap;
	}

}
