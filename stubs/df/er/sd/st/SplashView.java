/*
 * Stand-in for the splash view of the splash/spot ad SDK (package df.er.sd). Ads are not rebuilt:
 * this view never holds an ad; it keeps the intent to open and whether to open it when the ad fails.
 */
package df.er.sd.st;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SplashView {
    private final View splashView;
    private Intent intent;
    private boolean jumpTargetWhenFail;

    public SplashView(Context context, AttributeSet attrs) {
        splashView = new FrameLayout(context, attrs);
    }

    /** The countdown belongs to a shown ad; none is ever shown, so there is nothing to count. */
    public void setShowReciprocal(boolean show) {
    }

    /** The close button belongs to a shown ad; none is ever shown. */
    public void hideCloseBtn(boolean hide) {
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public void setIsJumpTargetWhenFail(boolean jump) {
        jumpTargetWhenFail = jump;
    }

    /** The (always empty) area the ad would fill. */
    public View getSplashView() {
        return splashView;
    }

    Intent getIntent() {
        return intent;
    }

    boolean isJumpTargetWhenFail() {
        return jumpTargetWhenFail;
    }
}
