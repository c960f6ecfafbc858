package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Stand-in for the sharing SDK's one-key share panel (the SDK can't be had). It shares through
 * Android's own share sheet: show() gathers the text, title, link and picture (the view to share
 * captured as a picture, else the image data), lets the customize callback change them, starts an
 * ACTION_SEND chooser, then tells the result callback whether the send could be started.
 */
public class OnekeyShare {
    private static final String PICTURE_FILE = "share_picture.jpg";

    private String title;
    private String titleUrl;
    private String text;
    private String url;
    private Bitmap imageData;
    private View viewToShare;
    private ShareContentCustomizeCallback customizeCallback;
    private PlatformActionListener callback;

    /** The share sheet signs in nowhere, so there is no single sign-on to turn off. */
    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /** The link of the title; sent when no url is set. */
    public void setTitleUrl(String titleUrl) {
        this.titleUrl = titleUrl;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /** The site's name and address: the share sheet has no place for them. */
    public void setSite(String site) {
    }

    public void setSiteUrl(String siteUrl) {
    }

    /** A web picture: the share sheet attaches local files only, so it is not sent. */
    public void setImageUrl(String imageUrl) {
    }

    public void setImageData(Bitmap imageData) {
        this.imageData = imageData;
    }

    /** The view is captured as a picture when show() runs, and that picture is sent. */
    public void setViewToShare(View viewToShare) {
        this.viewToShare = viewToShare;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.customizeCallback = callback;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void show(Context context) {
        Platform platform = new Platform("SystemShare");
        Platform.ShareParams params = new Platform.ShareParams();
        params.setTitle(title);
        params.setText(text);
        params.setUrl(url != null ? url : titleUrl);
        try {
            Bitmap picture = viewToShare != null ? capture(viewToShare) : imageData;
            if (picture != null) {
                params.setImagePath(writePicture(context, picture).getAbsolutePath());
            }
            if (customizeCallback != null) {
                customizeCallback.onShare(platform, params);
            }
            Intent chooser = Intent.createChooser(sendIntent(params), params.getTitle());
            if (!(context instanceof Activity)) {
                chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(chooser);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(platform, Platform.ACTION_SHARE, e);
            }
            return;
        }
        if (callback != null) {
            callback.onComplete(platform, Platform.ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    private static Intent sendIntent(Platform.ShareParams params) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        String body = params.getText() != null ? params.getText() : "";
        // The sheet has no link field, so the link goes at the end of the text.
        if (params.getUrl() != null && !body.contains(params.getUrl())) {
            body = body.length() > 0 ? body + "\n" + params.getUrl() : params.getUrl();
        }
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (params.getTitle() != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, params.getTitle());
        }
        if (params.getImagePath() != null) {
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(params.getImagePath())));
        } else {
            intent.setType("text/plain");
        }
        return intent;
    }

    /** Draws the view as it shows now onto a white picture of its size. */
    private static Bitmap capture(View view) {
        if (view.getWidth() <= 0 || view.getHeight() <= 0) {
            throw new IllegalStateException("the view to share has no size yet");
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }

    /** Writes the picture as a JPEG into the app's cache (the external one when there is one). */
    private static File writePicture(Context context, Bitmap picture) throws IOException {
        File dir = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File file = new File(dir, PICTURE_FILE);
        FileOutputStream output = new FileOutputStream(file);
        try {
            picture.compress(Bitmap.CompressFormat.JPEG, 90, output);
        } finally {
            output.close();
        }
        return file;
    }
}
