/*
 * Stand-in for StateView of the nukc StateView widget library: a full-size cover put on top of a
 * screen's root view that shows loading, empty or retry (a tap on retry tells the listener), and
 * steps aside for the content. The root must be a ViewGroup that stacks its children (FrameLayout,
 * RelativeLayout).
 */
package com.github.nukc.stateview;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class StateView extends FrameLayout {
    private final View loadingView;
    private final View emptyView;
    private final View retryView;
    private OnRetryClickListener retryListener;

    private StateView(Context context) {
        super(context);
        setBackgroundColor(Color.WHITE);
        setClickable(true);
        setVisibility(GONE);

        LinearLayout loading = new LinearLayout(context);
        loading.setOrientation(LinearLayout.VERTICAL);
        loading.setGravity(Gravity.CENTER);
        loading.addView(new ProgressBar(context));
        loading.addView(label("加载中…"));
        loadingView = addCentered(loading);
        emptyView = addCentered(label("暂无数据"));
        retryView = addCentered(label("加载失败，点击重试"));
        retryView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    retryListener.onRetryClick();
                }
            }
        });
    }

    /** Puts a state view over the root view, filling it, and returns it. */
    public static StateView inject(View view) {
        StateView stateView = new StateView(view.getContext());
        ((ViewGroup) view).addView(stateView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return stateView;
    }

    public void setOnRetryClickListener(OnRetryClickListener listener) {
        retryListener = listener;
    }

    public void showLoading() {
        show(loadingView);
    }

    public void showEmpty() {
        show(emptyView);
    }

    public void showRetry() {
        show(retryView);
    }

    public void showContent() {
        setVisibility(GONE);
    }

    private void show(View state) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setVisibility(getChildAt(i) == state ? VISIBLE : GONE);
        }
        setVisibility(VISIBLE);
    }

    private TextView label(String text) {
        TextView label = new TextView(getContext());
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        label.setPadding(padding, padding, padding, padding);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(0xFF666666);
        label.setText(text);
        return label;
    }

    private View addCentered(View view) {
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return view;
    }

    public interface OnRetryClickListener {
        void onRetryClick();
    }
}
