package com.elsatia.babyface.view.XListView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elsatia.babyface.util.CommonUtil;

/**
 * A ListView whose header refreshes when pulled down from the top and whose footer loads more,
 * either when the list is pulled up at its end or when the footer's 加载更多 is tapped.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        public void onRefresh();

        public void onLoadMore();
    }

    /**
     * Pulls move the header by the finger's distance divided by this.
     */
    private static final float OFFSET_RADIO = 1.8f;

    private IXListViewListener listener;
    private LinearLayout headerView;
    private TextView headerHintView;
    private TextView headerTimeView;
    private TextView footerView;
    /** Header height (px) past which a released pull refreshes, and pull-up length that loads. */
    private int triggerHeight;
    private float lastY;
    private float pullUpDistance;
    private boolean pullRefreshEnable = true;
    private boolean pullLoadEnable = true;
    private boolean refreshing;
    private boolean loading;

    public XListView(Context context) {
        super(context);
        init(context);
    }

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        triggerHeight = CommonUtil.dipToPix(context, 60);
        setOverScrollMode(OVER_SCROLL_NEVER);

        // A list measures a row of height 0 as wrap_content, so the pulled height is set on the
        // header's content inside a wrapper.
        LinearLayout headerWrapper = new LinearLayout(context);
        headerView = new LinearLayout(context);
        headerView.setOrientation(LinearLayout.VERTICAL);
        headerView.setGravity(Gravity.CENTER);
        headerHintView = new TextView(context);
        headerHintView.setText("下拉刷新");
        headerTimeView = new TextView(context);
        headerTimeView.setTextSize(12);
        headerView.addView(headerHintView);
        headerView.addView(headerTimeView);
        headerWrapper.addView(headerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        addHeaderView(headerWrapper, null, false);

        // Likewise the footer text sits in a wrapper so that hiding it leaves no gap.
        LinearLayout footerWrapper = new LinearLayout(context);
        footerView = new TextView(context);
        footerView.setText("加载更多");
        footerView.setGravity(Gravity.CENTER);
        int padding = CommonUtil.dipToPix(context, 12);
        footerView.setPadding(padding, padding, padding, padding);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLoadMore();
            }
        });
        footerWrapper.addView(footerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        addFooterView(footerWrapper, null, false);
    }

    public void setXListViewListener(IXListViewListener l) {
        listener = l;
    }

    public void setPullRefreshEnable(boolean enable) {
        pullRefreshEnable = enable;
        if (!enable) {
            setHeaderHeight(0);
        }
    }

    public void setPullLoadEnable(boolean enable) {
        pullLoadEnable = enable;
        footerView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    public void stopRefresh() {
        if (refreshing) {
            refreshing = false;
            headerHintView.setText("下拉刷新");
            setHeaderHeight(0);
        }
    }

    public void stopLoadMore() {
        if (loading) {
            loading = false;
            footerView.setText("加载更多");
        }
    }

    public void setRefreshTime(String time) {
        headerTimeView.setText("最后更新：" + time);
    }

    private void setHeaderHeight(int height) {
        ViewGroup.LayoutParams params = headerView.getLayoutParams();
        params.height = Math.max(height, 0);
        headerView.setLayoutParams(params);
    }

    private void startLoadMore() {
        if (pullLoadEnable && !loading && !refreshing) {
            loading = true;
            footerView.setText("正在加载...");
            if (listener != null) {
                listener.onLoadMore();
            }
        }
    }

    /**
     * A closed header has no height, so a list scrolled to its top may start at the first row.
     */
    private boolean isAtTop() {
        return getFirstVisiblePosition() == 0
                || (getFirstVisiblePosition() == 1 && getChildCount() > 0 && getChildAt(0).getTop() >= 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The press may land on a row, which then gets it, so it is noted here.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            lastY = ev.getRawY();
            pullUpDistance = 0;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                float deltaY = ev.getRawY() - lastY;
                lastY = ev.getRawY();
                int headerHeight = headerView.getLayoutParams().height;
                if (pullRefreshEnable && !refreshing && isAtTop() && (headerHeight > 0 || deltaY > 0)) {
                    // At the top, the pull grows the header; the list itself cannot scroll further.
                    setHeaderHeight(headerHeight + (int) (deltaY / OFFSET_RADIO));
                    headerHintView.setText(headerView.getLayoutParams().height > triggerHeight ? "松开刷新数据" : "下拉刷新");
                } else if (deltaY < 0 && getLastVisiblePosition() == getCount() - 1) {
                    pullUpDistance -= deltaY;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!refreshing && headerView.getLayoutParams().height > 0) {
                    if (headerView.getLayoutParams().height > triggerHeight) {
                        refreshing = true;
                        headerHintView.setText("正在刷新...");
                        setHeaderHeight(triggerHeight);
                        if (listener != null) {
                            listener.onRefresh();
                        }
                    } else {
                        setHeaderHeight(0);
                    }
                } else if (pullUpDistance / OFFSET_RADIO > triggerHeight) {
                    startLoadMore();
                }
                break;
        }
        return super.onTouchEvent(ev);
    }
}
