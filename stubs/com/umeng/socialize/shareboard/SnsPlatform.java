// Stand-in for the social sharing SDK's board entry (the SDK can't be had).
package com.umeng.socialize.shareboard;

public class SnsPlatform {
    /** Name of the string resource holding the platform's word. */
    public String mShowWord;
}
