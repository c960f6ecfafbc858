// Stand-in for the social sharing SDK's share action (the SDK can't be had). open() lists the
// display list's platforms by their words in a plain dialog and hands a pick to the board listener;
// share() sends the title, text, link and picture through Android's own share sheet, started for a
// result that UMShareAPI.onActivityResult turns into the callback's onResult or onCancel.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ShareAction {
    private final Activity activity;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private ShareBoardlistener boardListener;
    private SHARE_MEDIA platform;
    private String title;
    private String text;
    private String targetUrl;
    private UMImage media;
    private UMShareListener callback;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        displayList = list;
        return this;
    }

    /** The board's listeners; here each share started from the board names its own callback. */
    public ShareAction setListenerList(UMShareListener... listeners) {
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        boardListener = listener;
        return this;
    }

    public void open() {
        String[] words = new String[displayList.length];
        for (int i = 0; i < displayList.length; i++) {
            String name = displayList[i].toSnsPlatform().mShowWord;
            words[i] = activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
        }
        new AlertDialog.Builder(activity).setTitle("分享到").setItems(words, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SHARE_MEDIA picked = displayList[which];
                boardListener.onclick(picked.toSnsPlatform(), picked);
            }
        }).show();
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withTitle(String title) {
        this.title = title;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
        return this;
    }

    public ShareAction withMedia(UMImage media) {
        this.media = media;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public void share() {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.putExtra(Intent.EXTRA_SUBJECT, title);
        // The sheet has no link field, so the link follows the text.
        send.putExtra(Intent.EXTRA_TEXT, targetUrl == null ? text : text + "\n" + targetUrl);
        send.setType("text/plain");
        Bitmap picture = media == null ? null : media.getBitmap();
        if (picture != null) {
            try {
                send.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(writePicture(picture)));
                send.setType("image/png");
            } catch (IOException e) {
                if (callback != null) {
                    callback.onError(platform, e);
                }
                return;
            }
        }
        UMShareAPI.get(activity).setPending(platform, callback);
        activity.startActivityForResult(Intent.createChooser(send, title), UMShareAPI.REQUEST_SHARE);
    }

    /** Writes the picture as a PNG into the app's cache (the external one when there is one). */
    private File writePicture(Bitmap picture) throws IOException {
        File dir = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        File file = new File(dir, "umeng_share.png");
        FileOutputStream output = new FileOutputStream(file);
        try {
            picture.compress(Bitmap.CompressFormat.PNG, 100, output);
        } finally {
            output.close();
        }
        return file;
    }
}
