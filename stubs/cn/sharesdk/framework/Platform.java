package cn.sharesdk.framework;

/**
 * Stand-in for the sharing SDK's platform type (the SDK can't be had). A platform is where a share
 * goes; the stand-in OnekeyShare has one, Android's own share sheet.
 */
public class Platform {
    /** The action code that result callbacks receive for a share. */
    public static final int ACTION_SHARE = 9;

    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * What is sent: OnekeyShare fills it, the customize callback may change it, then it is sent.
     */
    public static class ShareParams {
        private String title;
        private String text;
        private String url;
        private String imagePath;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /** A picture file to attach, or null. */
        public String getImagePath() {
            return imagePath;
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }
    }
}
