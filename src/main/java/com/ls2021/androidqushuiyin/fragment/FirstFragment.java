/*
 * A lazily loaded fragment showing a one-column list of size entries with pull-to-refresh. getData
 * calls request with ACTION_GET_TYPE_DATA, and doInBackground answers it with
 * action.getSizeOrColor(0, page, pagesize). onSuccess parses the returned JSON array string into
 * SizeEntity rows in items, which the adapter displays and the span lookup indexes. isLoadingData
 * blocks a second request until onSuccess or onFailure clears it, page picks which page is
 * fetched, and layout_nodate is shown when there is nothing to list.
 */
package com.ls2021.androidqushuiyin.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ls2021.androidqushuiyin.R;
import com.ls2021.androidqushuiyin.adapter.multitype.MultiTypeAdapter;
import com.ls2021.androidqushuiyin.adapter.multitype.OnLoadMoreListener;
import com.ls2021.androidqushuiyin.util.StatusBarCompat;
import com.ls2021.androidqushuiyin.util.entity.LoadingBean;
import com.ls2021.androidqushuiyin.util.entity.LoadingEndBean;
import com.ls2021.androidqushuiyin.util.entity.LoadingEndViewBinder;
import com.ls2021.androidqushuiyin.util.entity.LoadingViewBinder;
import com.ls2021.androidqushuiyin.util.entity.SizeEntity;
import com.ls2021.androidqushuiyin.util.entity.SizeViewBinder;
import com.ls2021.androidqushuiyin.util.network.http.HttpException;
import com.ls2021.androidqushuiyin.widgets.MyPaddingDecoration;
import com.ls2021.androidqushuiyin.widgets.RecyclerViewNoBugGridLayoutManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirstFragment  extends BaseAsyncLazyFragment implements SwipeRefreshLayout.OnRefreshListener {

	// 请求尺寸列表的动作编号
	private static final int ACTION_GET_TYPE_DATA = 65537;

	protected SwipeRefreshLayout swipeRefreshLayout;
	protected RecyclerView recyclerView;
	protected  MultiTypeAdapter adapter;
	/**
	 * True only after a non-empty page has been added; every result or failure resets it to false
	 * first.
	 */
	protected boolean canLoadMore= false;
	/**
	 * Guards against overlapping requests: set right after getData and cleared at the start of
	 * onSuccess and onFailure.
	 */
	protected boolean isLoadingData = false;
	/**
	 * Backing list for the adapter and for the span lookup, so a grid position is an index into
	 * this list.
	 */
	List<Object> items = new ArrayList<>();
	/**
	 * 1-based page number; the first load and refresh reset it to 1, and doLoadDataAgain advances
	 * it.
	 */
	private  int page=1;
	/**
	 * Requested page size, passed as the third argument to getSizeOrColor.
	 */
	private int pagesize = 1000;
	private View layout_nodate;

	public static Fragment newInstance() {
		return new FirstFragment();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_home;
	}

	@Override
	protected void initView() {
		layout_nodate = findView(R.id.layout_nodate);
		recyclerView = (RecyclerView) findView(R.id.recycler_view);
		recyclerView.setHasFixedSize(true);
		swipeRefreshLayout = (SwipeRefreshLayout) findView(R.id.refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(this);

		adapter = new MultiTypeAdapter();
		adapter.register(SizeEntity.class, new SizeViewBinder());
		adapter.register(LoadingBean.class, new LoadingViewBinder());
		adapter.register(LoadingEndBean.class, new LoadingEndViewBinder());

		// SPAN_COUNT is 1, so every row, loading footer and end footer fills the full width; the
		// lookup returns SPAN_COUNT for all three kinds.
		final GridLayoutManager layoutManager = new  RecyclerViewNoBugGridLayoutManager(getActivity(), SPAN_COUNT);
		layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				Object item = items.get(position);
				if (item instanceof LoadingBean) {
					return SPAN_COUNT;

				} else if (item instanceof LoadingEndBean) {
					return SPAN_COUNT;

				} else {
					return SPAN_COUNT;
				}
			}
		});

		recyclerView.setLayoutManager(layoutManager);
		recyclerView.addItemDecoration(new MyPaddingDecoration(getActivity()));
		recyclerView.setAdapter(adapter);

		recyclerView.addOnScrollListener(new OnLoadMoreListener() {
			@Override
			public void onLoadMore() {

			}
		});
		layout_nodate.setVisibility(View.GONE);
		// The first load runs 600 ms later and sets isLoadingData only after getData has issued
		// the request; the check skips this load if one is already pending.
		if(!isLoadingData){
			new Handler().postDelayed(new Runnable() {
				public void run() {
					page = 1;
					getData();
					isLoadingData = true;
				}
			}, 600);
		}
	}

	@Override
	protected void initData() {

	}

	private static final int SPAN_COUNT = 1;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setStatusBar();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Status bar colors are reapplied each time the fragment is shown again after being
		// hidden.
		if (!hidden) {
			setStatusBar();
		}
	}

	private void setStatusBar() {
		StatusBarCompat.setStatusBarColor(getActivity(), Color.WHITE);
		StatusBarCompat.changeToLightStatusBar(getActivity());
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	//显示加载
	public void onShowLoading() {
		// Posting queues the change on the view's message queue, so it runs on the UI thread after
		// pending layout work and can be called from any thread.
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(true);
			}
		});
	}

	//取消加载
	public void onHideLoading() {
		swipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				swipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh restarts at page 1 and is ignored while a request is in flight;
		// onSuccess or onFailure turn the indicator off.
		if(!isLoadingData){
			onShowLoading();
			page = 1;
			getData();
			isLoadingData = true;
		}
	}

	/**
	 * 加载下一页数据
	 *
	 */
	public void doLoadDataAgain() {
		if(!isLoadingData){
			// A LoadingBean footer row appears at once and the next page is requested a second
			// later; onSuccess removes the footer, or onShowNoMore replaces it.
			items.add(new LoadingBean());
			adapter.setItems(items);
			adapter.notifyDataSetChanged();

			new Handler().postDelayed(new Runnable() {
				public void run() {
					page = page+1;
					getData();
					isLoadingData = true;
				}
			}, 1000);
		}
	}


	@Override
	public Object doInBackground(int actionId, String key_name) throws HttpException {
		switch (actionId) {
			case ACTION_GET_TYPE_DATA:
				// page and pagesize are read when this runs, so page has to be updated before
				// getData, as every caller here does.
				return action.getSizeOrColor(0,page,pagesize);
			default:
		}
		return null;
	}

	@Override
	public void onSuccess(int actionId, Object ev_result) {
		try {
			// Flags and the refresh indicator are reset before the result is examined, so a later
			// parse error still leaves the fragment ready for another request.
			isLoadingData = false;
			canLoadMore = false;
			onHideLoading();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(ev_result !=null){
			switch (actionId) {
				case ACTION_GET_TYPE_DATA:
					String json = ((String)ev_result);
					try {
						JSONArray jsonarray = new JSONArray(json);
						// Page 1 replaces the list; later pages append to it. The adapter shares the
						// list, so it is told at once.
						if(page ==1){
							items.clear();
							adapter.notifyDataSetChanged();
						}
						// An empty array ends paging. On page 1 the list was just cleared, so
						// onShowNoMore finds it empty and shows layout_nodate.
						if(jsonarray.length() ==0){//空数据
							onShowNoMore();

						}else{
							// Drops the trailing LoadingBean footer before new rows are appended;
							// the size check requires at least one real row ahead of it.
							if(items.size() >1 && items.get(items.size() - 1) instanceof LoadingBean){
								items.remove(items.size() - 1);
							}
							for(int index=0;index<jsonarray.length();index++){
								JSONObject data = jsonarray.getJSONObject(index);
								SizeEntity sizeEntity = new SizeEntity();
								// Each object needs "id", "name" and "size". getString throws on a
								// missing key, which the catch below prints, stopping the loop;
								// rows added so far stay in items.
								sizeEntity.setId(data.getString("id"));
								sizeEntity.setName(data.getString("name"));
								sizeEntity.setSize(data.getString("size"));
								items.add(sizeEntity);

							}
							adapter.setItems(items);
							adapter.notifyDataSetChanged();
							layout_nodate.setVisibility(View.GONE);
							canLoadMore =true;

						}
					} catch (Exception e) {
						e.printStackTrace();

					}

					break;
				default:
					break;
			}
		}else{
			// A null result, as doInBackground returns for any unmatched action id, shows the
			// empty-state layout.
			layout_nodate.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onFailure(int actionId, int errorNo, Object ev) {
		try {
			isLoadingData = false;
			canLoadMore = false;
			onHideLoading();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any failure shows the empty-state layout, whichever page was requested.
		layout_nodate.setVisibility(View.VISIBLE);

	}


	/**
	 * 显示数据已经全部加载完毕的样式
	 */
	public void onShowNoMore() {
		// A trailing loading footer becomes an end marker, e.g. [A, B, Loading] turns into [A, B,
		// End]; an empty list shows the empty-state layout instead.
		if(items.size() >1 && items.get(items.size() - 1) instanceof LoadingBean){
			items.remove(items.size() - 1);
			items.add(new LoadingEndBean());
			adapter.notifyDataSetChanged();
		}else if(items.size() ==0){
			layout_nodate.setVisibility(View.VISIBLE);
		}
		canLoadMore = false;
	}

	/**
	 * 请求尺寸列表
	 */
	public void getData() {
		// The only entry point for loading; the result comes back in onSuccess or onFailure with
		// the same action id.
		request(ACTION_GET_TYPE_DATA);
	}

}
