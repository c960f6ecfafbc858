/*
 * Stand-in for the video options of the ad SDK (package com.qq.e): whether a video ad autoplays
 * muted and when it autoplays. No video ad is ever served, so the options are only kept.
 */
package com.qq.e.ads.cfg;

public class VideoOption {
    /** When a video ad starts by itself. */
    public static final class AutoPlayPolicy {
        public static final int ALWAYS = 1;
    }

    /** How a video ad plays on its detail page. */
    public static final class VideoPlayPolicy {
        public static final int AUTO = 1;
    }

    private boolean autoPlayMuted;
    private int autoPlayPolicy = AutoPlayPolicy.ALWAYS;

    public static class Builder {
        private final VideoOption option = new VideoOption();

        public Builder setAutoPlayMuted(boolean muted) {
            option.autoPlayMuted = muted;
            return this;
        }

        public Builder setAutoPlayPolicy(int policy) {
            option.autoPlayPolicy = policy;
            return this;
        }

        public VideoOption build() {
            return option;
        }
    }
}
