package df.er.sd.onlineconfig;

/**
 * Stand-in for the ad SDK's online config callback: the value of a key, or that it couldn't be had.
 */
public interface OnlineConfigCallBack {
    void onGetOnlineConfigSuccessful(String key, String value);

    void onGetOnlineConfigFailed(String key);
}
