/*
 * Posts a local image file to the server's upload path and hands the result back on the main
 * thread. asyncUploadBeautyFace checks the file and queues the POST on a one-request client. A
 * missing file, a network failure, or a refused or unreadable answer each becomes a null URL
 * passed through complete. The callback is one shared slot, read when the result is delivered, so
 * a later setFaceUploadCallback takes over answers still pending.
 */
package com.elsatia.babyface.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads face pictures to the image host; each upload's end goes to the one registered callback,
 * on the main thread.
 */
public class BeautyFaceUpload {
    private static BeautyFaceUpload instance;
    /**
     * Uploads run one at a time, in call order, so a face picture's upload ends before the art
     * picture's that FaceActivity starts after it.
     */
    private static final OkHttpClient client = uploadClient();
    private BeautyFaceUploadCallback callback;

    public static synchronized BeautyFaceUpload instance(Context context) {
        if (instance == null) {
            instance = new BeautyFaceUpload();
        }
        return instance;
    }

    /**
     * Derived from the shared client so it keeps that client's settings, with its own dispatcher
     * capped at one running request; later calls wait in the dispatcher's queue.
     */
    private static OkHttpClient uploadClient() {
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequests(1);
        return AuthService.client.newBuilder().dispatcher(dispatcher).build();
    }

    public void setFaceUploadCallback(BeautyFaceUploadCallback callback) {
        this.callback = callback;
    }

    public void asyncUploadBeautyFace(final String imgPath) {
        File file = new File(imgPath);
        // A missing path or a directory still ends through complete, so the callback hears of it,
        // one turn of the main loop later.
        if (!file.isFile()) {
            complete(imgPath, null);
            return;
        }
        HttpUrl url = HttpUrl.get(AuthService.url("upload")).newBuilder()
                .addQueryParameter("name", file.getName()).build();
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(MediaType.get("image/jpeg"), file)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.w("BeautyFaceUpload", "upload failed: " + imgPath, e);
                complete(imgPath, null);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                String url = null;
                try {
                    // Only a successful answer's url field counts; a failing status, a missing
                    // field or text that is not JSON gives null.
                    url = response.isSuccessful() ? JSON.parseObject(text).getString("url") : null;
                } catch (RuntimeException e) {
                    Log.w("BeautyFaceUpload", "bad upload answer: " + text, e);
                }
                complete(imgPath, url);
            }
        });
    }

    private void complete(final String imgPath, final String url) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.faceUploadComplete(imgPath, url);
                }
            }
        });
    }
}
