/*
 * Shows a list of special topics that the user can pull to refresh and scroll to load more, filled
 * page by page from the server. onCreate sets up the views and starts the first load. The list
 * view then calls onRefresh and onLoadMore, which start a GetAllSpecial task with index 1 or 2.
 * Each task reads one page into its own list of maps in the background, then either replaces or
 * extends the adapter's data. The page counter and the nextpage flag live on the activity and are
 * shared by every task.
 */
package com.mp.roundtable;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.mp.roundtable.adapter.SpecialListAdapter;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.DragListViewFooterGone;
import com.mp.roundtable.utils.EasyProgress;
import com.mp.roundtable.utils.JSONParser;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpecialList extends Activity implements
		DragListViewFooterGone.OnRefreshLoadingMoreListener {
	private JSONParser jp;
	private CommonUtil commonUtil;

	/**
	 * Number of the last page requested. It is reset to 1 on refresh, raised by one on load-more,
	 * and lowered again when a load-more gets no response.
	 */
	private int page;

	private DragListViewFooterGone special_list_listview;
	private SpecialListAdapter specialListAdapter;
	private EasyProgress special_list_progress;

	private List<Map<String, String>> mapList;
	/**
	 * Server flag copied from each parsed response. onPostExecute compares it with "1" to choose
	 * which value it passes to onLoadMoreComplete.
	 */
	private String nextpage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.special_list);
		PushAgent.getInstance(this).onAppStart();

		nextpage = "0";
		page = 1;

		mapList = new ArrayList<Map<String, String>>();

		initAttr();

		// With no network, no task starts, so the progress view stays visible and the list has no
		// adapter.
		if (commonUtil.isNetworkAvailable()) {
			new GetAllSpecial(1).execute();
		}
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);

		special_list_listview = (DragListViewFooterGone) findViewById(R.id.special_list_listview);
		special_list_listview.setOnRefreshListener(this);
		// The header is added here, before the first task sets an adapter on the list view.
		initHeader();

		special_list_progress = (EasyProgress) findViewById(R.id.special_list_progress);
	}

	private void initHeader() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View header = inflater.inflate(R.layout.all_list_left_header, null);
		special_list_listview.addHeaderView(header);
	}

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetAllSpecial(1).execute();
		} else {
			// Instead of starting a task, reports the failure to the list view.
			special_list_listview.onLoadFailed();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			new GetAllSpecial(2).execute();
		} else {
			special_list_listview.onLoadFailed();
		}
	}

	/** Loads a page of special topics; index 1 reloads from the first page, 2 loads the next page. */
	class GetAllSpecial extends AsyncTask<String, String, String> {
		private int index;

		/**
		 * Becomes false only when the request returns null. A JSON error leaves it true, so
		 * whatever maps were parsed before the error are still shown as a success.
		 */
		private boolean Net = true;

		// Each task keeps its own list, so a task started later cannot replace it before this
		// task's onPostExecute.
		private List<Map<String, String>> mapList;

		public GetAllSpecial(int index) {
			super();
			this.index = index;
		}

		@Override
		protected String doInBackground(String... args) {
			if (index == 1) {
				page = 1;
			} else {
				// The page number advances before the request is made. For example, after pages 1
				// and 2 have loaded, load-more asks for page 3. A failed load-more steps it back.
				page = page + 1;
			}
			mapList = new ArrayList<Map<String, String>>();

			List<NameValuePair> nvp = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP
					+ "forum.php?mod=collection&op=specialtopic&appflag=1" + "&page=" + page;
			// The parameter list is empty and the page travels in the query string. For example,
			// page 3 requests "...specialtopic&appflag=1&page=3".
			JSONObject json_object = jp.makeHttpRequest(url, "GET", nvp);
			if (json_object != null) {
				try {
					JSONObject jo = json_object.getJSONObject("data");
					nextpage = jo.getString("nextpage");
					JSONArray jsonArray = jo.getJSONArray("list");
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject item = jsonArray.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("ctid", item.getString("ctid"));
						map.put("name", item.getString("name"));
						// The icon value is joined after SERVER_IP to build the full image
						// address.
						map.put("icon",CommonUtil.SERVER_IP + item.getString("icon"));
						mapList.add(map);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Net = false;
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (special_list_progress.getVisibility() == View.VISIBLE) {
				special_list_progress.setVisibility(View.GONE);
			}

			if (Net) {
				if (index == 1) {
					if (specialListAdapter == null) {
						specialListAdapter = new SpecialListAdapter(
								SpecialList.this, mapList);
						special_list_listview.setAdapter(specialListAdapter);
					} else {
						// A refresh swaps in this task's new list rather than clearing the old
						// one.
						specialListAdapter.mList = mapList;
						specialListAdapter.notifyDataSetChanged();
					}
					special_list_listview.onRefreshComplete();
				} else {
					// Load-more appends this page to the list the adapter already holds.
					specialListAdapter.mList.addAll(mapList);
					specialListAdapter.notifyDataSetChanged();
				}

				// For example, nextpage "1" calls onLoadMoreComplete(false), and any other value
				// such as "0" calls it with true.
				if (nextpage.equals("1")) {
					special_list_listview.onLoadMoreComplete(false);
				} else {
					special_list_listview.onLoadMoreComplete(true);
				}

			} else {
				// A refresh needs no rollback because it has already set page back to 1.
				if (index != 1) {
					page--;
				}
				special_list_listview.onLoadFailed();
				commonUtil.nonet();
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The null check covers the case where the progress view was never looked up.
		if (special_list_progress!=null) {
			if (special_list_progress.getVisibility()==View.VISIBLE) {
				special_list_progress.setVisibility(View.GONE);
			}
		}
	}
}
