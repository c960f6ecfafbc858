/*
 * Shows the help screen: the app version, a button to share the app, the privacy and
 * user-agreement pages, and a button that deletes the user's data on the server. When needShowAd()
 * allows it, an interstitial ad is loaded at start. The ad listener callbacks toggle
 * needCheckClickAd, and that flag decides whether pressing delete shows the ad or the confirm
 * dialog. After the ad closes, or the user leaves the app through it, a new ad is loaded so the
 * next press has one. Long-pressing the icon swaps the version text for the device ID, and tapping
 * that text copies whatever it currently shows.
 */
package com.elsatia.babyface.ui;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.elsatia.babyface.R;
import com.elsatia.babyface.util.CommonUtil;
import com.elsatia.babyface.util.FaceShareCallback;
import com.elsatia.babyface.util.FaceShareContentCustomize;
import com.elsatia.babyface.util.KVApiUtil;
import com.elsatia.babyface.util.ToastUtil;
import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.Map;

/**
 * Registers itself as the interstitial's listener, so the ad callbacks at the end of the class run
 * against this activity's two gate flags.
 */
public class HelpActivity extends BaseActivity implements UnifiedInterstitialADListener {

    private TextView versionTextView = null;
    private Button recommendButton = null;
    private Button deleteButton = null;
    private Button privacyButton = null;
    private Button protocolButton = null;
    private ImageView iconImageView = null;

    /**
     * Created once in onCreate and reloaded after each close or leave, so the delete button can
     * show it again.
     */
    private UnifiedInterstitialAD iad;
    /**
     * Set when an ad is received or exposed and cleared when it is clicked or when no ad loads;
     * while it is set, the delete button shows the ad instead of the confirm dialog.
     */
    private boolean needCheckClickAd = false;
    /**
     * Set once an ad was clicked; later ads no longer gate the delete button.
     */
    private boolean isADClicked = false;


    private RelativeLayout adContainer = null;
    private RelativeLayout adView = null;
    private ImageView closeADButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        versionTextView = (TextView) findViewById(R.id.textView_version);
        recommendButton = (Button) findViewById(R.id.button_recommend);
        deleteButton = (Button) findViewById(R.id.button_delete);
        privacyButton = (Button) findViewById(R.id.button_privacy);
        protocolButton = (Button) findViewById(R.id.button_protocol);
        iconImageView = (ImageView) findViewById(R.id.imageView_icon_more);


        adContainer = (RelativeLayout) findViewById(R.id.rl_more_adcontainer);
        adView = (RelativeLayout) findViewById(R.id.rl_more_adview);
        closeADButton = (ImageView) findViewById(R.id.btn_more_closead);

        // Passing this activity as listener is what routes onADReceive, onNoAD, onADClicked and
        // the rest back to the delete gate.
        iad = new UnifiedInterstitialAD(this, "YOUR_AD_POS_ID", this);
        // When needShowAd() is false the delete button is hidden and no ad is loaded, so the gate
        // never comes into play; when true, the video options are applied before loadAD so the
        // first ad already uses them.
        if (needShowAd()) {
            deleteButton.setVisibility(View.VISIBLE);
            setVideoOption();
            iad.loadAD();
        } else {
            deleteButton.setVisibility(View.GONE);
        }


        // The version name is read from this package's own info; if the lookup fails the exception
        // is only printed and the text keeps its layout value.
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            String localVersion =  packageInfo.versionName;
            versionTextView.setText("版本号: " + localVersion);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        recommendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OnekeyShare oks = new OnekeyShare();
                //关闭sso授权
                oks.disableSSOWhenAuthorize();

                // title标题，微信、QQ和QQ空间等平台使用
                oks.setTitle("我们的宝宝长啥样");
                oks.setTitleUrl("http://t.cn/RbdP3Vl");
                // text是分享文本，所有平台都需要这个字段
                oks.setText("我正在使用这款App来合成未来宝宝的样子，还挺准的。你也来试试吧~");
                oks.setUrl("http://t.cn/RbdP3Vl");
                oks.setImageUrl("http://pp.myapp.com/ma_icon/0/icon_12264420_1456155261/96");
                // The bundled QR image is decoded on each tap and attached as image data alongside
                // the image URL.
                Bitmap bitmap = BitmapFactory.decodeResource(HelpActivity.this.getResources(), R.drawable.babyface_qrcode);

                oks.setImageData(bitmap);

                oks.setSiteUrl("http://t.cn/RbdP3Vl");
                oks.setSite("我们的宝宝长啥样");

