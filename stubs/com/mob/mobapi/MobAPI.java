package com.mob.mobapi;

import com.mob.mobapi.apis.WxArticle;

/**
 * Stand-in for the news SDK's entry point; only the article API ("WxArticle") exists, served by
 * the stand-in server (stubs/server).
 */
public class MobAPI {

    public static API getAPI(String name) {
        return "WxArticle".equals(name) ? new WxArticle() : null;
    }
}
