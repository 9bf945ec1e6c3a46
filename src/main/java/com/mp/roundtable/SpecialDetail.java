/*
 * Shows one collection: a header with its icon, name and intro above a pull-to-refresh list of its
 * threads, fetched page by page from the server. onCreate, onRefresh and onLoadMore each start a
 * GetSpecialDetail task. Index 1 reloads page 1 and replaces the adapter's list; any other index
 * fetches the next page and appends to it. The task writes the activity's page, nextpage,
 * formhash, name, intro and icon fields on the background thread. onPostExecute then reads them to
 * fill the header and to tell the list whether more pages remain. onActivityResult patches the
 * liked state of the row last clicked in the adapter.
 */
package com.mp.roundtable;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.roundtable.adapter.SpecialDetailAdapter;
import com.mp.roundtable.imageloader.ImageLoader;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.DragListViewFooterGone;
import com.mp.roundtable.utils.EasyProgress;
import com.mp.roundtable.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 一个专题：图标、名称、介绍和专题中的 AMA。
 */
public class SpecialDetail extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener {
	private JSONParser jp;
	private CommonUtil commonUtil;
	private ImageLoader imageLoader;
	private String ctid;
	/**
	 * Last page requested: reset to 1 on refresh, raised by one on load more, and lowered again if
	 * that request fails.
	 */
	private int page = 1;
	/**
	 * Server flag copied from the last response; only "1" means another page exists, and any other
	 * value hides the list footer.
	 */
	private String nextpage = "0";
	/**
	 * Handed to the adapter only when the adapter is first created; later responses update this
	 * field but not the adapter.
	 */
	private String formhash = "";
	/**
	 * Filled from each response and read by the share button, so sharing before the first load
	 * shares empty strings.
	 */
	private String name = "", intro = "", icon = "";
	private List<Map<String, String>> mapList;