                // 启动分享GUI
                oks.setShareContentCustomizeCallback(new FaceShareContentCustomize());
                oks.setCallback(new FaceShareCallback());
                oks.show(HelpActivity.this);
                // Logged right after show() returns, whether or not the user goes on to share.
                mobEvent("Action_RecommendApp");
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // While the gate is set, the press shows the interstitial and asks the user to tap
                // it, and the dialog appears only once onADClicked or onNoAD has cleared the flag.
                // Example: ad received, press shows it, user closes it; onADClosed reloads,
                // onADReceive sets the gate again, and the next press shows an ad again.
                if (needCheckClickAd && iad != null) {
                    iad.show();

                    ToastUtil.showLong("请先点击广告支持一下再进行清除数据");
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HelpActivity.this);
                    builder.setTitle("即将清空本地及线上数据");
                    builder.setMessage("请确认是否执行操作");
                    builder.setPositiveButton("清空", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 清除服务器数据
                            KVApiUtil.deleteBeautyFace(new APICallback() {
                                @Override
                                public void onSuccess(API api, int action, Map<String, Object> map) {
                                    Toast.makeText(HelpActivity.this, "清除成功", Toast.LENGTH_SHORT).show();
                                }

                                @Override
                                public void onError(API api, int action, Throwable throwable) {
                                    Toast.makeText(HelpActivity.this, "清除失败了，请重试", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                    // A null listener makes the negative button just dismiss the dialog.
                    builder.setNegativeButton("再想想", null);
                    builder.show();


                }
            }
        });

        privacyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.showNewsWeb(HelpActivity.this, "https://docs.example/Guide/raw/master/BabyFace/privacy_policy",
                        "隐私政策");
            }
        });

        protocolButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.showNewsWeb(HelpActivity.this, "https://docs.example/Guide/raw/master/BabyFace/user_protocol",
                        "用户协议");
            }
        });

        iconImageView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Putting the device ID into the version text means the next tap on that text
                // copies the ID instead of the version.
                versionTextView.setText(CommonUtil.androidID());

                ToastUtil.show("点击下方应用码即可进行复制");
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        versionTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager cm = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                // Copies whatever the text currently shows: the version line, or the device ID
                // after a long press on the icon.
                cm.setText(versionTextView.getText());
                ToastUtil.show("已复制到系统剪贴板");
            }
        });
    }

    /**
     * Autoplay is muted and always on, and videos are capped at 30 seconds; onCreate calls this
     * before the first loadAD.
     */
    private void setVideoOption() {
        VideoOption.Builder builder = new VideoOption.Builder();
        VideoOption option = builder.setAutoPlayMuted(true).setAutoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS).build();
        iad.setVideoOption(option);
        iad.setMaxVideoDuration(30);
        iad.setVideoPlayPolicy(VideoOption.VideoPlayPolicy.AUTO);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Requests another ad after the back press has been handled by the base class.
        iad.loadAD();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the interstitial together with the activity.
        if (iad != null) {
            iad.destroy();
        }
    }

    @Override
    public void onNoAD(AdError adError) {
        // With no ad loaded the gate is cleared, so the delete button goes straight to the dialog.
        mobEvent("Ad_BabyDetail_Faild");
        needCheckClickAd = false;
    }

    /**
     * A new ad re-arms the gate only if no ad has been clicked yet. Example: the first ad received
     * sets the gate true; after onADClicked and the reload in onADLeftApplication, the next
     * onADReceive sees isADClicked true and leaves the gate false.
     */
    @Override
    public void onADReceive() {
        // 广告获取时，允许点击
        needCheckClickAd = !isADClicked;
    }

    @Override
    public void onVideoCached() {

    }

    @Override
    public void onADOpened() {

    }

    /**
     * Unlike onADReceive, this sets the gate without checking isADClicked, so an ad shown after a
     * click arms it again until the next click or a no-ad result.
     */
    @Override
    public void onADExposure() {
        // 广告获取时，允许点击
        needCheckClickAd = true;
    }

    @Override
    public void onADClicked() {
        // 已点击广告，无需检查点击
        mobEvent("Ad_BabyDetail_Click");
        needCheckClickAd = false;
        isADClicked = true;
    }

    @Override
    public void onADLeftApplication() {
        // Loads a fresh ad; after the click it no longer gates the delete button.
        iad.loadAD();
    }

    /**
     * Reloading here means that on the next delete press, with the gate re-armed by onADReceive, a
     * fresh ad is ready to show.
     */
    @Override
    public void onADClosed() {
        mobEvent("Ad_BabyDetail_Close");
        iad.loadAD();
    }
}
