/*
 * Lets the user supply one photo for each parent from the camera or the gallery, crops each to a
 * square, checks both with a remote face detector, and then opens MainActivity with the saved
 * images. Tapping a parent button sets isDad and opens a context menu. The chosen item asks for
 * permissions through Dexter and starts the camera or the picker. onActivityResult passes each
 * result to startPhotoZoom, which saves the rotated full image and starts the crop. The cropped
 * result is stored as that parent's bitmap. The predict button starts tryShowChildFace, which
 * checks dad and then mom on worker threads, re-entering itself after each answer.
 */
package com.elsatia.babyface.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elsatia.babyface.R;
import com.elsatia.babyface.util.CommonUtil;
import com.elsatia.babyface.util.FaceDetect;
import com.elsatia.babyface.util.PhotoUtil;
import com.elsatia.babyface.util.ToastUtil;
import com.elsatia.babyface.view.StackBlur;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页 FaceFragment
 */
public class FaceFragment extends BaseFragment {

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The flag is reset on every view inflation, so a recreated view starts with a boy
        // selected whatever the radio group shows.
        View view = inflater.inflate(R.layout.activity_home, container, false);
        isBoy = true;
        progressView = (RelativeLayout) view.findViewById(R.id.rl_progress);
        dadButton = (RelativeLayout) view.findViewById(R.id.rl_home_dad);
        momButton = (RelativeLayout) view.findViewById(R.id.rl_home_mom);
        dadBgImageView = (ImageView) view.findViewById(R.id.imageview_home_dad_bg);
        momBgImageView = (ImageView) view.findViewById(R.id.imageview_home_mom_bg);
        dadImageView = (ImageView) view.findViewById(R.id.imageview_home_dad);
        momImageView = (ImageView) view.findViewById(R.id.imageview_home_mom);
        dadTextView = (TextView) view.findViewById(R.id.textview_home_dad);
        momTextView = (TextView) view.findViewById(R.id.textview_home_mom);
        predictionButton = (ImageButton) view.findViewById(R.id.button_prediction);
        helpButton = (ImageButton) view.findViewById(R.id.button_help);
        boyRadio = (RadioButton) view.findViewById(R.id.radio_boy);
        girlRadio = (RadioButton) view.findViewById(R.id.radio_girl);
        childGroup = (RadioGroup) view.findViewById(R.id.childRadioGroup);
        shareCheckBox = (CheckBox) view.findViewById(R.id.checkbox_home_share);

