/*
 * Feeds the ranking ListView from a shared list of FaceScoreModel rows, some of which are ads.
 * getView returns an ad row's own view and fills a new or recycled item_rank row for a person,
 * numbering people by counting those above. Every row must be a FaceScoreModel.
 */
package com.elsatia.babyface.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.bumptech.glide.Glide;
import com.elsatia.babyface.R;
import com.elsatia.babyface.model.FaceScoreModel;
import com.elsatia.babyface.ui.PersonalActivity;

import java.util.ArrayList;

/**
 * Rows of the ranking: a person's rank, avatar, name, score and likes, or an ad row showing the
 * ad's own view. Tapping a person opens PersonalActivity with the record as JSON.
 */
public class RankAdapter extends BaseAdapter {
    private static final int TYPE_PERSON = 0;
    private static final int TYPE_AD = 1;

    private Context context;
    private ArrayList<Object> rows;

    public RankAdapter(Context context, ArrayList<Object> rows) {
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
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Ad rows get their own type so a recycled ad view is never passed back as convertView for
        // a person row, where findViewById would find none of the rank fields.
        return ((FaceScoreModel) rows.get(position)).isAD() ? TYPE_AD : TYPE_PERSON;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final FaceScoreModel model = (FaceScoreModel) rows.get(position);
        if (model.isAD()) {
            // The ad view may still sit in the row it filled before, and Android lets a view have
            // only one parent, so it is detached before the list adds it again.
            View adView = model.getAdView();
            if (adView.getParent() != null) {
                ((ViewGroup) adView.getParent()).removeView(adView);
            }
            return adView;
        }

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_rank, parent, false);
        }
        // Ad rows take no rank, so the rank counts only the people above this row.
        int rank = 1;
        // For example, with rows person, ad, person, the loop at position 2 counts one person,
        // giving rank 2. The scan costs one step per row above.
        for (int i = 0; i < position; i++) {
            if (!((FaceScoreModel) rows.get(i)).isAD()) {
                rank++;
            }
        }
        ((TextView) convertView.findViewById(R.id.textview_rank_number)).setText(String.valueOf(rank));
        ((TextView) convertView.findViewById(R.id.textview_rank_name)).setText(model.getFaceName());
        ((TextView) convertView.findViewById(R.id.textview_rank_score)).setText(model.getScore());
        ((TextView) convertView.findViewById(R.id.textview_rank_like)).setText(
                "♥ " + (model.getLikeCount() == null ? "0" : model.getLikeCount()));
        Glide.with(context).load(model.getFaceUrl()).into((ImageView) convertView.findViewById(R.id.imageview_rank_avatar));

        // The record travels as JSON; its ad getters and setters are marked not to serialize, so
        // only the record's data goes to PersonalActivity.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PersonalActivity.class);
                intent.putExtra("FaceScoreJson", JSON.toJSONString(model));
                context.startActivity(intent);
            }
        });
        return convertView;
    }
}
