/*
 * Shows a pull-to-refresh, paged ranking list fetched through KVApiUtil.queryBeautyFace, with
 * native ad rows spliced into the same list. Each request's callback posts its work through
 * runOnUiThread, where page 1 replaces the rows, later pages append, and every response then asks
 * for more ads when needShowAd() allows. Ads come back in onADLoaded, which inserts one as a
 * FaceScoreModel flagged as an ad and records its row in mAdViewPositionMap, so onADClosed can
 * remove it and shift the other recorded rows. pageIndex is shared by the refresh, load-more and
 * callback paths, and it is stepped back when a load-more brings nothing.
 */
package com.elsatia.babyface.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.elsatia.babyface.R;
import com.elsatia.babyface.adapter.RankAdapter;
import com.elsatia.babyface.model.FaceScoreModel;
import com.elsatia.babyface.util.CommonUtil;
import com.elsatia.babyface.util.KVApiUtil;
import com.elsatia.babyface.util.ToastUtil;
import com.elsatia.babyface.view.XListView.XListView;
import com.github.nukc.stateview.StateView;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class RankFragment extends BaseFragment implements XListView.IXListViewListener, NativeExpressAD.NativeExpressADListener {

    /**
     * 插入广告间隔
     */
    private static final int AD_INDEX_PER = 8;

    /**
     * 起始页数
     */
    private static final int PAGE_INDEX = 1;

    /**
     * Maps each inserted ad view to its row index in rankData. Page 1 clears it together with the
     * rows, and onADClosed reads it and shifts it.
     */
    private HashMap<NativeExpressADView, Integer> mAdViewPositionMap; //广告view在列表中的位置
    private NativeExpressAD mADManager;
    /**
     * Kept for the fragment's lifetime and only ever grown, so that onDestroy can release its
     * views.
     */
    private List<NativeExpressADView> mAdViewList;

    /**
     * The page currently requested, starting at PAGE_INDEX. It is raised before a load-more
     * request and lowered by one when that request fails or returns no list, so it never drops
     * below PAGE_INDEX.
     */
    private int pageIndex;
    private static final int PAGE_SIZE = 20;
    private XListView rankListView;
    private RankAdapter rankAdapter;
    /**
     * Rows shown by rankAdapter, mixing FaceScoreModel results with ad rows, which is why it holds
     * Object.
     */
    private ArrayList<Object> rankData;
    private StateView mStateView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageIndex = PAGE_INDEX;
        rankData = new ArrayList<>();
        // The adapter is created once here over rankData. Later code only mutates that list and
        // then follows with notifyDataSetChanged.
        rankAdapter = new RankAdapter(getContext(), rankData);
        mAdViewPositionMap = new HashMap<>();
        mAdViewList = new ArrayList<>();
        // The ad manager is set up before any view exists, because each response ends by calling
        // loadNativeExpressAD, which uses it.
        initNativeExpressAD();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_rank, container, false);

        rankListView = view.findViewById(R.id.listview_rank_content);
        rankListView.setPullRefreshEnable(true);
        rankListView.setPullLoadEnable(true);
        rankListView.setXListViewListener(this);
        rankListView.setAdapter(rankAdapter);

        // Retry taps on the state view rerun the request for the current pageIndex.
        mStateView = StateView.inject(view);
        mStateView.setOnRetryClickListener(new StateView.OnRetryClickListener() {
            @Override
            public void onRetryClick() {
                reqRankData();
            }
        });

        // Every view creation sends a request for whatever page pageIndex holds at that moment.
        reqRankData();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mAdViewList holds every batch that onADLoaded received.
        if (mAdViewList != null) {
            for (NativeExpressADView view : mAdViewList) {
                view.destroy();
            }
        }
    }

    @Override
    public void onRefresh() {
        // Resetting to PAGE_INDEX makes the response clear both the rows and the ad positions
        // before adding the new page.
        pageIndex = PAGE_INDEX;
        reqRankData();
    }

    @Override
    public void onLoadMore() {
        CommonUtil.mobEvent("Action_FeedLoadPage");
        // Raised before the request so the callback sees the page it is handling; the failure
        // paths undo it.
        pageIndex++;
        reqRankData();
    }

    private void reqRankData() {

        // The full-screen loading state only covers an empty list. When rows are present, refresh
        // and load-more keep them visible and rely on the list's own header and footer indicators.
        if (rankData.size() == 0) {
            mStateView.showLoading();
        }
        KVApiUtil.queryBeautyFace(pageIndex, PAGE_SIZE, new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.show("获取数据失败，请检查网络后重试");
                        resetListViewState();
                        // A failed load-more asks for the same page next time.
                        if (pageIndex > PAGE_INDEX) {
                            pageIndex--;
                        }

                        if (rankData.size() == 0) {
                            mStateView.showRetry();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // The body is read here, off the main thread; null when reading it failed.
                String body = null;
                try {
                    body = response.body().string();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                final String responseStr = body;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // pageIndex is read when the response is handled on the main thread, not
                        // when the request was sent, so a refresh started in between changes which
                        // branch runs.
                        if (pageIndex == PAGE_INDEX) {
                            rankData.clear();
                            mAdViewPositionMap.clear();
                        }

                        List<FaceScoreModel> rankList = null;
                        if (responseStr != null && responseStr.length() > 0) {
                            try {
                                // The list is read from the results field of the top-level JSON
                                // object. A missing or empty field leaves rankList null.
                                String resultStr = JSON.parseObject(responseStr).getString("results");
                                if (resultStr != null && resultStr.length() > 0) {
                                    rankList = JSON.parseArray(resultStr, FaceScoreModel.class);
                                }
                            } catch (JSONException e) {
                                // An error page or other text that is not the list leaves rankList null.
                                e.printStackTrace();
                            }
                        }
                        if (rankList != null) {
                            rankData.addAll(rankList);
                        } else if (pageIndex > PAGE_INDEX) {
                            // A load-more whose answer held no list asks for the same page next time.
                            pageIndex--;
                        }
                        rankAdapter.notifyDataSetChanged();
                        resetListViewState();

                        // Only a list that parsed and held no items switches load-more off. A null
                        // list, from a failed read or parse, keeps load-more on so the user can
                        // try again.
                        if (rankList != null && rankList.size() == 0) {
                            rankListView.setPullLoadEnable(false);
                        } else {
                            rankListView.setPullLoadEnable(true);
                        }

                        if (rankData.size() == 0) {
                            mStateView.showEmpty();
                        } else {
                            mStateView.showContent();
                        }

                        // Runs after every response, even an empty or unreadable one, so each page
                        // handled may add one more ad row.
                        loadNativeExpressAD();
                    }
                });
            }
        });
    }

    /**
     * Stops both indicators whichever gesture started the request, and sets the refresh label to
     * the just-now text.
     */
    private void resetListViewState() {
        rankListView.stopRefresh();
        rankListView.stopLoadMore();
        rankListView.setRefreshTime("刚刚");
    }

    /* 广告部分 */

    private void initNativeExpressAD() {
        ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);
        // Registers this fragment as the listener, so onADLoaded and the other ad callbacks below
        // arrive here.
        mADManager = new NativeExpressAD(getActivity(), adSize, "YOUR_NATIVE_AD_POS_ID", this);
        mADManager.setVideoOption(new VideoOption.Builder()
                .setAutoPlayPolicy(VideoOption.AutoPlayPolicy.ALWAYS)
                .setAutoPlayMuted(true) // 自动播放时为静音
                .build());
        mADManager.setVideoPlayPolicy(VideoOption.VideoPlayPolicy.AUTO);
    }

    private void loadNativeExpressAD() {
        if (needShowAd()) {
            // Asks the SDK for three ad views per call. onADLoaded inserts only one of them; the
            // rest are only kept so they can be destroyed later.
            mADManager.loadAD(3);
        }
    }

    @Override
    public void onADLoaded(List<NativeExpressADView> adList) {
        mAdViewList.addAll(adList);

        if (adList.size() > 0) {
            // Places the ad AD_INDEX_PER rows above the end of the list, or just before the last
            // row when the list is shorter. For example, 20 rows give position 12, and 5 rows give
            // -3, which is replaced by 4. An empty list gives -1, fails the check below, and
            // nothing is inserted.
            int position = rankData.size() - AD_INDEX_PER;
            if (position <= 0) {
                position = rankData.size() - 1;
            }

            if (position < rankData.size() && position >= 0) {
                // Picks one view using CommonUtil.randomNumber, bounded by 0 and the last index of
                // this batch.
                NativeExpressADView adItem = adList.get(CommonUtil.randomNumber(0, adList.size() - 1));
                FaceScoreModel adModel = new FaceScoreModel();
                adModel.setAD(true);
                adModel.setAdPosition(position);
                adModel.setAdView(adItem);
                // Inserting moves the later rows down by one, and rankData.size() now counts this
                // ad row, which feeds into the next batch's position.
                rankData.add(position, adModel);
                mAdViewPositionMap.put(adItem, position); // 把每个广告在列表中位置记录下来
            }
        }
        rankAdapter.notifyDataSetChanged();
    }

    @Override
    public void onADExposure(NativeExpressADView adView) {
        CommonUtil.mobEvent("Ad_Feed_Show");
    }

    @Override
    public void onADClicked(NativeExpressADView adView) {
        CommonUtil.mobEvent("Ad_Feed_Click");
    }

    @Override
    public void onADClosed(NativeExpressADView adView) {
        CommonUtil.mobEvent("Ad_Feed_Close");
        if (rankData != null && rankAdapter != null) {
            // Uses the row recorded at insertion, as shifted by earlier closes. For example, with
            // ads recorded at 12 and 30, closing the one at 12 removes row 12, and the loop below
            // moves the other entry to 29.
            int removeIndex = mAdViewPositionMap.get(adView); // 获取要删除广告view的位置
            rankData.remove(removeIndex); // 删除列表中的广告view
            rankAdapter.notifyDataSetChanged();

            mAdViewPositionMap.remove(adView);
            // The rows after the removed one move up by one, the other ads' rows with them.
            for (Map.Entry<NativeExpressADView, Integer> entry : mAdViewPositionMap.entrySet()) {
                if (entry.getValue() > removeIndex) {
                    entry.setValue(entry.getValue() - 1);
                }
            }
        }
    }

    @Override
    public void onADLeftApplication(NativeExpressADView adView) {

    }

    @Override
    public void onADOpenOverlay(NativeExpressADView adView) {

    }

    @Override
    public void onADCloseOverlay(NativeExpressADView adView) {

    }

    @Override
    public void onNoAD(AdError error) {
    }

    @Override
    public void onRenderFail(NativeExpressADView nativeExpressADView) {
        CommonUtil.mobEvent("Ad_Feed_Faild");
    }

    @Override
    public void onRenderSuccess(NativeExpressADView adView) {
    }
}