        // The crop activity writes its output to a file here. The folder and an empty crop.jpg are
        // created up front so faceImageUri always points at an existing path; creation failures
        // are only logged.
        File path = new File(Environment.getExternalStorageDirectory(), "FaceDetectBeauty");
        if (!path.exists()) {
            path.mkdirs();
        }
        File cropFile = new File(path, "crop.jpg");
        if (!cropFile.exists()) {
            try {
                cropFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Both parents share this single crop target, so each crop result must be read back before
        // the next crop overwrites it.
        faceImageUri = Uri.fromFile(cropFile);

        setupViewListener();
        return view;
    }

    /**
     * Set by the parent button just before the menu opens. It decides whether the camera, gallery
     * and crop results that follow belong to dad or to mom.
     */
    private boolean isDad;
    private boolean isBoy;

    /**
     * True only after the detector found exactly one face of the expected gender for that parent.
     */
    private boolean isDadDetectSuccess;
    private boolean isMomDetectSuccess;

    /**
     * True once a detection request for that parent has been issued in the current prediction run,
     * whatever its outcome. These flags sequence tryShowChildFace.
     */
    private boolean isDadDetected;
    private boolean isMomDetected;

    private String dadFaceImageName;
    private String momFaceImageName;

    /**
     * Names of the uncropped, rotated images written by startPhotoZoom. They stay null until a
     * parent's photo decodes successfully.
     */
    private String dadFaceArtImageName;
    private String momFaceArtImageName;

    /**
     * Cropped photos loaded after the crop step. Prediction requires both to be non-null, and
     * detection callbacks compare against them by reference to tell the parents apart.
     */
    private Bitmap dadBitmap;
    private Bitmap momBitmap;

    /**
     * Compared with resultCode, not requestCode; 0 is the value of Activity.RESULT_CANCELED, so a
     * cancelled activity is ignored.
     */
    public static final int NONE = 0;
    /**
     * Request codes 1 to 3 mark camera capture, gallery pick and crop result in onActivityResult.
     */
    public static final int PHOTOHRAPH = 1;// 拍照
    public static final int PHOTOZOOM = 2; // 缩放
    public static final int PHOTORESOULT = 3;// 结果
    public static final String IMAGE_UNSPECIFIED = "image/*";

    /**
     * 显示 选择对话框权限原因
     */
    private void showRationaleShouldBeShownDialog(final PermissionToken token) {
        // The confirm button resumes Dexter's request so the system prompt appears; cancel
        // abandons it and leaves the permission-denied branch to the listener.
        new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage("宝宝长相测试需要获取拍照及存储支持的权限，不开启将无法正常工作！")
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        token.cancelPermissionRequest();
                    }
                })
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        token.continuePermissionRequest();
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Closing the dialog without a button, for example with back, also cancels
                        // the request so Dexter is not left waiting on the token.
                        token.cancelPermissionRequest();
                    }
                })
                .show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // The same menu serves both parent buttons; only the header changes, and the item ids 1
        // and 2 are matched in onContextItemSelected.
        if (v.getId() == dadButton.getId()) {
            menu.setHeaderTitle("爸爸照片");
        } else {
            menu.setHeaderTitle("妈妈照片");
        }
        menu.add(1, 1, 0, "拍照");
        menu.add(1, 2, 0, "从手机相册选择");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item 1 needs camera plus storage write permission, because the photo is written to
        // external storage; item 2 only needs read access to the gallery.
        switch (item.getItemId()) {
            case 1:
                Dexter.withActivity(getActivity())
                        .withPermissions(
                                Manifest.permission.CAMERA,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    // 访问拍照照片
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    // The camera writes to a fixed temp.jpg at the storage root.
                                    // onActivityResult rebuilds the same path rather than reading
                                    // the returned intent.
                                    Uri imageUri = Uri.fromFile(new File(Environment
                                            .getExternalStorageDirectory(), "temp.jpg"));
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);// 指定调用相机拍照后照片的储存路径
                                    startActivityForResult(intent, PHOTOHRAPH);
                                } else {
                                    ToastUtil.show("宝宝长相测试需要拍照及存储支持，请先允许应用的相机权限和存储权限再使用哦");
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                showRationaleShouldBeShownDialog(token);
                            }
                        })
                        .check();
                break;
            case 2:
                Dexter.withActivity(getActivity())
                        .withPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                        .withListener(new MultiplePermissionsListener() {
                            @Override
                            public void onPermissionsChecked(MultiplePermissionsReport report) {
                                if (report.areAllPermissionsGranted()) {
                                    // 访问相册
                                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                                    intent.setDataAndType(
                                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                            IMAGE_UNSPECIFIED);
                                    startActivityForResult(intent, PHOTOZOOM);
                                } else {
                                    ToastUtil.show("宝宝长相测试需要读取相册支持，请先允许应用的相册读取权限再使用哦");
                                }
                            }

                            @Override
                            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                                showRationaleShouldBeShownDialog(token);
                            }
                        })
                        .check();
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled camera, picker or crop returns here without touching either parent's state.
        if (resultCode == NONE)
            return;
        if (resultCode == Activity.RESULT_OK) {
            // Camera results are read from temp.jpg instead of data, since a capture with
            // EXTRA_OUTPUT may return no intent data. A missing file means the capture did not
            // save, and the user is asked to retake.
            if (requestCode == PHOTOHRAPH) {
                // startPhotoZoom
                File picture = new File(Environment
                        .getExternalStorageDirectory() + "/temp.jpg");
                if (picture.exists()) {
                    startPhotoZoom(Uri.fromFile(picture));
                } else {
                    ToastUtil.show("开小差了，重新拍下哦");
                }
            }
            // Gallery and crop results are handled only when an intent came back; a crop returning
            // no intent leaves the previous bitmap in place.
            if (data != null) {
                if (requestCode == PHOTOZOOM) {
                    startPhotoZoom(data.getData());
                }
                if (requestCode == PHOTORESOULT) {
                    try {
                        // The cropped image is read from the shared crop.jpg and assigned to
                        // whichever parent isDad names at this moment.
                        Bitmap artImage = PhotoUtil.getBitmapFromUri(getActivity(), faceImageUri);
                        if (artImage != null) {
                            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                            artImage.compress(Bitmap.CompressFormat.JPEG, 95, outputStream);
                            if (isDad) {
                                dadBitmap = artImage;
                                dadImageView.setImageBitmap(artImage);
                                // A blurred copy with radius 20 fills the background view behind
                                // the sharp photo. The check mark in the label shows this parent
                                // is ready.
                                dadBgImageView.setImageBitmap(StackBlur.blur(dadBitmap, 20, false));
                                dadTextView.setText("爸爸照片 √");
                            } else {
                                momBitmap = artImage;
                                momImageView.setImageBitmap(artImage);
                                momBgImageView.setImageBitmap(StackBlur.blur(momBitmap, 20, false));
                                momTextView.setText("妈妈照片 √");
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                super.onActivityResult(requestCode, resultCode, data);
            }

        }
    }

    /**
     * Runs for both camera and gallery sources. It first stores a full-size, rotation-corrected
     * copy in app-private storage, then launches the system crop. Read or write errors are only
     * logged, and the crop is still launched, so a failed save leaves that parent's art name
     * unchanged.
     */
    public void startPhotoZoom(Uri uri) {
        try {
            Bitmap artImage = PhotoUtil.getBitmapFromUri(getActivity(), uri);
            if (artImage != null) {
                // The bitmap is rotated by the angle PhotoUtil reports for the file behind the
                // URI, so the saved copy is upright even when the decoded pixels are not.
                int degree = PhotoUtil.getBitmapDegree(PhotoUtil.getFileFromMediaUri(getActivity(), uri).getAbsolutePath());
                artImage = PhotoUtil.rotateBitmapByDegree(artImage, degree);
                String faceArtImageName = null;
                if (isDad) {
                    faceArtImageName = "DadFaceArtImage.jpg";
                    dadFaceArtImageName = faceArtImageName;
                } else {
                    faceArtImageName = "MomFaceArtImage.jpg";
                    momFaceArtImageName = faceArtImageName;
                }
                // MODE_PRIVATE replaces any earlier file, so picking a parent again overwrites
                // that parent's previous art image.
                FileOutputStream artOutputStream = getActivity().openFileOutput(faceArtImageName, Context.MODE_PRIVATE);
                artImage.compress(Bitmap.CompressFormat.JPEG, 85, artOutputStream);
                artOutputStream.close();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The crop is fixed at 1:1 and scaled to 500 by 500. return-data false makes the crop
        // write the JPEG to faceImageUri instead of returning a bitmap in the intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 500);
        intent.putExtra("outputY", 500);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, faceImageUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        startActivityForResult(intent, PHOTORESOULT);
    }


    private RelativeLayout progressView;
    private RelativeLayout dadButton;
    private RelativeLayout momButton;
    private ImageView dadBgImageView;
    private ImageView momBgImageView;
    private ImageView dadImageView;
    private ImageView momImageView;
    private TextView dadTextView;
    private TextView momTextView;

    private ImageButton predictionButton;
    private ImageButton helpButton;

    private RadioButton boyRadio;
    private RadioButton girlRadio;
    private RadioGroup childGroup;

    private CheckBox shareCheckBox;

    /**
     * Points at crop.jpg once onCreateView has run; startPhotoZoom and the crop result both depend
     * on it being set.
     */
    private Uri faceImageUri = null;


    private void setupViewListener() {
        childGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // The gender choice is only stored here and sent to MainActivity at the end; it
                // plays no part in detection.
                if (checkedId == boyRadio.getId()) {
                    isBoy = true;
                    CommonUtil.mobEvent("Action_ChooseBoy");
                } else if (checkedId == girlRadio.getId()) {
                    isBoy = false;
                    CommonUtil.mobEvent("Action_ChooseGirl");
                }
            }
        });
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.mobEvent("Action_Help");
                Intent intent = new Intent(getActivity(), HelpActivity.class);
                startActivity(intent);
            }
        });
        predictionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.mobEvent("Action_Predict");
                // Both cropped bitmaps must exist and the network must be up before any detection
                // starts.
                if (dadBitmap != null && momBitmap != null) {
                    if (CommonUtil.isNetworkAvailabel()) {
                        progressView.setVisibility(View.VISIBLE);
                        // All four flags are cleared so each press starts a fresh dad-then-mom
                        // detection run, even after an earlier run failed.
                        isDadDetected = false;
                        isMomDetected = false;
                        isDadDetectSuccess = false;
                        isMomDetectSuccess = false;
                        tryShowChildFace();
                    } else {
                        Toast.makeText(getActivity(), "宝宝皂片需要网络合成，请先打开网络~", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getActivity(), "请先选择父母皂片", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDad = true;
                // The view is registered, the menu opened and the view unregistered at once, so a
                // plain tap shows the menu while a long press does not.
                registerForContextMenu(v);
                getActivity().openContextMenu(v);
                unregisterForContextMenu(v);
            }
        });
        momButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isDad = false;
                registerForContextMenu(v);
                getActivity().openContextMenu(v);
                unregisterForContextMenu(v);
            }
        });
        shareCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CommonUtil.mobEvent("Action_SwitchFaceShare");
            }
        });
    }


    /**
     * Runs once per step of the detection sequence. Example: after a press every flag is false, so
     * dad detection starts. Dad's callback calls back in with isDadDetected true, so mom detection
     * starts. Mom's callback calls back in, and only if both successes are true are the images
     * saved and MainActivity started. If either parent failed, no branch matches and the run ends;
     * the user must press predict again.
     */
    private void tryShowChildFace() {
        if (isDadDetectSuccess && isMomDetectSuccess) {
            progressView.setVisibility(View.GONE);
            // The cropped images are re-saved at quality 80 under fixed names. MainActivity gets
            // only file names and opens them from the app's private storage.
            dadFaceImageName = "DadFaceImage.jpg";
            momFaceImageName = "MomFaceImage.jpg";

            try {
                FileOutputStream dadOutputStream = getActivity().openFileOutput(dadFaceImageName, Context.MODE_PRIVATE);
                FileOutputStream momOutputStream = getActivity().openFileOutput(momFaceImageName, Context.MODE_PRIVATE);

                dadBitmap.compress(Bitmap.CompressFormat.JPEG, 80, dadOutputStream);
                momBitmap.compress(Bitmap.CompressFormat.JPEG, 80, momOutputStream);
                dadOutputStream.close();
                momOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The art names come from startPhotoZoom and the face names from this method. The
            // share flag is read from the checkbox at launch time.
            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.putExtra("IsChildBoy", isBoy);
            intent.putExtra("DadFaceImageName", dadFaceImageName);
            intent.putExtra("DadFaceArtImageName", dadFaceArtImageName);
            intent.putExtra("MomFaceImageName", momFaceImageName);
            intent.putExtra("MomFaceArtImageName", momFaceArtImageName);
            intent.putExtra("FaceShare", shareCheckBox.isChecked());
            startActivity(intent);
        } else if (!isDadDetected) {
            isDadDetected = true;
            detactFaceImage(dadBitmap);
        } else if (!isMomDetected) {
            isMomDetected = true;
            detactFaceImage(momBitmap);
        }

        // Once both Detected flags are set, which happens right after mom's request is issued, the
        // progress overlay is hidden.
        tryHideProgressView();
    }

    /**
     * Checks only that both requests were issued, not that they succeeded.
     */
    private void tryHideProgressView() {
        if (isDadDetected && isMomDetected) {
            progressView.setVisibility(View.GONE);
        }
    }

    /**
     * The callback runs on the worker thread for a parsed response. It reads result_num there,
     * then moves the checks and the next step of tryShowChildFace onto the UI thread. A null
     * result means the request already failed and the failure was already shown.
     */
    private void detactFaceImage(final Bitmap image) {
        FaceppDetect faceppDetect = new FaceppDetect();
        faceppDetect.setDetectCallback(new DetectCallback() {
            @Override
            public void detectResult(JSONObject rst) {
                try {
                    if (rst == null) {
                        tryShowChildFace();
                    } else {
                        final int count = rst.getInt("result_num");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Exactly one face is required. Zero faces or several faces both
                                // show the "aim at the face" hint for that parent, and no success
                                // flag is set.
                                if (count == 1) {
                                    try {
                                        JSONObject face = (JSONObject) rst.getJSONArray("result").get(0);
                                        // Reference comparison decides which parent this result
                                        // belongs to. The gender check then requires male for dad
                                        // and female for mom.
                                        if (image == dadBitmap) {
                                            if (face.getString("gender").equals("male")) {
                                                isDadDetectSuccess = true;
                                            } else {
                                                Toast.makeText(getActivity(), "爸爸要选男性照片哦", Toast.LENGTH_SHORT).show();
                                            }

                                        } else if (image == momBitmap) {
                                            if (face.getString("gender").equals("female")) {
                                                isMomDetectSuccess = true;
                                            } else {
                                                Toast.makeText(getActivity(), "妈妈要选女性照片哦", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    if (image == dadBitmap) {
                                        Toast.makeText(getActivity(), "爸爸的照片要对准人脸哦", Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getActivity(), "妈妈的照片要对准人脸哦", Toast.LENGTH_SHORT).show();
                                    }
                                }
                                tryShowChildFace();
                            }
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), "出错啦~ 再试下呗", Toast.LENGTH_SHORT).show();
                            tryShowChildFace();
                        }
                    });
                }
            }
        });
        faceppDetect.detect(image);
    }

    /**
     * Carries one detection response back to the fragment. A null argument signals that the
     * request or parsing failed.
     */
    interface DetectCallback {
        void detectResult(JSONObject rst);
    }

    /**
     * Runs each detection on its own new thread. It calls the callback directly from that thread
     * on success, and through the UI thread with null on any exception.
     */
    private class FaceppDetect {
        DetectCallback callback = null;

        public void setDetectCallback(DetectCallback detectCallback) {
            callback = detectCallback;
        }

        public void detect(final Bitmap image) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // scale down so neither side exceeds 600px
                    float scale = Math.min(1, Math.min(600f / image.getWidth(), 600f / image.getHeight()));
                    // The scale is capped at 1 so images are only shrunk. For example, 1200 by 800
                    // gives min(0.5, 0.75) = 0.5 and becomes 600 by 400, while 400 by 300 keeps
                    // scale 1.
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);

                    // Filtering is off, so the reduced copy uses nearest-neighbour sampling. The
                    // original bitmap held by the fragment is left unchanged.
                    Bitmap imgSmall = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, false);

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // The image is encoded at quality 100 so the compression step adds as little
                    // loss as possible before the bytes go to FaceDetect.
                    imgSmall.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    byte[] array = stream.toByteArray();

                    try {
                        // detect
                        JSONObject result = new JSONObject(FaceDetect.detect(array));
                        //finished , then call the callback function
                        if (callback != null) {
                            // Called on the worker thread, so the callback must not touch views
                            // directly; detactFaceImage posts its UI work with runOnUiThread.
                            callback.detectResult(result);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure, including network errors and JSON parse errors, shows the
                        // same toast. It then passes null so the fragment's sequence still
                        // advances to its next step.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                Toast.makeText(getActivity(), "出错啦~ 再试下呗", Toast.LENGTH_SHORT).show();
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
