/*
 * Stand-in for the splash/spot ad manager of the ad SDK (package df.er.sd). Ads are not rebuilt:
 * it never has an ad, so every show answers onShowFailed() (posted on the main thread, as an SDK
 * answers later), and nothing is ever showing to dismiss or stop.
 */
package df.er.sd.st;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class SpotManager {
    private static SpotManager instance;

    public static synchronized SpotManager getInstance(Context context) {
        if (instance == null) {
            instance = new SpotManager();
        }
        return instance;
    }

    /**
     * Fails; when the view was told setIsJumpTargetWhenFail(true) it then starts the view's intent
     * and finishes the splash activity (the context).
     */
    public void showSplashSpotAds(final Context context, final SplashView splashView,
                                  final SpotDialogListener listener) {
        fail(listener, new Runnable() {
            @Override
            public void run() {
                Intent intent = splashView.getIntent();
                if (splashView.isJumpTargetWhenFail() && intent != null) {
                    context.startActivity(intent);
                    if (context instanceof Activity) {
                        ((Activity) context).finish();
                    }
                }
            }
        });
    }

    /** There is no ad to preload. */
    public void loadSpotAds() {
    }

    public void showSpotAds(Context context, SpotDialogListener listener) {
        fail(listener, null);
    }

    /** Closes a showing ad and says whether there was one; none is ever showing. */
    public boolean disMiss() {
        return false;
    }

    /** Releases a showing ad; none is ever showing. */
    public void onStop() {
    }

    /** Answers onShowFailed() later on the main thread, then runs after (if any). */
    private void fail(final SpotDialogListener listener, final Runnable after) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onShowFailed();
                }
                if (after != null) {
                    after.run();
                }
            }
        });
    }
}
