/*
 * Fetches online config by GET to the server_url string resource plus config?key=. A network
 * error, a non-2xx answer, unparsable JSON or a missing value each give onGetOnlineConfigFailed on
 * the main thread, and init only logs when debug logging is on.
 */
package df.er.sd;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import df.er.sd.onlineconfig.OnlineConfigCallBack;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the ad SDK's manager. Ads are not rebuilt (the ad stand-ins never fill); the online
 * config is read from the stand-in server's /config, at the app's server_url setting.
 */
public class AdManager {
    private static final String TAG = "AdManager";
    private static AdManager instance;
    private final Context context;
    private final OkHttpClient client = new OkHttpClient();
    private boolean debugLog;

    private AdManager(Context context) {
        this.context = context;
    }

    public static synchronized AdManager getInstance(Context context) {
        if (instance == null) {
            instance = new AdManager(context.getApplicationContext());
        }
        return instance;
    }

    public void setEnableDebugLog(boolean enable) {
        debugLog = enable;
    }

    public void init(String appId, String appSecret, boolean isTestModel) {
        if (debugLog) {
            Log.d(TAG, "init " + appId + (isTestModel ? " (test)" : ""));
        }
    }

    /**
     * Reads key's value off the main thread; the callback is answered on the main thread.
     */
    public void asyncGetOnlineConfig(final String key, final OnlineConfigCallBack callback) {
        String base = context.getString(context.getResources().getIdentifier("server_url", "string", context.getPackageName()));
        HttpUrl url = HttpUrl.get(base + "config").newBuilder().addQueryParameter("key", key).build();
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer(key, null, callback);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body().string();
                String value = null;
                try {
                    value = response.isSuccessful() ? JSON.parseObject(text).getString("value") : null;
                } catch (RuntimeException e) {
                    Log.w(TAG, "bad config answer: " + text, e);
                }
                answer(key, value, callback);
            }
        });
    }

    private void answer(final String key, final String value, final OnlineConfigCallBack callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (value != null) {
                    callback.onGetOnlineConfigSuccessful(key, value);
                } else {
                    callback.onGetOnlineConfigFailed(key);
                }
            }
        });
    }
}
