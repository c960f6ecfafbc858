/*
 * Stand-in for the splash/spot ad callback of the ad SDK (package df.er.sd).
 */
package df.er.sd.st;

public interface SpotDialogListener {
    void onShowSuccess();

    void onShowFailed();

    void onSpotClosed();

    void onSpotClick(boolean isWebPath);
}
