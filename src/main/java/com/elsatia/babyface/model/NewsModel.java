package com.elsatia.babyface.model;

/**
 * One news article of a category list, as the news answer carries it.
 */
public class NewsModel {
    public String id;
    public String cid;
    public String title;
    public String source;
    public String pubTime;
    public String sourceUrl;
}
