/*
 * Shows a result screen that pairs two parent face images with a randomly chosen baby picture, and
 * uses a blurred copy of that picture as the background. The parent images are decoded from
 * app-private files named in the launching intent. After a two-second delay, a Handler loop flips
 * one of the two parent cards every five seconds. Tapping a card or the baby's detail link opens
 * FaceActivity with that face's file names. When needShowAd() allows it, a reward video is
 * preloaded; once it reports loaded or cached, the retry button and back key play it instead of
 * leaving, and closing the video finishes the screen.
 */
package com.elsatia.babyface.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.elsatia.babyface.R;
import com.elsatia.babyface.util.FaceShareCallback;
import com.elsatia.babyface.util.FaceShareContentCustomize;
import com.elsatia.babyface.view.Rotate3D;
import com.elsatia.babyface.view.StackBlur;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.rewardvideo.RewardVideoAD;
import com.qq.e.ads.rewardvideo.RewardVideoADListener;
import com.qq.e.comm.util.AdError;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

public class MainActivity extends BaseActivity implements RewardVideoADListener
{
    /**
     * Passed unchanged to FaceActivity for the parent cards only; it is true when the extra is
     * absent.
     */
    private boolean faceShare;
    /**
     * Selects which drawable set randomChildBitmap picks from: "child_1_" when true, "child_2_"
     * when false.
     */
    private boolean isChildBoy;
    private RelativeLayout babyLayout;
    private RelativeLayout dadLayout;
    private RelativeLayout momLayout;
    private RelativeLayout dadFlipLayout;
    private RelativeLayout momFlipLayout;
    private TextView dadExplainTextView;
    private TextView momExplainTextView;
    private ImageView bgImageView;
    private ImageView dadImageView;
    private ImageView momImageView;
    private ImageView childImageView;
    private TextView childDetailButton;
    private TextView dadDetailTextView;
    private TextView momDetailTextView;
    private ImageButton shareButton;
    private ImageButton againButton;
    private Bitmap shareImage = null;
    /**
     * File names from the launching intent; they are read when a card is clicked, not when the
     * click listener is set up.
     */
    private String dadFaceImageName = null;
    private String dadFaceArtImageName = null;
    private String momFaceImageName = null;
    private String momFaceArtImageName = null;
    /**
     * Set by randomChildBitmap and sent to FaceActivity by the baby detail link.
     */
    private String childImageName = null;
    private Bitmap dadBitmap;
    private Bitmap momBitmap;
    private Bitmap childBitmap;
    /**
     * Built in onCreate; rotateParentView calls transform() on one of them per timer tick.
     */
    Rotate3D dad3D = null;
    Rotate3D mom3D = null;
    private RelativeLayout adContainer = null;
    private RelativeLayout adView = null;
    private ImageView closeADButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //获取传递对象
        Intent intent = getIntent();
        if (intent != null)
        {
            // A missing extra defaults to true, so sharing stays on unless the caller turns it
            // off.
            faceShare = intent.getBooleanExtra("FaceShare", true);
            dadFaceImageName = intent.getStringExtra("DadFaceImageName");
            momFaceImageName = intent.getStringExtra("MomFaceImageName");
            dadFaceArtImageName = intent.getStringExtra("DadFaceArtImageName");
            momFaceArtImageName = intent.getStringExtra("MomFaceArtImageName");
            // Both decodes share one try block, so failing to open the dad file also skips the mom
            // read, and both bitmaps stay null; the image views then show no picture.
            try
            {
                // openFileInput looks the name up in this app's private files directory, so the
                // caller must have saved the image there first.
                FileInputStream input = openFileInput(dadFaceImageName);
                dadBitmap = BitmapFactory.decodeStream(input);
                input.close();
                FileInputStream input2 = openFileInput(momFaceImageName);
                momBitmap = BitmapFactory.decodeStream(input2);
                input2.close();
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            //获取是否生成男孩的选项
            isChildBoy = intent.getBooleanExtra("IsChildBoy", true);
        }

        // 查找控件
        babyLayout = (RelativeLayout) findViewById(R.id.rl_main_child);
        dadLayout = (RelativeLayout) findViewById(R.id.rl_main_dad);
        momLayout = (RelativeLayout) findViewById(R.id.rl_main_mom);
        dadFlipLayout = (RelativeLayout) findViewById(R.id.rl_main_dad_flip);
        momFlipLayout = (RelativeLayout) findViewById(R.id.rl_main_mom_flip);

        bgImageView = (ImageView) findViewById(R.id.imageview_main_bg);
        dadDetailTextView = (TextView) findViewById(R.id.textview_main_dad_detail);
        dadExplainTextView = (TextView) findViewById(R.id.textview_main_dad_explain);

        dadImageView = (ImageView) findViewById(R.id.imageview_main_dad);
        momDetailTextView = (TextView) findViewById(R.id.textview_main_mom_detail);
        momExplainTextView = (TextView) findViewById(R.id.textview_main_mom_explain);

        momImageView = (ImageView) findViewById(R.id.imageview_main_mom);
        childImageView = (ImageView) findViewById(R.id.imageview_main_child);
        childDetailButton = (TextView) findViewById(R.id.textview_main_child_detail);

        againButton = (ImageButton) findViewById(R.id.button_main_again);
        shareButton = (ImageButton) findViewById(R.id.button_main_share);

        //广告控件
        adContainer = (RelativeLayout) findViewById(R.id.rl_main_adcontainer);
        adView = (RelativeLayout) findViewById(R.id.rl_main_adview);
        closeADButton = (ImageView) findViewById(R.id.btn_main_closead);
        // Tapping the ad close icon only records an analytics event.
        closeADButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mobEvent("Ad_BabyDetail_Close");
            }
        });

        // 头像显示
        dadImageView.setImageBitmap(dadBitmap);
        momImageView.setImageBitmap(momBitmap);
        // 展示文字
        childDetailButton.setText(Html.fromHtml("<u>点击查看宝宝详细评测</u>"));
        dadDetailTextView.setText(Html.fromHtml("<u>点击查看爸爸详细评测</u>"));
        momDetailTextView.setText(Html.fromHtml("<u>点击查看妈妈详细评测</u>"));
        dadExplainTextView.setText(Html.fromHtml("<u>计算人脸的黄金分割比</u>"));
        momExplainTextView.setText(Html.fromHtml("<u>对您的颜值进行科学打分</u>"));

        //动画初始化
        dad3D = new Rotate3D.Builder(this)
                .bindParentView(dadLayout)
                .bindPositiveView(dadFlipLayout)
                .bindNegativeView(dadExplainTextView)
                .create();
        mom3D = new Rotate3D.Builder(this)
                .bindParentView(momLayout)
                .bindPositiveView(momFlipLayout)
                .bindNegativeView(momExplainTextView)
                .create();

        setupViewListener();

        // Besides returning the bitmap, randomChildBitmap stores childImageName, which the baby
        // detail click sends on later.
        Bitmap bitmap = randomChildBitmap();
        childImageView.setImageBitmap(bitmap);
        // The same bitmap is blurred for the background, so the background always matches the
        // chosen baby picture.
        bgImageView.setImageBitmap(StackBlur.blur(bitmap, 20, false));

        mHandler = new Handler();
        // The runnable re-posts itself, so flips happen at 2 s, 7 s, 12 s and so on, until
        // onDestroy clears the Handler's queue.
        Runnable run = new Runnable()
        {
            @Override
            public void run()
            {
                rotateParentView();
                mHandler.postDelayed(this, 5000);
            }
        };
        mHandler.postDelayed(run, 2000);

        // rewardVideoAD is only created here, so without ads it stays null and videoAdReady stays
        // false; that flag guards every showAD call.
        if (needShowAd())
        {
            rewardVideoAD = new RewardVideoAD(this, "YOUR_REWARD_VIDEO_POS_ID", this);
            //预加载激励视频
            rewardVideoAD.loadAD();
        }
    }

    private RewardVideoAD rewardVideoAD = null;
    /**
     * Runs the card flips; its posts are removed when the screen is destroyed.
     */
    private Handler mHandler;
    /**
     * Set to true by onADLoad or onVideoCached; while it is false, retry and back simply leave the
     * screen.
     */
    private boolean videoAdReady = false;

    private void setupViewListener()
    {
        // The baby link sends only the image name and isChild=true; it sends no FaceShare or art
        // image extras.
        childDetailButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mobEvent("Action_BabyDetail");

                Intent intent = new Intent(MainActivity.this, FaceActivity.class);
                intent.putExtra("FaceImageName", childImageName);
                intent.putExtra("isChild", true);
                MainActivity.this.startActivity(intent);
            }
        });

        // The whole dad card container is the tap target, not just the image.
        dadLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mobEvent("Action_DadDetail");

                Intent intent = new Intent(MainActivity.this, FaceActivity.class);
                intent.putExtra("FaceImageName", dadFaceImageName);
                intent.putExtra("FaceArtImageName", dadFaceArtImageName);
                intent.putExtra("FaceShare", faceShare);
                intent.putExtra("isChild", false);
                MainActivity.this.startActivity(intent);
            }
        });

        momLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mobEvent("Action_MomDetail");

                Intent intent = new Intent(MainActivity.this, FaceActivity.class);
                intent.putExtra("FaceImageName", momFaceImageName);
                intent.putExtra("FaceArtImageName", momFaceArtImageName);
                intent.putExtra("FaceShare", faceShare);
                intent.putExtra("isChild", false);
                MainActivity.this.startActivity(intent);
            }
        });

        againButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mobEvent("Action_TryAgain");

                handleAgainButtonAction();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mobEvent("Action_Share");

                shareToFriend();
            }
        });
    }

    /**
     * With a ready video, the ad plays and the screen closes later in onADClose; otherwise the
     * screen finishes at once.
     */
    private void handleAgainButtonAction()
    {
        if (videoAdReady)
        {
            rewardVideoAD.showAD();
        }
        else
        {
            finish();
        }
    }

    /**
     * Picks one of 20 boy images or 28 girl images and loads it from drawables by name. For
     * example, Math.random() = 0.99 with 20 images gives (int) 19.8 = 19, so face is 20 and the
     * name is "child_1_20".
     */
    private Bitmap randomChildBitmap()
    {
        //孩子的头像显示
        int maxImageNum = 20;
        String childImageNamePre = "child_1_";
        if (!isChildBoy)
        {
            maxImageNum = 28;
            childImageNamePre = "child_2_";
        }

        //随机数方式获取宝宝头像
        int random = (int) (Math.random() * maxImageNum);
        int face = 1 + random;
        childImageName = childImageNamePre + face;
        ApplicationInfo appInfo = getApplicationInfo();
        // The resource is looked up by its name string at run time, so the drawable names must
        // follow the prefix-plus-number pattern.
        int resId = getResources().getIdentifier(childImageName, "drawable", appInfo.packageName);
        childBitmap = BitmapFactory.decodeResource(getResources(), resId);
        return childBitmap;
    }

    @Override
    public void onBackPressed()
    {
        // The back key follows the same rule as the retry button.
        if (videoAdReady)
        {
            rewardVideoAD.showAD();
        }
        else
        {
            super.onBackPressed();
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    /**
     * setViewToShare makes the share SDK capture babyLayout as the shared image.
     * FaceShareContentCustomize and FaceShareCallback adjust the content per platform and receive
     * the result.
     */
    public void shareToFriend()
    {
        OnekeyShare oks = new OnekeyShare();
        //关闭sso授权
        oks.disableSSOWhenAuthorize();

        // title标题
        oks.setTitle("我们的宝宝长啥样");
        // titleUrl跳转链接
        oks.setTitleUrl("http://share.example/baby");
        // text是分享文本
        oks.setText("我正在测我的未来宝宝长什么样，你也快来试试吧，太有意思啦~");
        oks.setUrl("http://share.example/baby");
        // site是分享此内容的网站名称
        oks.setSite("我们的宝宝长啥样");
        // siteUrl是分享此内容的网站地址
        oks.setSiteUrl("http://share.example/baby");
        // 指定一个分享视图作为截屏的目标
        oks.setViewToShare(babyLayout);

        // 设置自定义分享内容和回调
        oks.setShareContentCustomizeCallback(new FaceShareContentCustomize());
        oks.setCallback(new FaceShareCallback());

        // 启动分享GUI
        oks.show(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * nextInt(2) returns 0 or 1 with equal odds, so each parent card is flipped about half the
     * time; default is grouped with case 0.
     */
    private void rotateParentView()
    {
        Random random = new Random();
        int index = random.nextInt(2);
        switch (index)
        {
            default:
            case 0:
                dad3D.transform();
                break;
            case 1:
                mom3D.transform();
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Passing null removes every pending post, including the self-reposting flip runnable, so
        // no transform runs after the screen is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    private ADSize getMyADSize()
    {
        return new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
    }

    //激励视频广告回调
    @Override
    public void onADShow()
    {
    }

    @Override
    public void onADExpose()
    {
        // Logged when the reward video is exposed to the user.
        mobEvent("Ad_Babyetail_Show");
    }

    @Override
    public void onReward()
    {
    }

    @Override
    public void onADClick()
    {
        mobEvent("Ad_BabyDetail_Click");
    }

    @Override
    public void onVideoComplete()
    {
    }

    /**
     * Closing the video ends the screen, which completes the exit that retry or back started.
     */
    @Override
    public void onADClose()
    {
        mobEvent("Ad_BabyDetail_Close");
        finish();
    }

    @Override
    public void onADLoad()
    {
        // Either load or cache counts as ready; the first one to arrive enables playback.
        videoAdReady = true;
    }

    @Override
    public void onVideoCached()
    {
        videoAdReady = true;
    }

    @Override
    public void onError(AdError adError)
    {
        // Errors are only logged. If no load ever succeeded, videoAdReady stays false and retry
        // and back just leave.
        mobEvent("Ad_BabyDetail_Faild");
    }
}
