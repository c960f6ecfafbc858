/*
 * Collects a father's and a mother's photo, checks each one with a face-detection call, and hands
 * both to MainActivity along with the chosen sex of the child. Tapping a parent slot sets isDad
 * and opens a context menu. The camera or gallery result goes to the system crop activity, and the
 * returned 300x300 crop fills that parent's slot with a blurred copy as background. Pressing
 * predict resets four flags and calls tryShowChildFace, which starts the detections one at a time
 * on a worker thread. Each result returns to the UI thread and calls tryShowChildFace again until
 * both checks pass; the photos are then saved to private files and only their names are sent on.
 */
package com.elsatia.babyface.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elsatia.babyface.MainActivity;
import com.elsatia.babyface.R;
import com.elsatia.babyface.util.AuthService;
import com.elsatia.babyface.util.FaceDetect;
import com.elsatia.babyface.view.StackBlur;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity{

    /**
     * Request codes for startActivityForResult; onActivityResult branches on them.
     */
    public static final int NONE = 0;
    public static final int PHOTOHRAPH = 1;// 拍照
    public static final int PHOTOZOOM = 2; // 缩放
    public static final int PHOTORESOULT = 3;// 结果
    public static final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * Receives the parsed detection response, or null when the request or the parsing failed.
     */
    interface DetectCallback {
        public void detectResult(JSONObject rst);
    }

    private ImageView dadImageView;
    private ImageView momImageView;
    private ImageView dadBgImageView;
    private ImageView momBgImageView;
    private TextView dadTextView;
    private TextView momTextView;
    private RelativeLayout progressView;
    private RelativeLayout dadButton;
    private RelativeLayout momButton;


    private RadioButton boyRadio;
    private RadioButton girlRadio;
    private RadioGroup childGroup;

    /**
     * Per-prediction state, reset on each predict press: the Detected flags mark that a detection
     * has been started for a parent, and the DetectSuccess flags mark that exactly one face of the
     * expected gender was found.
     */
    private boolean isDadDetected;
    private boolean isDadDetectSuccess;
    private boolean isMomDetected;
    private boolean isMomDetectSuccess;

    /**
     * Hold the cropped photos. Both must be non-null before predict starts, and detection compares
     * images against these fields by reference.
     */
    private Bitmap dadBitmap;
    private Bitmap momBitmap;
    private boolean isBoy;
    /**
     * Set by the slot tap just before the context menu opens, it decides which slot the crop
     * result fills.
     */
    private boolean isDad;

    private ImageButton predictionButton;
    private ImageButton helpButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        AuthService.auth();
        // The child starts as a boy, and the matching choice event is logged once below, before
        // any radio change.
        isBoy = true;

        progressView = (RelativeLayout) findViewById(R.id.rl_progress);
        dadButton = (RelativeLayout) findViewById(R.id.rl_home_dad);
        momButton = (RelativeLayout) findViewById(R.id.rl_home_mom);
        dadBgImageView = (ImageView) findViewById(R.id.imageview_home_dad_bg);
        momBgImageView = (ImageView) findViewById(R.id.imageview_home_mom_bg);
        dadImageView = (ImageView) findViewById(R.id.imageview_home_dad);
        momImageView = (ImageView) findViewById(R.id.imageview_home_mom);
        dadTextView = (TextView) findViewById(R.id.textview_home_dad);
        momTextView = (TextView) findViewById(R.id.textview_home_mom);
        predictionButton = (ImageButton) findViewById(R.id.button_prediction);
        helpButton = (ImageButton) findViewById(R.id.button_help);
        boyRadio = (RadioButton) findViewById(R.id.radio_boy);
        girlRadio = (RadioButton) findViewById(R.id.radio_girl);
        childGroup = (RadioGroup) findViewById(R.id.childRadioGroup);

        mobEvent("Action_ChooseBoy");
        setupViewListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, v, menuInfo);
        // Both slots use the same menu; only the header depends on which view opened it.
        if (v.getId() == dadButton.getId()) {
			menu.setHeaderTitle("爸爸照片");
        } else {
            menu.setHeaderTitle("妈妈照片");
        }

		// Item IDs 1 and 2 are the values onContextItemSelected switches on.
		menu.add(Menu.FIRST, 1, 0, "拍照");
		menu.add(Menu.FIRST, 2, 0, "从手机相册选择");
    }

    //菜单事件
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        boolean flag = true;
        switch (item.getItemId()) {
            case 1:
                // The camera writes the full picture to temp.jpg on external storage, and
                // onActivityResult reads that same path instead of the result intent.
                intent = new Intent("android.media.action.IMAGE_CAPTURE");
                // 下面这句指定调用相机拍照后的照片存储的路径
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri
                        .fromFile(new File(Environment
                                .getExternalStorageDirectory(), "temp.jpg")));
                startActivityForResult(intent, PHOTOHRAPH);
                break;
            case 2:
                Intent innerIntent = new Intent(Intent.ACTION_PICK, null);
                innerIntent.setDataAndType(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        IMAGE_UNSPECIFIED);
                startActivityForResult(innerIntent, PHOTOZOOM);
                break;
            default:
                // Any other ID gets the default handling.
                flag = super.onContextItemSelected(item);
        }

        return flag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled or failed result leaves both slots unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == PHOTOHRAPH) {
            // 设置文件保存路径这里放在跟目录下
            File picture = new File(Environment
                    .getExternalStorageDirectory()
                    + "/temp.jpg");
            // The camera branch comes before the data null check because it reads the photo from
            // the file, not from the result intent.
            startPhotoZoom(Uri.fromFile(picture));
        }
        if (data == null)
            return;
        if (requestCode == PHOTOZOOM) {
            // A gallery pick returns the image URI in data, and that URI is passed on to the crop
            // step.
            startPhotoZoom(data.getData());
        }
        if (requestCode == PHOTORESOULT) {
            // Because return-data was requested, the crop activity puts the cropped bitmap in the
            // data extra.
            Bundle extras = data.getExtras();
            if (extras != null) {
                Bitmap photo = extras.getParcelable("data");
                // A crop that wrote its picture elsewhere returns no bitmap: the slot stays as it was.
                if (photo == null) {
                    return;
                }
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                photo.compress(Bitmap.CompressFormat.JPEG, 85, stream);

                // isDad was set by the slot tap that opened the menu, so the crop fills that slot;
                // a blur radius of 20 produces the background copy.
                if (isDad) {
                    dadBitmap = photo;

                    dadImageView.setImageBitmap(photo);
                    dadBgImageView.setImageBitmap(StackBlur.blur(dadBitmap, 20, false));
                    dadTextView.setText("爸爸照片 √");
                } else {
                    momBitmap = photo;

                    momImageView.setImageBitmap(photo);
                    momBgImageView.setImageBitmap(StackBlur.blur(momBitmap, 20, false));
                    momTextView.setText("妈妈照片 √");
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void startPhotoZoom(Uri uri) {

        // Asks the system crop activity for a square crop returned inline, and the result comes
        // back under PHOTORESOULT.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        // crop为true是设置在开启的intent中设置显示的view可以剪裁
        intent.putExtra("crop", "true");

        // aspectX, aspectY :宽高的比例
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        // outputX,outputY : 剪裁图片的宽高
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        // return-data makes the bitmap come back in the result extras, which is where
        // onActivityResult reads it.
        intent.putExtra("return-data", true);

        startActivityForResult(intent, PHOTORESOULT);
    }

    private void setupViewListener() {
        childGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Any other checked ID leaves isBoy unchanged.
                if (checkedId == boyRadio.getId()) {
                    isBoy = true;
                    mobEvent("Action_ChooseBoy");
                } else if (checkedId == girlRadio.getId()) {
                    isBoy = false;
                    mobEvent("Action_ChooseGirl");
                }
            }
        });

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mobEvent("Action_Help");
                Intent intent = new Intent(HomeActivity.this, HelpActivity.class);
                startActivity(intent);
            }
        });

        predictionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mobEvent("Action_Predict");

                // Both photos are required. The flags are reset so a previous run's results don't
                // carry over, and tryShowChildFace then starts with the dad check.
                if (dadBitmap != null && momBitmap != null) {
                    progressView.setVisibility(View.VISIBLE);
                    isDadDetected = false;
                    isMomDetected = false;
                    isDadDetectSuccess = false;
                    isMomDetectSuccess = false;
                    tryShowChildFace();
                } else {
                    Toast.makeText(HomeActivity.this, "请先选择父母皂片", Toast.LENGTH_SHORT).show();
                }
            }
        });

        dadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isDad = true;
                // Registering only for this call, opening the menu, then unregistering lets a
                // plain tap open the menu and leaves no long-press menu on the slot afterwards.
                HomeActivity.this.registerForContextMenu(view);
                HomeActivity.this.openContextMenu(view);
                HomeActivity.this.unregisterForContextMenu(view);
            }
        });

        momButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                isDad = false;
                HomeActivity.this.registerForContextMenu(view);
                HomeActivity.this.openContextMenu(view);
                HomeActivity.this.unregisterForContextMenu(view);
            }
        });
    }

    /**
     * Drives the two-step check: each call starts at most one detection, and each detection result
     * calls back in here. Trace: the first call starts dad. Dad's result call starts mom and, with
     * both now started, hides the progress view. Mom's result call either finds both successes and
     * launches MainActivity, or starts nothing more because both are already started, so a failed
     * check ends the run until predict is pressed again.
     */
    private void tryShowChildFace() {
        if (!isDadDetectSuccess || !isMomDetectSuccess) {
            if (!isDadDetected) {
                isDadDetected = true;
                detactFaceImage(dadBitmap);
            } else if (!isMomDetected) {
                isMomDetected = true;
                detactFaceImage(momBitmap);
            }
            tryHideProgressView();
        } else {
            progressView.setVisibility(View.GONE);

            String dadImageName = "DadImage.jpg";
            String momImageName = "MomImage.jpg";

            FileOutputStream dadStream = null;
            FileOutputStream momStream = null;
            try {
                // The files go to app-private storage and are overwritten on each run; JPEG
                // quality 50 keeps them small for the hand-off.
                dadStream = HomeActivity.this.openFileOutput(dadImageName, MODE_PRIVATE);
                momStream = HomeActivity.this.openFileOutput(momImageName, MODE_PRIVATE);
                dadBitmap.compress(Bitmap.CompressFormat.JPEG, 50, dadStream);
                momBitmap.compress(Bitmap.CompressFormat.JPEG, 50, momStream);
                dadStream.close();
                momStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // MainActivity is started even if writing failed, since the exceptions above are only
            // printed.
            Intent intent = new Intent(HomeActivity.this, MainActivity.class);
            // Only the file names travel in the intent, under the Bitmap keys, not the bitmaps
            // themselves.
            intent.putExtra("DadBitmap", dadImageName);
            intent.putExtra("MomBitmap", momImageName);
            intent.putExtra("IsChildBoy", isBoy);
            startActivity(intent);
        }
    }

    private void tryHideProgressView() {
        // Hides the progress view once both detections have been started, not once both have
        // finished.
        if (isDadDetected && isMomDetected) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs one detection for image and routes its outcome back into tryShowChildFace. The UI work
     * is posted to the main thread because the callback is invoked from the worker thread.
     */
    private void detactFaceImage(final Bitmap image) {
        FaceppDetect faceppDetect = new FaceppDetect();
        faceppDetect.setDetectCallback(new DetectCallback() {
            @Override
            public void detectResult(final JSONObject rst) {
                try {
                    // A null result comes from the worker's error path, which is already on the UI
                    // thread and has already shown a toast, so the sequence just moves on.
                    if (rst == null) {
                        HomeActivity.this.tryShowChildFace();
                    } else {
                        // Expects an integer result_num and a result array whose first entry has a
                        // gender of male or female.
                        final int count = rst.getInt("result_num");
                        //如果检测到人脸
                        HomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Exactly one face is required; zero or several faces give the
                                // aim-at-the-face toast instead.
                                if (count == 1) {
                                    try {
                                        JSONObject result = (JSONObject) rst.getJSONArray("result").get(0);
                                        // Comparing by reference against the fields tells which
                                        // parent this image belongs to.
                                        if (image == dadBitmap) {
                                            if (result.getString("gender").equals("male")) {
                                                isDadDetectSuccess = true;
                                            } else {
                                                Toast.makeText(HomeActivity.this, "爸爸要选男性照片哦", Toast.LENGTH_SHORT).show();
                                            }
                                        } else if (image == momBitmap) {
                                            if (result.getString("gender").equals("female")) {
                                                isMomDetectSuccess = true;
                                            } else {
                                                Toast.makeText(HomeActivity.this, "妈妈要选女性照片哦", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (image == dadBitmap) {
                                        Toast.makeText(HomeActivity.this, "爸爸的照片要对准人脸哦", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(HomeActivity.this, "妈妈的照片要对准人脸哦", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                // Called whether or not the check passed, so either the next
                                // detection starts or the run ends.
                                HomeActivity.this.tryShowChildFace();
                            }
                        });
                    }
                } catch (JSONException e) {
                    // A missing or non-integer result_num ends up here; the toast and the next
                    // step run on the UI thread.
                    e.printStackTrace();
                    HomeActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(HomeActivity.this, "出错啦~ 再试下呗", Toast.LENGTH_SHORT).show();
                            HomeActivity.this.tryShowChildFace();
                        }
                    });
                }
            }
        });

        faceppDetect.detect(image);
    }

    /**
     * Makes the network call off the main thread and reports through the callback set beforehand;
     * a new instance is made for each detection.
     */
    private class FaceppDetect {
        DetectCallback callback = null;

        public void setDetectCallback(DetectCallback detectCallback) {
            callback = detectCallback;
        }

        public void detect(final Bitmap image) {
            new Thread(new Runnable() {
                public void run() {
                    //请注意不能再主线程里面进行网络访问，需要新建一个线程
                    //把图片文件转送成二进制数组
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();

                    // 缩小到最长边不超过600像素
                    float scale = Math.min(1, Math.min(600f / image.getWidth(), 600f / image.getHeight()));
                    // The scale is capped at 1, so images are only ever shrunk. Example: 1200x900
                    // gives min(0.5, 0.667) = 0.5, so 600x450; a 300x300 crop gives min(2, 2),
                    // capped to 1, and stays as it is.
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);

                    // With the filter flag false, scaling does no bilinear smoothing; JPEG quality
                    // 100 then keeps the upload close to the scaled pixels.
                    Bitmap imgSmall = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);
                    imgSmall.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] array = stream.toByteArray();
                    try {
                        // FaceDetect returns the raw response text, and any exception from the
                        // call or from the JSON parse falls to the catch below.
                        JSONObject resultJson = new JSONObject(FaceDetect.detect(array));
                        if (callback != null) {
                            // The callback runs on this worker thread, and detectResult posts its
                            // own UI work.
                            callback.detectResult(resultJson);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Errors are reported on the UI thread and then passed on as a null
                        // result, so tryShowChildFace keeps the sequence going.
                        HomeActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(HomeActivity.this, "出错啦~ 再试下呗", Toast.LENGTH_SHORT).show();

                                if (callback != null) {
                                    callback.detectResult(null);
                                }
                            }
                        });
                    }
                }
            }).start();
        }
    }

}
