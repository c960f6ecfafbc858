/*
 * Hosts the two-tab home screen, with FaceFragment and RankFragment placed in one container by
 * CommonTabLayout. onCreate runs the auth and version checks, builds the tabs, loads an
 * interstitial ad when needShowAd() allows, and then shows the policy dialog; refusing it closes
 * every activity. The interstitial callbacks set isNeedShowExitAd, which onBackPressed reads.
 * While an ad is ready, back shows it instead of leaving; otherwise a second back press within two
 * seconds exits.
 */
package com.elsatia.babyface.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.db.policylib.Policy;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.elsatia.babyface.R;
import com.elsatia.babyface.model.MainTabEntity;
import com.elsatia.babyface.util.ActivityStackManager;
import com.elsatia.babyface.util.AuthService;
import com.elsatia.babyface.util.CommonUtil;
import com.elsatia.babyface.util.ToastUtil;
import com.elsatia.babyface.util.VersionUtil;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;

public class TabActivity extends BaseActivity implements UnifiedInterstitialADListener, Policy.RuleListener {

    private ArrayList<Fragment> mFragments = new ArrayList<>();
    /**
     * Tab titles, indexed in step with the two icon arrays and mFragments. The loop in onCreate
     * walks mTitles.length, so the icon arrays need at least that many entries.
     */
    private String[] mTitles = {"测模样", "父母榜"};
    private int[] mIconUnselectIds = {
            R.drawable.tab_face_unselect,
            R.drawable.tab_rank_unselect};
    private int[] mIconSelectIds = {
            R.drawable.tab_face_select,
            R.drawable.tab_rank_select};

    private ArrayList<CustomTabEntity> mTabEntities = new ArrayList<>();
    private CommonTabLayout homeTabLayout;
    private FragmentTransaction transaction;
    /**
     * Time of the last back press that showed the exit hint. Starting at 0 means the first press
     * always shows the hint.
     */
    private long exitTime = 0;
    private UnifiedInterstitialAD iad;
    /**
     * True from onADReceive until the ad is clicked or closed, or a load fails; onBackPressed
     * shows the ad while it is set.
     */
    private boolean isNeedShowExitAd;

