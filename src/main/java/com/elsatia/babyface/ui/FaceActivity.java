/*
 * Shows a face photo, sends a scaled JPEG copy to a face-detection call on a background thread,
 * and turns the first detected face's age, beauty value and face shape into a displayed score.
 * onCreate loads the image from a drawable or a private file according to the intent extras,
 * restores the saved FaceScoreModel from preferences, then schedules detection one second later.
 * The detection result is drawn as landmark points onto a copy of the image, and the text views
 * are filled on the UI thread. When the score passes 100, the photo and art image are uploaded,
 * and each upload callback merges its URL into faceScore before it may be saved and sent on. An
 * interstitial ad may be loaded on start and is shown when it arrives.
 */
package com.elsatia.babyface.ui;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.elsatia.babyface.R;
import com.elsatia.babyface.model.FaceScoreModel;
import com.elsatia.babyface.util.BeautyFaceUpload;
import com.elsatia.babyface.util.BeautyFaceUploadCallback;
import com.elsatia.babyface.util.BeautyNameUtil;
import com.elsatia.babyface.util.CommonUtil;
import com.elsatia.babyface.util.FaceDetect;
import com.elsatia.babyface.util.KVApiUtil;
import com.elsatia.babyface.view.StackBlur;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.interstitial2.UnifiedInterstitialAD;
import com.qq.e.ads.interstitial2.UnifiedInterstitialADListener;
import com.qq.e.comm.util.AdError;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class FaceActivity extends BaseActivity implements UnifiedInterstitialADListener {
    /**
     * Preferences key under which faceScore is stored as JSON; read in onCreate and written back
     * from the upload callback.
     */
    private static String FaceScoreKey = "FaceScore";
    public FaceScoreModel faceScore;
    private ImageView bgImageView = null;
    private ImageView imageView = null;
    private TextView textView = null;
    private TextView scoreTextView = null;
    private TextView beautyTextView = null;
    private TextView ageTextView = null;
    private TextView faceshapeTextView = null;
    private TextView faceButton = null;


    private Bitmap  faceImage = null;
    /**
     * Base score every detection starts from; age, beauty and face shape adjust it, and a result
     * with no face sets it to 0. It is a field, so detectResult's changes persist for the upload
     * step and the UI Runnable.
     */
    private int score = 4000;
    private double  age = 0.0;
    private double  beauty = 0.0;
    private String  faceshapeType = "";
    /**
     * Shown as the face shape when no faceshape entry wins or the winning type is not one of the
     * five known names.
     */
    private String  faceshapeTypeZh = "未知";
    /**
     * True means the image is a bundled drawable named by FaceImageName; false means it is a file
     * in app-private storage. When true, results are never saved or sent.
     */
    private boolean isChild = true;
    /**
     * When false, upload results are not saved to preferences or sent to the server, though the
     * uploads still run.
     */
    private boolean faceShare = true;
    private String  faceImageName = null;
    private String  faceArtImageName = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face);


        //显示Pop广告
        if (needShowAd()){ showPopAd();}

        bgImageView = (ImageView) findViewById(R.id.imageview_face_bg);
        imageView = (ImageView) findViewById(R.id.imageView_face);
        textView = (TextView) findViewById(R.id.textView_detect);
        scoreTextView= (TextView) findViewById(R.id.textView_score);
        beautyTextView= (TextView) findViewById(R.id.textView_beauty);
        ageTextView= (TextView) findViewById(R.id.textView_age);
        faceshapeTextView= (TextView) findViewById(R.id.textView_faceshape);
        faceButton= (TextView) findViewById(R.id.textview_facedetect);
        faceButton.setText(Html.fromHtml("以上分析数据来源于<u>颜值测试</u>软件<br>了解更多数据，<u>请点击查看<u>"));


        Intent intent=getIntent();
        if(intent!=null){
            // Both flags default to true when the extras are absent.
            faceShare = intent.getBooleanExtra("FaceShare",true);
            faceImageName = intent.getStringExtra("FaceImageName");
            faceArtImageName = intent.getStringExtra("FaceArtImageName");
            isChild = intent.getBooleanExtra("isChild",true);
            // 获取资源图片所在的应用包
            if (isChild){
                ApplicationInfo appInfo = this.getApplicationInfo();
                // getIdentifier resolves the image name to a drawable resource id in this package
                // at run time.
                int resID = getResources().getIdentifier(faceImageName, "drawable", appInfo.packageName);
                faceImage = BitmapFactory.decodeResource(getResources(), resID);
            }else {
                try {
                    // openFileInput reads from this app's private files directory, the same
                    // directory the upload paths are built from later.
                    FileInputStream input = openFileInput(faceImageName);
                    faceImage = BitmapFactory.decodeStream(input);
                    input.close();
                }catch (FileNotFoundException e){
                    e.printStackTrace();
                }catch (IOException e){
                    e.printStackTrace();
                }
            }
            imageView.setImageBitmap(faceImage);
            // The background is a blurred copy at radius 20 behind the sharp image.
            bgImageView.setImageBitmap(StackBlur.blur(faceImage,20,false));
        }

        String faceScoreString = CommonUtil.getPreferencesSetting(FaceScoreKey);
        faceScore = JSON.parseObject(faceScoreString,FaceScoreModel.class);
        // When parsing the stored setting yields null, a fresh model is used, so later code can
        // always read and write faceScore.
        if (faceScore == null){
            faceScore = new FaceScoreModel();
        }
        faceScore.setAndroidID(CommonUtil.androidID());


        setupViewListener();


        //开始检测人脸图片
        Handler handler = new Handler();
        // Detection starts one second after onCreate, posted to the main-thread handler; the
        // actual network work runs on the thread FaceppDetect starts.
        handler.postDelayed(new Runnable(){
            public void run() {
                detactFaceImage();
            }
        }, 1000);
    }

    private void setupViewListener(){
        faceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mobEvent("Action_PictureDetect");

                // Opening the page goes through ACTION_VIEW; if starting it throws, for example
                // when no activity can handle the intent, a different ad may be shown instead.
                Uri uri = Uri.parse("http://url.cn/5hpgzV0");
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                }catch (Exception e){
                    if (needShowAd()){showSpodAd();}
                }
            }
        });
    }
    private UnifiedInterstitialAD iad;
    private void showPopAd(){
        // The listener is this activity, so onADReceive shows the ad as soon as it has loaded; iad
        // is kept in a field for that call.
        iad = new UnifiedInterstitialAD(this, "YOUR_AD_POS_ID", this);
        VideoOption.Builder builder = new VideoOption.Builder();
        // Video ads always autoplay, muted.
        VideoOption option = builder.setAutoPlayMuted(true).setAutoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS).build();
        iad.setVideoOption(option);
        iad.setMaxVideoDuration(30);// 设置视频广告素材最大时长
        iad.setVideoPlayPolicy(VideoOption.VideoPlayPolicy.AUTO);//设置视频广告素材播放方式
        iad.loadAD();
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    private void detactFaceImage(){
        textView.setText("正在评分中,请稍候...");

        // The callback is set before detect is called so the worker thread finds it when the
        // result arrives.
        FaceppDetect faceppDetect = new FaceppDetect();
        faceppDetect.setDetectCallback(new DetectCallback() {
            // Runs on FaceppDetect's worker thread, not the UI thread, so all view updates below
            // go through runOnUiThread.
            public void detectResult(JSONObject rst) {

                //使用Paint绘制
                Paint paint = new Paint();
                paint.setColor(Color.GREEN);
                // Point size scales with the image: a 1200 by 900 image gives 1200 / 150 = 8
                // pixels.
                paint.setStrokeWidth(Math.max(faceImage.getWidth(), faceImage.getHeight()) / 150f);

                Bitmap bitmap = Bitmap
                        .createBitmap(faceImage.getWidth(), faceImage.getHeight(), faceImage.getConfig());
                Canvas canvas = new Canvas(bitmap);
                // Landmarks are drawn onto a copy, so the source bitmap stays unchanged until
                // faceImage is replaced by the copy further down.
                canvas.drawBitmap(faceImage, new Matrix(), null);

                try {
                    int count = rst.getJSONArray("result").length();
                    if (count > 0) {
                        // Only the first face is scored, however many the result lists.
                        count = 1;
                        for (int i = 0; i < count; ++i) {
                            JSONObject jo = (JSONObject)rst.getJSONArray("result")
                                    .get(i);
                            // Coordinates are packed into x, y pairs as drawPoints expects, so 72
                            // landmarks fill 144 floats.
                            int num72 =( jo.getJSONArray("landmark72")).length();
                            float[] points = new float[num72 * 2];
                            for (int j = 0; j < num72; j++) {
                                JSONObject position =(JSONObject) (jo.getJSONArray("landmark72")).get(j);
                                float x = position.getInt("x");
                                float y = position.getInt("y");

                                points[j * 2] = x;
                                points[j * 2 + 1] = y;
                            }
                            canvas.drawPoints(points, paint);

                            //处理年龄
                            age = jo.getDouble("age");
                            // Ages over 55 lose 50 points; the age itself is shown truncated to an
                            // int.
                            if (age > 55){
                                score = score-50;
                            }


                            //处理颜值
                            beauty = jo.getDouble("beauty");
                            // The compound assignment truncates the double sum back to int: a
                            // beauty of 72.56 adds 725.6, taking 4000 to 4725.
                            score += beauty*10;


                            //处理脸型
                            double probability = 0.0;
                            // Keeps the type with the highest probability; ties keep the earlier
                            // entry, and if no probability is above 0 the type stays as it was.
                            for (int j = 0; j < jo.getJSONArray("faceshape").length(); j++) {
                                JSONObject position =(JSONObject) (jo.getJSONArray("faceshape")).get(j);
                                double p = position.getDouble("probability");
                                if (p > probability){
                                    probability = p;
                                    faceshapeType = position.getString("type");
                                }
                            }
                            // Oval adds 100 and heart adds 30; square, triangle and round leave
                            // the score alone. Continuing the example, an oval face ends at 4725 +
                            // 100 = 4825.
                            if (faceshapeType.equals("square")){
                                faceshapeTypeZh = "方脸";
                            }else if (faceshapeType.equals("triangle")){
                                faceshapeTypeZh = "三角形类型";
                            }else if (faceshapeType.equals("oval")){
                                faceshapeTypeZh = "鹅蛋脸";
                                score = score+100;
                            }else if (faceshapeType.equals("heart")){
                                faceshapeTypeZh = "心型脸";
                                score += 30;
                            }else if (faceshapeType.equals("round")){
                                faceshapeTypeZh = "圆脸";
                            }
                        }
                    }else {
                        //如果没有人脸检测到，得分直接为0分
                        score = 0;
                    }
                    // faceImage becomes the annotated copy before the UI Runnable reads it.
                    faceImage = bitmap;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(faceImage);
                            textView.setText("数据仅供参考~");
                            ageTextView.setText("年龄: "+(int)age);
                            faceshapeTextView.setText("脸型:"+faceshapeTypeZh);
                            scoreTextView.setText( "总分: "  +score);
                            beautyTextView.setText("魅力值: "+(int)beauty);
                        }
                    });

                    //上传头像数据
                    if (score > 100){
                        // Uploads happen only for scores above 100, so a no-face result of 0 never
                        // uploads. Both paths point into the app's files directory using the names
                        // from the intent.
                        final String faceImgPath = ExoApplication.getInstance().getFilesDir().getAbsolutePath() + "/" + faceImageName;
                        final String faceArtImgPath = ExoApplication.getInstance().getFilesDir().getAbsolutePath() + "/" + faceArtImageName;

                        // One shared uploader instance gets the callback before either upload
                        // starts; the callback tells the two uploads apart by comparing the
                        // finished path with each of these paths.
                        BeautyFaceUpload.instance(FaceActivity.this).setFaceUploadCallback(new BeautyFaceUploadCallback() {
                            public void faceUploadComplete(String imgPath,String url) {
                                //上传头像artImage,并返回对应的url
                                if (imgPath.equals(faceArtImgPath)) {
                                    if (url != null && url.length()>0) {
                                        // Art URLs accumulate in one string joined by $, so a
                                        // second upload turns a into a$b.
                                        String urlPath = faceScore.getFaceArtUrls();
                                        if (urlPath == null || urlPath.length() == 0){
                                            urlPath = url;
                                        }else {
                                            urlPath = urlPath + "$" + url;
                                        }
                                        faceScore.faceArtUrls = urlPath;
                                    }
                                }else if (imgPath.equals(faceImgPath)){
                                    if (url != null && url.length()>0){
                                        // The face URL replaces any previous one rather than being
                                        // appended.
                                        faceScore.faceUrl = url;
                                    }
                                }

                                String faceScoreString = JSON.toJSONString(faceScore);
                                // Saving needs a user photo, sharing enabled and at least one URL
                                // in the model; the model is sent to the server only when the art
                                // upload finishes, so the face upload alone saves locally but does
                                // not send.
                                if (!isChild && faceShare && faceScoreString != null &&
                                        ((faceScore.faceUrl != null && faceScore.faceUrl.length() > 0) ||
                                        (faceScore.faceArtUrls != null && faceScore.faceArtUrls.length() > 0))){

                                    CommonUtil.savePreferencesSetting(FaceScoreKey,faceScoreString);
                                    if (imgPath.equals(faceArtImgPath)){
                                        //上传数据到服务器
                                        KVApiUtil.asyncBeautyFace(faceScoreString);
                                    }
                                }
                            }
                        });

                        // The model's score fields and the face upload change only when this score
                        // beats the stored one, or none is stored; a stored 4800 with a new 4825
                        // is replaced, a new 4700 is not.
                        if (faceScore.score == null || faceScore.score.length() == 0 || score > Integer.parseInt(faceScore.score)){
                            faceScore.score = ""+score;
                            faceScore.age = ""+(int)age;
                            faceScore.beauty =""+(int)beauty;
                            faceScore.faceshape = faceshapeTypeZh;
                            faceScore.faceName =  BeautyNameUtil.instance(FaceActivity.this).beautyName();
                            // likeCount comes from CommonUtil.randomNumber with bounds 500 and
                            // 20000 when beauty is above 80, else 500 and 10000.
                            int likecount = CommonUtil.randomNumber(500, beauty > 80 ? 20000 : 10000);
                            faceScore.likeCount = ""+likecount;

                            BeautyFaceUpload.instance(FaceActivity.this).asyncUploadBeautyFace(faceImgPath);
                        }

                        // The art image is uploaded on every run above 100, even when the score
                        // did not beat the stored one.
                        BeautyFaceUpload.instance(FaceActivity.this).asyncUploadBeautyFace(faceArtImgPath);
                    }
                } catch (JSONException e) {

                    // A missing key or wrong type in the result stops the rest of the block, so
                    // only the failure text is shown and nothing is uploaded.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            textView.setText("人脸检测失败咯~");
                        }
                    });
                }
            }

        });


        //执行异步检测
        faceppDetect.detect(faceImage);
    }

    /**
     * Receives the parsed detection JSON; implementations are called on the worker thread.
     */
    interface DetectCallback {
        void detectResult(JSONObject rst);
    }

    /**
     * Runs one detection per detect call on a new thread and hands the parsed JSON to the callback
     * set beforehand.
     */
    private class FaceppDetect {

        DetectCallback callback = null;

        public void setDetectCallback(DetectCallback detectCallback) {

            callback = detectCallback;
        }

        public void detect(final Bitmap image) {

            new Thread(new Runnable() {

                public void run() {

                    //最大寬或高為600像素
                    ByteArrayOutputStream fos = new ByteArrayOutputStream();
                    // Downscales so the longer side is at most 600 pixels and never upscales: 1200
                    // by 900 gives min(0.5, 0.667) = 0.5, so 600 by 450; a 400 by 300 image keeps
                    // scale 1.
                    float scale = Math.min(1, Math.min(600f / faceImage.getWidth(), 600f / faceImage.getHeight()));
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);

                    Bitmap imgSmall = Bitmap.createBitmap(faceImage, 0, 0, faceImage.getWidth(), faceImage.getHeight(), matrix, false);
                    // The JPEG at quality 80 becomes the byte array passed to FaceDetect.detect.
                    imgSmall.compress(Bitmap.CompressFormat.JPEG, 80, fos);

                    byte[] array = fos.toByteArray();

                    try {
                        // Any failure here, from the call or from parsing its reply, shows the
                        // network error; a runtime exception thrown inside the callback lands here
                        // too.
                        JSONObject result = new JSONObject(FaceDetect.detect(array));
                        //检测结果
                        if (callback != null) {

                            callback.detectResult(result);
                        }

                    } catch (Exception e) {

                        e.printStackTrace();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                textView.setText("网络出错啦~");
                                Toast.makeText(getApplicationContext(), "网络异常，获取人脸检测异常\n请在网络良好情况下重启App", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
            }).start();
        }
    }

    @Override
    public void onVideoCached() {

    }

    /**
     * With no ad, nothing is shown and the page continues without it.
     */
    @Override
    public void onNoAD(AdError adError) {
    }

    @Override
    public void onADReceive() {
        // Shows the interstitial once the load started in showPopAd completes.
        iad.show();
    }

    @Override
    public void onADOpened() {

    }

    @Override
    public void onADExposure() {

    }

    @Override
    public void onADClicked() {

    }

    @Override
    public void onADLeftApplication() {

    }

    @Override
    public void onADClosed() {

    }
}
