/*
 * Shows one category's article list, identified by the cid passed to newInstance and paged through
 * the MobAPI WxArticle searchArticleList call. The fragment is itself that call's callback:
 * onSuccess turns the returned maps into NewsModel rows, replacing the rows on page 1 and
 * appending otherwise, while onError steps pageIndex back after a failed load-more.
 * Pull-to-refresh resets to page 1 and load-more moves one page on. The state view shows loading,
 * empty, retry or content depending on whether any rows exist.
 */
package com.elsatia.babyface.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.elsatia.babyface.R;
import com.elsatia.babyface.adapter.NewsAdapter;
import com.elsatia.babyface.model.NewsModel;
import com.elsatia.babyface.util.ToastUtil;
import com.elsatia.babyface.view.XListView.XListView;
import com.github.nukc.stateview.StateView;
import com.mob.mobapi.API;
import com.mob.mobapi.APICallback;
import com.mob.mobapi.MobAPI;
import com.mob.mobapi.apis.WxArticle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SingleNewsFragment extends BaseFragment implements XListView.IXListViewListener, APICallback {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String cid;
    private String cname;
    private int pageIndex;
    private static final int PAGE_SIZE = 20;
    private XListView newsListView;
    private NewsAdapter newsAdapter;
    private ArrayList<Object> newsData;
    private StateView mStateView;

    public SingleNewsFragment() {
        // Required empty public constructor
    }

    /**
     * The values travel in the arguments bundle so they survive the system recreating the
     * fragment; onCreate reads them back under the same keys.
     */
    public static SingleNewsFragment newInstance(String cid, String cname) {
        SingleNewsFragment fragment = new SingleNewsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, cid);
        args.putString(ARG_PARAM2, cname);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, cid stays null and is still passed to the request.
        if (getArguments() != null) {
            cid = getArguments().getString(ARG_PARAM1);
            cname = getArguments().getString(ARG_PARAM2);
        }

        // The first request asks for page 1, so that onSuccess replaces the rows only on page 1.
        pageIndex = 1;
        newsData = new ArrayList<>();
        newsAdapter = new NewsAdapter(getContext(), newsData);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_single_news, container, false);

        newsListView = view.findViewById(R.id.listview_news_content);
        newsListView.setPullRefreshEnable(true);
        newsListView.setPullLoadEnable(true);
        newsListView.setXListViewListener(this);
        newsListView.setAdapter(newsAdapter);

        // Retry reruns the request for the current pageIndex.
        mStateView = StateView.inject(view);
        mStateView.setOnRetryClickListener(new StateView.OnRetryClickListener() {
            @Override
            public void onRetryClick() {
                reqNewsData();
            }
        });

        reqNewsData();
        return view;
    }

    @Override
    public void onRefresh() {
        pageIndex = 1;
        reqNewsData();
    }

    @Override
    public void onLoadMore() {
        // Raised before the request so onSuccess appends; onError lowers it again if the page
        // fails.
        pageIndex++;
        reqNewsData();
    }

    @Override
    public void onSuccess(API api, int action, Map<String, Object> map) {
        if (pageIndex == 1) {
            newsData.clear();
        }

        // The payload is nested as result, then list, holding a list of maps. Serializing that
        // list to JSON text and parsing it back into NewsModel objects maps the fields by
        // NewsModel's JSON names.
        Map result = (Map)map.get("result");
        ArrayList<HashMap<String, Object>> newsArr = (ArrayList<HashMap<String, Object>>)result.get("list");
        final List<NewsModel> newsList = JSONArray.parseArray(JSON.toJSONString(newsArr), NewsModel.class);
        newsData.addAll(newsList);
        newsAdapter.notifyDataSetChanged();
        resetListViewState();

        // An empty page means there are no further results, so load-more is turned off; any
        // other page turns it back on.
        if (newsList.size() == 0) {
            newsListView.setPullLoadEnable(false);
        } else {
            newsListView.setPullLoadEnable(true);
        }

        if (newsData.size() == 0) {
            mStateView.showEmpty();
        } else {
            mStateView.showContent();
        }
    }

    @Override
    public void onError(API api, int action, Throwable throwable) {
        ToastUtil.show("获取数据失败，请检查网络后重试");
        resetListViewState();
        // A failed load-more asks for the same page next time.
        if (pageIndex > 1) {
            pageIndex--;
        }

        // The retry view appears only when nothing is on screen. Otherwise the toast alone reports
        // the failure and the existing rows stay.
        if (newsData.size() == 0) {
            mStateView.showRetry();
        }

    }

    private void reqNewsData() {
        // The full-screen loading state only covers an empty list, so paging keeps the current
        // rows visible.
        if (newsData.size() == 0) {
            mStateView.showLoading();
        }

        WxArticle wxArticle = (WxArticle) MobAPI.getAPI("WxArticle");
        wxArticle.searchArticleList(cid, pageIndex, PAGE_SIZE, this);
    }

    /**
     * Stops whichever indicator is running and stamps the refresh-time label.
     */
    private void resetListViewState() {
        newsListView.stopRefresh();
        newsListView.stopLoadMore();
        newsListView.setRefreshTime("刚刚");
    }

}