	private TextView special_detail_title;
	private DragListViewFooterGone special_detail_listview;
	private EasyProgress special_detail_progress;
	private ImageView special_detail_header_image;
	private TextView special_detail_header_title;
	private TextView special_detail_header_intro;
	private SpecialDetailAdapter specialDetailAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.special_detail);
		PushAgent.getInstance(this).onAppStart();
		// Entry animation; the back button and onBackPressed use the mirror pair on exit.
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		imageLoader = ImageLoader.getInstance();
		ctid = getIntent().getStringExtra("ctid");

		special_detail_title = (TextView) findViewById(R.id.special_detail_title);
		special_detail_listview = (DragListViewFooterGone) findViewById(R.id.special_detail_listview);
		special_detail_listview.setOnRefreshListener(this);
		special_detail_progress = (EasyProgress) findViewById(R.id.special_detail_progress);
		// Inflated without a parent and added as a second header; the list adds its own pull
		// header in its constructor, so this one sits just below it.
		View header = LayoutInflater.from(this).inflate(R.layout.special_detail_header, null);
		special_detail_header_image = (ImageView) header.findViewById(R.id.special_detail_header_image);
		special_detail_header_title = (TextView) header.findViewById(R.id.special_detail_header_title);
		special_detail_header_intro = (TextView) header.findViewById(R.id.special_detail_header_intro);
		special_detail_listview.addHeaderView(header);

		findViewById(R.id.special_detail_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		findViewById(R.id.special_detail_share).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Shares the collection name as title, its intro as content, and the collection's
				// web page address as the link.
				new SharePopup(SpecialDetail.this, name, intro, icon,
						CommonUtil.SERVER_IP + "forum.php?mod=collection&action=view&ctid=" + ctid);
			}
		});
		// With no network no task runs, so the progress view stays visible and the list stays
		// empty until a pull refresh succeeds.
		if (commonUtil.isNetworkAvailable()) {
			new GetSpecialDetail(1).execute();
		}
	}

	@Override
	public void onRefresh() {
		if (commonUtil.isNetworkAvailable()) {
			new GetSpecialDetail(1).execute();
		} else {
			special_detail_listview.onLoadFailed();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			// Index 2 means append; the task works out the page number itself.
			new GetSpecialDetail(2).execute();
		} else {
			special_detail_listview.onLoadFailed();
		}
	}

	class GetSpecialDetail extends AsyncTask<String, String, String> {
		private int index;
		/**
		 * Cleared only when the request returns null, which onPostExecute treats as a network
		 * failure.
		 */
		private boolean Net = true;
		// Each task keeps its own list, so a task started later cannot replace it before this
		// task's onPostExecute.
		private List<Map<String, String>> mapList;

		public GetSpecialDetail(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... args) {
			// Example: after pages 1 and 2 have loaded, page is 2, so a load more asks for page 3,
			// while any refresh goes back to 1.
			page = index == 1 ? 1 : page + 1;
			mapList = new ArrayList<Map<String, String>>();
			String url = CommonUtil.SERVER_IP + "forum.php?mod=collection&action=view&ctid=" + ctid
					+ "&appflag=1&page=" + page;
			JSONObject json = jp.makeHttpRequest(url, "GET", new ArrayList<NameValuePair>());
			// A null response is the only case counted as a failure; a JSON error below still
			// returns normally with whatever rows were collected before it.
			if (json == null) {
				Net = false;
				return null;
			}
			try {
				JSONObject data = json.getJSONObject("data");
				formhash = data.getString("formhash");
				nextpage = data.getString("nextpage");
				name = data.getString("name");
				intro = data.getString("intro");
				// The server address is prepended to the icon path, and likewise to each thread
				// image below.
				icon = CommonUtil.SERVER_IP + data.getString("icon");
				JSONArray list = data.getJSONArray("list");
				for (int i = 0; i < list.length(); i++) {
					JSONObject c = list.getJSONObject(i);
					Map<String, String> map = new HashMap<String, String>();
					map.put("tid", c.getString("tid"));
					map.put("subject", c.getString("subject"));
					map.put("replies", c.getString("replies"));
					map.put("isliked", c.getString("isliked"));
					map.put("liketimes", c.getString("liketimes"));
					map.put("author", c.getString("author"));
					map.put("authorid", c.getString("authorid"));
					// The author photo URL is built locally from authorid at the middle size, not
					// read from the response.
					map.put("authorphoto", commonUtil.getImageUrl(c.getString("authorid"), "middle"));
					map.put("dateline", c.getString("dateline"));
					map.put("image", CommonUtil.SERVER_IP + c.getString("image"));
					map.put("intro", c.getString("intro"));
					mapList.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			special_detail_progress.setVisibility(View.GONE);
			if (!Net) {
				// A failed load more undoes its page increment, e.g. page 3 goes back to 2, so the
				// next attempt asks for page 3 again.
				if (index != 1) {
					page--;
				}
				special_detail_listview.onLoadFailed();
				commonUtil.nonet();
				return;
			}
			// A refresh updates the header and swaps in the new rows; the placeholder is set
			// before loading so the previous bitmap is not left showing.
			if (index == 1) {
				special_detail_title.setText(name);
				special_detail_header_title.setText(name);
				special_detail_header_intro.setText(intro);
				special_detail_header_image.setImageResource(R.drawable.empty_photo);
				imageLoader.loadImage(icon, special_detail_header_image, true);
				if (specialDetailAdapter == null) {
					specialDetailAdapter = new SpecialDetailAdapter(SpecialDetail.this, mapList, formhash);
					special_detail_listview.setAdapter(specialDetailAdapter);
				} else {
					// The adapter keeps reading mList, so assigning the new list and notifying
					// redraws every row.
					specialDetailAdapter.mList = mapList;
					specialDetailAdapter.notifyDataSetChanged();
				}
				special_detail_listview.onRefreshComplete();
			} else {
				// Load more appends only this page's rows to the list the adapter already holds.
				specialDetailAdapter.mList.addAll(mapList);
				specialDetailAdapter.notifyDataSetChanged();
			}
			// Called on both branches, so the footer hides whenever nextpage is anything but "1".
			special_detail_listview.onLoadMoreComplete(!nextpage.equals("1"));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 321 with a clickPosition still inside the list changes a row; the size
		// check covers a list that shrank after a refresh.
		if (resultCode == 321 && specialDetailAdapter != null
				&& specialDetailAdapter.mList.size() > specialDetailAdapter.clickPosition) {
			Map<String, String> row = specialDetailAdapter.mList.get(specialDetailAdapter.clickPosition);
			// The returned isliked and liketimes strings overwrite the row in place, and the list
			// redraws.
			row.put("isliked", data.getStringExtra("isliked"));
			row.put("liketimes", data.getStringExtra("liketimes"));
			specialDetailAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