    //广告盒子
    private RelativeLayout adContainer = null;
    //广告布局
    private RelativeLayout adView = null;
    //关闭广告
    private ImageView closeADButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab);

        //认证
        AuthService.auth();

        //版本升级
        VersionUtil.checkVersionUpgrade(this);

        // One transaction is begun here and kept in the field; onTabSelect records its show and
        // hide steps on it.
        transaction = getSupportFragmentManager().beginTransaction();
        mFragments.add(new FaceFragment());
        mFragments.add(new RankFragment());

        for (int i = 0; i < mTitles.length; i++) {
            mTabEntities.add(new MainTabEntity(mTitles[i], mIconSelectIds[i], mIconUnselectIds[i]));
        }

        homeTabLayout = findViewById(R.id.home_bottom_tab);
        homeTabLayout.setIconGravity(Gravity.CENTER);
        // setTabData gets the container id and the fragment list in the same order as
        // mTabEntities, so tab i goes with mFragments.get(i).
        homeTabLayout.setTabData(mTabEntities, this, R.id.home_container, mFragments);

        homeTabLayout.showMsg(2, 1);
        homeTabLayout.setMsgMargin(2, -8, 8);

        homeTabLayout.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                for (int i = 0; i < mFragments.size(); i++) {
                    Fragment fragment = mFragments.get(i);
                    if (i == position) {
                        transaction.show(fragment);
                    } else {
                        transaction.hide(fragment);
                    }
                }

                // Each tab position is mapped to an analytics event; positions 1 and 2 send the
                // same event name.
                if (position == 0) {
                    CommonUtil.mobEvent("Action_BabyTab");
                } else if (position == 1) {
                    CommonUtil.mobEvent("Action_RankTab");
                } else if (position == 2) {
                    CommonUtil.mobEvent("Action_RankTab");
                }
            }

            @Override
            public void onTabReselect(int position) {
                Log.d("rLog", "reselect tab" + position);
            }
        });

        adContainer = findViewById(R.id.rl_tab_adcontainer);
        adView = findViewById(R.id.rl_tab_adview);
        closeADButton = findViewById(R.id.btn_tab_closead);
        // The close button only logs an analytics event here.
        closeADButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mobEvent("Ad_Interstitial_Close");
            }
        });

        // iad is created only on this branch, so it stays null when no ad is wanted, which is why
        // onDestroy checks it.
        if (needShowAd()) {
            iad = new UnifiedInterstitialAD(this, "YOUR_INTERSTITIAL_AD_POS_ID", this);
            VideoOption.Builder builder = new VideoOption.Builder();
            VideoOption option = builder.setAutoPlayMuted(true)
                    .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS)
                    .build();
            iad.setVideoOption(option);
            iad.setMaxVideoDuration(60);
            iad.setVideoPlayPolicy(VideoOption.VideoPlayPolicy.AUTO);

            iad.loadAD();
        }

        initRule();
    }

    private void initRule() {
        // The dialog comes from Policy with this activity as its RuleListener, so the answer
        // arrives in rule and the two link taps arrive in oneClick and twoClick.
        Policy.getInstance().showRuleDialog(this,
                "用户协议和隐私政策",
                "尊敬的用户：\n我们十分重视您的隐私权益，在使用应用过程中，需要通过点击同意的形式签署以下协议，请您务必在使用前仔细阅读《用户协议》与《隐私政策》，我们将严格遵守各项条款，以便为您提供更好的服务。点击'同意'即表示您自觉遵守以上协议，我们将严格保护您的个人信息，确保信息的安全。",
                R.color.link, this);
    }

    @Override
    public void rule(boolean agree) {
        // Refusing shows a toast and finishes every activity on the stack; agreeing needs nothing
        // here.
        if (!agree) {
            ToastUtil.show("同意之后才可继续使用");
            ActivityStackManager.getInstance().finishAllActivity();
        }
    }

    /**
     * Opens the user agreement page through CommonUtil.showNewsWeb.
     */
    @Override
    public void oneClick() {
        // 用户协议
        CommonUtil.showNewsWeb(this, "https://guide.example/BabyFace/user_protocol", "用户协议");
    }

    /**
     * Opens the privacy policy page through CommonUtil.showNewsWeb.
     */
    @Override
    public void twoClick() {
        // 隐私政策
        CommonUtil.showNewsWeb(this, "https://guide.example/BabyFace/privacy_policy", "隐私政策");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (iad != null) {
            iad.destroy();
        }
    }

    @Override
    public void onADReceive() {
        CommonUtil.mobEvent("Ad_Interstitial_Show");
        // The flag is set only here, by the interstitial's own callback, so onBackPressed calls
        // show only after iad exists and has received an ad.
        isNeedShowExitAd = true;
    }

    @Override
    public void onVideoCached() {

    }

    @Override
    public void onNoAD(AdError adError) {
        mobEvent("Ad_BabyDetail_Faild");
        isNeedShowExitAd = false;
    }

    @Override
    public void onADOpened() {

    }

    @Override
    public void onADExposure() {
        mobEvent("Ad_Interstitial_Show");
    }

    @Override
    public void onADClicked() {
        CommonUtil.mobEvent("Ad_Interstitial_Click");
        // Clicking clears the flag, so later back presses return to the exit path.
        isNeedShowExitAd = false;
    }

    @Override
    public void onADLeftApplication() {

    }

    @Override
    public void onADClosed() {
        CommonUtil.mobEvent("Ad_Interstitial_Close");
        isNeedShowExitAd = false;
    }

    @Override
    public void onBackPressed() {
        // While an ad is ready, every back press shows it and returns, until onADClicked,
        // onADClosed or onNoAD clears the flag.
        if (isNeedShowExitAd) {
            iad.show();
            return;
        }

        long currentTime = System.currentTimeMillis();
        // For example, a press at time t shows the hint and stores t. A second press at t+1500
        // exits through finishAllActivity, while one at t+2500 shows the hint again and stores the
        // new time.
        if ((currentTime - exitTime) >= 2000) {
            ToastUtil.show("再按一次退出");
            exitTime = currentTime;
        } else {
            ActivityStackManager.getInstance().finishAllActivity();
        }
    }
}
