/*
 * Feeds a ListView from a list of news rows: each getView fills a new or recycled item_news row
 * from one NewsModel and gives it a listener that opens the article's sourceUrl through
 * CommonUtil. The constructor keeps the caller's list itself, so the owner changes that list and
 * then notifies the adapter.
 */
package com.elsatia.babyface.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.elsatia.babyface.R;
import com.elsatia.babyface.model.NewsModel;
import com.elsatia.babyface.util.CommonUtil;

import java.util.ArrayList;

/**
 * Rows of a news list: title, source and time; a tap opens the article's page.
 */
public class NewsAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<Object> rows;

    public NewsAdapter(Context context, ArrayList<Object> rows) {
        this.context = context;
        this.rows = rows;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row must be a NewsModel; any other object throws ClassCastException here.
        final NewsModel news = (NewsModel) rows.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_news, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.textview_news_title)).setText(news.title);
        ((TextView) convertView.findViewById(R.id.textview_news_source)).setText(news.source);
        ((TextView) convertView.findViewById(R.id.textview_news_time)).setText(news.pubTime);
        // The listener is set anew on each call, since a recycled row would otherwise open the
        // article it showed before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtil.showNewsWeb(context, news.sourceUrl, news.title);
            }
        });
        return convertView;
    }
}
