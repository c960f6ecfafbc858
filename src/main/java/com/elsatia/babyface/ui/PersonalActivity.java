/*
 * Shows one scored face. It parses a FaceScoreModel from the JSON extra, fills the score, beauty,
 * age and face-shape labels, and loads the face image with Glide into both the avatar and a
 * blurred background. The face art URLs, joined with '$', become a grid; tapping a cell opens the
 * Mango full-screen viewer at the same position. A help button is shown only when this device's
 * Android id equals the id stored in the model. When needShowAd() allows it, an interstitial ad is
 * loaded and shown as soon as it arrives.
 */
package com.elsatia.babyface.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.elsatia.babyface.R;
import com.elsatia.babyface.adapter.ListViewItemCallback;
import com.elsatia.babyface.adapter.PersonalAdapter;
import com.elsatia.babyface.model.FaceScoreModel;
import com.elsatia.babyface.util.CommonUtil;
import com.elsatia.babyface.view.StackBlur;
import com.jelly.mango.ImageSelectListener;
import com.jelly.mango.Mango;
import com.jelly.mango.MultiplexImage;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.comm.util.AdError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PersonalActivity extends BaseActivity implements UnifiedInterstitialADListener
{
    private ImageView blurImageView = null;
    private ImageView avatatImageView = null;
    private Button ignoreButton = null;
    private TextView scoreTextView = null;
    private TextView beautyTextView = null;
    private TextView ageTextView = null;
    private TextView faceshapeTextView = null;
    private GridView gridImageView = null;
    /**
     * Later steps read this model without a null check, so the launching intent must carry valid
     * FaceScoreJson.
     */
    private FaceScoreModel faceScoreModel = null;
    /**
     * faceArtList feeds the grid and faceArtImageList feeds the viewer. Both are built from the
     * same entries in the same order, so a grid position maps to the same image.
     */
    private List<String> faceArtList = null;
    private ArrayList<MultiplexImage> faceArtImageList = null;
    private PersonalAdapter personalAdapter = null;
    /**
     * Created only in showPopAd, so it stays null when ads are off; onDestroy checks for that.
     */
    private UnifiedInterstitialAD iad;
    private RelativeLayout adContainer = null;
    private RelativeLayout adView = null;
    private ImageView closeADButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal);

        Intent intent = getIntent();
        if (intent != null)
        {
            String faceScoreJson = intent.getStringExtra("FaceScoreJson");
            faceScoreModel = JSON.parseObject(faceScoreJson, FaceScoreModel.class);
        }

        blurImageView = (ImageView) findViewById(R.id.imageview_personal_blurBgView);
        avatatImageView = (ImageView) findViewById(R.id.imageview_personal_avatar);
        ignoreButton = (Button) findViewById(R.id.button_personal_ignore);
        scoreTextView = (TextView) findViewById(R.id.textView_personal_score);
        beautyTextView = (TextView) findViewById(R.id.textView_personal_beauty);
        ageTextView = (TextView) findViewById(R.id.textView_personal_age);
        faceshapeTextView = (TextView) findViewById(R.id.textView_personal_faceshape);
        gridImageView = (GridView) findViewById(R.id.gridview_personal_face);
        adContainer = (RelativeLayout) findViewById(R.id.rl_personal_adcontainer);
        adView = (RelativeLayout) findViewById(R.id.rl_personal_adview);
        closeADButton = (ImageView) findViewById(R.id.btn_personal_closead);
        closeADButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mobEvent("Ad_BabyDetail_Close");
            }
        });

        //偷偷展示设置选项，默认为不显示
        if(CommonUtil.androidID().equals(faceScoreModel.getAndroidID()))
        {
            ignoreButton.setVisibility(View.VISIBLE);
        }
        else
        {
            ignoreButton.setVisibility(View.INVISIBLE);
        }
        ignoreButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //跳转到帮助界面
                Intent intent = new Intent(PersonalActivity.this, HelpActivity.class);
                PersonalActivity.this.startActivity(intent);
            }
        });

        // The '$' is escaped because split takes a regex. For example, "u1$u2" gives ["u1", "u2"],
        // and trailing empty pieces are dropped by split itself.
        if (faceScoreModel.faceArtUrls != null && faceScoreModel.faceArtUrls.length() > 0)
        {
            String [] faceArtArrary = faceScoreModel.faceArtUrls.split("\\$");
            // An input made only of separators, such as "$$", splits to an empty array, so no grid
            // is built.
            if (faceArtArrary.length > 0)
            {
                // The list is copied into an ArrayList because the fixed-size list from
                // Arrays.asList rejects removeAll when something must be removed.
                faceArtList = new ArrayList<>(Arrays.asList(faceArtArrary));
                faceArtImageList = new ArrayList<>();
                // Empty pieces between separators, as in "a$$b", are left out of the grid and the
                // viewer list alike, so a grid position is the viewer's position.
                faceArtList.removeAll(Collections.singleton(""));
                for (int i = 0; i < faceArtList.size(); ++i)
                {
                    if (faceArtList.get(i) != null && faceArtList.get(i).length() > 0)
                    {
                        faceArtImageList.add(new MultiplexImage(faceArtList.get(i), 1));
                    }
                }
                // The clicked grid position is passed straight to the viewer; this depends on both
                // lists being aligned.
                personalAdapter = new PersonalAdapter(this, faceArtList, new ListViewItemCallback()
                {
                    @Override
                    public void clickItem(int position)
                    {
                        CommonUtil.mobEvent("Action_SingleFaceDetail");

                        // The image list, start position and swipe listener are set before open()
                        // starts the viewer.
                        Mango.setImages(faceArtImageList);
                        Mango.setPosition(position);
                        Mango.setImageSelectListener(new ImageSelectListener()
                        {
                            @Override
                            public void select(int position)
                            {
                                CommonUtil.mobEvent("Action_SwipeFaceDetail");
                            }
                        });
                        // 开始浏览，跳入动画
                        Mango.open(PersonalActivity.this);
                    }
                });
                gridImageView.setAdapter(personalAdapter);
            }
        }

        // String concatenation prints "null" for any field the JSON left out.
        scoreTextView.setText("总分：" + faceScoreModel.getScore());
        beautyTextView.setText("魅力值：" + faceScoreModel.getBeauty());
        ageTextView.setText("年龄：" + faceScoreModel.getAge());
        faceshapeTextView.setText("脸型：" + faceScoreModel.getFaceshape());

        // asBitmap makes Glide deliver a Bitmap, which StackBlur needs. Both the avatar and the
        // blurred background are set once the image arrives.
        Glide.with(this) //加载头像并生成高斯模糊背景
                .asBitmap()
                .load(faceScoreModel.getFaceUrl())
                .into(new SimpleTarget<Bitmap>()
                {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition)
                    {
                        avatatImageView.setImageBitmap(resource);
                        Bitmap blurBitmap = StackBlur.blur(resource, 20, false);
                        blurImageView.setImageBitmap(blurBitmap);
                    }
                });

        if (needShowAd())
        {
            showPopAd();
        }
    }


    /**
     * Configures muted autoplay, a 30-second maximum video length and auto play on the detail
     * page, then starts an async load; the ad is shown in onADReceive.
     */
    private void showPopAd()
    {
        iad = new UnifiedInterstitialAD(this, "YOUR_INTERSTITIAL_POS_ID", this);
        VideoOption.Builder builder = new VideoOption.Builder();
        VideoOption option = builder.setAutoPlayMuted(true).setAutoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS).build();
        iad.setVideoOption(option);
        //自定义设置最大视频的时长
        iad.setMaxVideoDuration(30);
        //自定义设置进入详情页时视频的播放策略
        iad.setVideoPlayPolicy(VideoOption.VideoPlayPolicy.AUTO);
        iad.loadAD();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // iad is null when ads were not requested.
        if (iad != null)
        {
            iad.destroy();
        }
    }

    private ADSize getMyADSize()
    {
        return new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
    }

    //插屏2.0广告回调
    @Override
    public void onADReceive()
    {
        // The interstitial is shown as soon as it is received, with no extra trigger.
        iad.show();
    }

    @Override
    public void onVideoCached()
    {
    }

    @Override
    public void onNoAD(AdError adError)
    {
        // When no ad is available, only the failure is logged and nothing is shown.
        mobEvent("Ad_BabyDetail_Faild");
    }

    @Override
    public void onADOpened()
    {
    }

    @Override
    public void onADExposure()
    {
        mobEvent("Ad_Babyetail_Show");
    }

    @Override
    public void onADClicked()
    {
        mobEvent("Ad_BabyDetail_Click");
    }

    @Override
    public void onADLeftApplication()
    {
    }

    @Override
    public void onADClosed()
    {
        // Closing the interstitial only logs an event; the screen stays open.
        mobEvent("Ad_BabyDetail_Close");
    }
}
