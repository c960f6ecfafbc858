/*
 * Fills a grid with image URLs: getView loads each URL into a new or recycled item_personal cell
 * with Glide and sends taps to the callback given at construction, which must not be null. The
 * owner holds the same list and maps the reported position back to a URL.
 */
package com.elsatia.babyface.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.elsatia.babyface.R;

import java.util.List;

/**
 * Grid of a person's face art images; a tap reports the image's position to the callback.
 */
public class PersonalAdapter extends BaseAdapter {
    private Context context;
    private List<String> urls;
    private ListViewItemCallback callback;

    public PersonalAdapter(Context context, List<String> urls, ListViewItemCallback callback) {
        this.context = context;
        this.urls = urls;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return urls.size();
    }

    @Override
    public Object getItem(int position) {
        return urls.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_personal, parent, false);
        }
        // Glide binds the load to the ImageView, so a recycled cell's earlier load gives way to
        // this URL.
        Glide.with(context).load(urls.get(position)).into((ImageView) convertView.findViewById(R.id.imageview_personal_item));
        // Replaced on each call so that a recycled cell reports its new position, not the old one.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.clickItem(position);
            }
        });
        return convertView;
    }
}
