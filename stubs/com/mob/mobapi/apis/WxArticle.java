/*
 * Builds the request URL from the server_url string resource, looked up by name on the current
 * Application, and sends it asynchronously through one shared OkHttpClient. Every outcome is
 * posted to the main looper, including a non-success status or an answer without a result object,
 * with ACTION_SEARCH_ARTICLE_LIST as the action.
 */
package com.mob.mobapi.apis;

import android.app.ActivityThread;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the news SDK's article lists: pages of a category from the stand-in server's
 * /news, at the app's server_url setting.
 */
public class WxArticle extends API {
    public static final int ACTION_SEARCH_ARTICLE_LIST = 1;
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Fetches page "page" (from 1) of category cid; the callback gets the parsed answer
     * ({"result":{"list":[...]}} as HashMap/ArrayList) or the failure, on the main thread.
     */
    public void searchArticleList(String cid, int page, int size, final APICallback callback) {
        Application app = ActivityThread.currentApplication();
        String base = app.getString(app.getResources().getIdentifier("server_url", "string", app.getPackageName()));
        Request request = new Request.Builder().url(base + "news?cid=" + cid + "&page=" + page + "&size=" + size).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer(callback, null, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                try {
                    Map<String, Object> map = (Map<String, Object>) plain(JSON.parseObject(text));
                    if (!response.isSuccessful() || !(map.get("result") instanceof Map)) {
                        throw new IOException("HTTP " + response.code() + ": " + text);
                    }
                    answer(callback, map, null);
                } catch (Exception e) {
                    answer(callback, null, e);
                }
            }
        });
    }

    private void answer(final APICallback callback, final Map<String, Object> map, final Throwable error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error == null) {
                    callback.onSuccess(WxArticle.this, ACTION_SEARCH_ARTICLE_LIST, map);
                } else {
                    callback.onError(WxArticle.this, ACTION_SEARCH_ARTICLE_LIST, error);
                }
            }
        });
    }

    /**
     * Parsed JSON as plain HashMap/ArrayList all the way down.
     */
    private static Object plain(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(e.getKey()), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<Object>();
            for (Object o : (List<?>) value) {
                list.add(plain(o));
            }
            return list;
        }
        return value;
    }
}
