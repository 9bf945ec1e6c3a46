/*
 * Shows a user's AMA threads in a list that supports pull-to-refresh and load more. The intent's
 * "title" extra picks the list (started, joined or followed), and an optional "uid" extra picks
 * another user's list over the viewer's own; initAttr fixes the base url from both. The list view
 * calls onRefresh and onLoadMore, which start GetAskList with index 1 or 2. That task moves the
 * shared page counter, fetches url plus page, parses each item into a string map, and then either
 * replaces or extends the adapter's list. onActivityResult patches the like state of the row the
 * adapter records as clicked.
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.mp.roundtable.adapter.AllListAdapter;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.DragListViewFooterGone;
import com.mp.roundtable.utils.EasyProgress;
import com.mp.roundtable.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAskList extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener {

	/**
	 * Created in initAttr, not in a field initializer, so it is null until onCreate has run
	 * initAttr.
	 */
	private CommonUtil commonUtil;
	private JSONParser jp;
	private AllListAdapter allListAdapter;

	private List<Map<String, String>> mapList = new ArrayList<Map<String, String>>();

	private ImageView my_ask_list_back;
	private TextView my_ask_list_title;
	private TextView my_ask_list_nodata;
	private DragListViewFooterGone my_ask_list_listview;
	private EasyProgress my_ask_list_progress;

	// list address without the page number, which is appended per request
	private String url = "";
	private String formhash = "";
	/**
	 * Empty means the viewer's own lists; it is set from the "uid" extra when that is present.
	 */
	private String otherUid = "";
	/**
	 * Copied from the last response that parsed; in onPostExecute the string "1" leads to
	 * onLoadMoreComplete(false) and any other value to true.
	 */
	private String nextpage = "";
	/**
	 * Current page, shared by every GetAskList task: set to 1 on refresh, incremented on load
	 * more, and stepped back if that load fails.
	 */
	private int page = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_ask_list);
		overridePendingTransition(R.anim.right_to_center,
				R.anim.center_to_left);

		PushAgent mPushAgent = PushAgent.getInstance(this);
		mPushAgent.onAppStart();

		initAttr();

		// Without a network no first load starts, so the empty-list text is never shown and the
		// progress view keeps the state the layout gives it.
		if (commonUtil.isNetworkAvailable()) {
			new GetAskList(1).execute();
		}
	}

	private void initAttr() {

		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);

		String title = getIntent().getStringExtra("title");

		if (getIntent().getStringExtra("uid") != null) {
			otherUid = getIntent().getStringExtra("uid");
		}

		my_ask_list_back = (ImageView) findViewById(R.id.my_ask_list_back);
		my_ask_list_title = (TextView) findViewById(R.id.my_ask_list_title);
		my_ask_list_title.setText(title);

		my_ask_list_nodata = (TextView) findViewById(R.id.my_ask_list_nodata);

		my_ask_list_listview = (DragListViewFooterGone) findViewById(R.id.my_ask_list_listview);
		my_ask_list_listview.setOnRefreshListener(this);

		my_ask_list_progress = (EasyProgress) findViewById(R.id.my_ask_list_progress);

		// The three titles differ only in the do= value; a non-empty otherUid adds uid= to the
		// address and switches to third-person empty-list text. A title matching none of the three
		// leaves url empty. Every address ends in page= so that GetAskList can append the number.
		if (title.equals("发起的")) {
			if (otherUid.equals("")){
				url = CommonUtil.SERVER_IP
						+ "home.php?mod=space&do=threadaskmeanything&from=space&appflag=1&page=";
				my_ask_list_nodata.setText("你还没有发起的AMA");
			}else{
				url = CommonUtil.SERVER_IP
						+ "home.php?mod=space&uid="
						+otherUid
						+"&do=threadaskmeanything&from=space&appflag=1&page=";
				my_ask_list_nodata.setText("TA 还没有发起过任何AMA哦");
			}
		} else if (title.equals("参与的")) {
			if (otherUid.equals("")){
				url = CommonUtil.SERVER_IP
						+ "home.php?mod=space&do=threadaskmeanythingattend&from=space&appflag=1&page=";
				my_ask_list_nodata.setText("你还没有参与的AMA");
			}else{
				url = CommonUtil.SERVER_IP
						+ "home.php?mod=space&uid="
						+otherUid
						+"&do=threadaskmeanythingattend&from=space&appflag=1&page=";
				my_ask_list_nodata.setText("TA 还没有参与过任何AMA哦");
			}
		} else if (title.equals("关注的")) {
			if (otherUid.equals("")){
				url = CommonUtil.SERVER_IP
						+ "home.php?mod=space&do=threadaskmeanythinglike&from=space&appflag=1&page=";
				my_ask_list_nodata.setText("你还没有关注的AMA");
			}else{
				url = CommonUtil.SERVER_IP
						+ "home.php?mod=space&uid="
						+ otherUid
						+ "&do=threadaskmeanythinglike&from=space&appflag=1&page=";
				my_ask_list_nodata.setText("TA 还没有关注过任何AMA哦");
			}
		}

		my_ask_list_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyAskList.this.finish();
				overridePendingTransition(R.anim.left_to_center,
						R.anim.center_to_right);
			}
		});
	}

	/**
	 * A result with code 321 carries "liketimes" and "isliked" extras, which are written into the
	 * row at the adapter's clickPosition before the list is redrawn. The size check skips the
	 * update when that position no longer exists, for example when a refresh replaced ten rows
	 * with three and clickPosition is 7.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == 321) {
			String liketimes = data.getStringExtra("liketimes");
			String isliked = data.getStringExtra("isliked");

			if (allListAdapter != null
					&& allListAdapter.mList.size() > allListAdapter.clickPosition) {
				allListAdapter.mList.get(allListAdapter.clickPosition).put(
						"isliked", isliked);
				allListAdapter.mList.get(allListAdapter.clickPosition).put(
						"liketimes", liketimes);

				allListAdapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Loads one page in the background and applies it on the UI thread. Net goes false only when
	 * makeHttpRequest returns null. A JSON error keeps Net true along with the items parsed before
	 * it, so that page is shown partly filled or empty rather than reported as a network failure.
	 */
	class GetAskList extends AsyncTask<String, String, String> {

		private boolean Net = true;

		private int index;

		// Each task keeps its own list, so a task started later cannot replace it before this
		// task's onPostExecute.
		private List<Map<String, String>> mapList;

		public GetAskList(int index) {
			this.index = index;
		}

		@Override
		protected String doInBackground(String... args) {

			// index 1 restarts from the first page. Any other value fetches the next one, e.g.
			// after pages 1 and 2, load more asks for page 3. A failed load more steps it back.
			if (index == 1) {
				page = 1;
			} else {
				page++;
			}

			mapList = new ArrayList<Map<String, String>>();

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// page is an int, so url + page gives, for example, "...&page=3".
			JSONObject json = jp.makeHttpRequest(url + page, "GET", params);
			if (json == null) {
				Net = false;
			} else {
				try {

					JSONObject jsonData = json.getJSONObject("data");
					// Each response's formhash overwrites the field, but the adapter receives it
					// only when onPostExecute first creates the adapter.
					formhash = jsonData.getString("formhash");
					nextpage = jsonData.getString("nextpage");

					JSONArray list = jsonData.getJSONArray("list");

					for (int i = 0; i < list.length(); i++) {
						JSONObject c = list.getJSONObject(i);

						Map<String, String> mapAdd = new HashMap<String, String>();
						mapAdd.put("tid", c.getString("tid"));
						mapAdd.put("subject", c.getString("subject"));
						mapAdd.put("replies", c.getString("replies"));
						mapAdd.put("isliked", c.getString("isliked"));
						mapAdd.put("liketimes", c.getString("liketimes"));
						mapAdd.put("author", c.getString("author"));
						mapAdd.put("authorid", c.getString("authorid"));
						// The photo address is built locally from the author id rather than read
						// from the item. The image path from the server is made absolute by
						// prefixing SERVER_IP.
						mapAdd.put("authorphoto", commonUtil.getImageUrl(
								c.getString("authorid"), "middle"));
						mapAdd.put("dateline", c.getString("dateline"));
						mapAdd.put("image", CommonUtil.SERVER_IP
								+ c.getString("image"));
						mapAdd.put("intro", c.getString("intro"));
						mapList.add(mapAdd);
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// The progress view is hidden after the first load that completes, whether it
			// succeeded or not.
			if (my_ask_list_progress.getVisibility() == View.VISIBLE) {
				my_ask_list_progress.setVisibility(View.GONE);
			}

			if (Net) {

				// A refresh swaps in the new list and toggles the empty-list text; load more
				// appends to the adapter's existing list and leaves that text alone.
				if (index == 1) {
					if (mapList.size() == 0) {
						my_ask_list_nodata.setVisibility(View.VISIBLE);
					} else {
						my_ask_list_nodata.setVisibility(View.GONE);
					}

					if (allListAdapter == null) {
						allListAdapter = new AllListAdapter(MyAskList.this,
								mapList, formhash);
						my_ask_list_listview.setAdapter(allListAdapter);
					} else {
						allListAdapter.mList = mapList;
						allListAdapter.notifyDataSetChanged();
					}

					// Only the refresh path calls onRefreshComplete; both paths then report
					// load-more state below.
					my_ask_list_listview.onRefreshComplete();
				} else {
					allListAdapter.mList.addAll(mapList);
					allListAdapter.notifyDataSetChanged();
				}

				if (nextpage.equals("1")) {
					my_ask_list_listview.onLoadMoreComplete(false);
				} else {
					my_ask_list_listview.onLoadMoreComplete(true);
				}

			} else {
				// Undoes the increment from doInBackground so the next load more asks for the same
				// page: page 2 became 3, the request failed, page goes back to 2, and the next
				// attempt requests 3 again.
				if (index != 1) {
					page--;
				}
				my_ask_list_listview.onLoadFailed();
				commonUtil.nonet();
			}
		}
	}

	@Override
	public void onRefresh() {
		// Called by the list view on pull; without a network it reports failure at once instead of
		// starting a task.
		if (commonUtil.isNetworkAvailable()) {
			new GetAskList(1).execute();
		} else {
			my_ask_list_listview.onLoadFailed();
		}
	}

	@Override
	public void onLoadMore() {
		if (commonUtil.isNetworkAvailable()) {
			// GetAskList treats any index other than 1 as load more; 2 is simply that value.
			new GetAskList(2).execute();
		} else {
			my_ask_list_listview.onLoadFailed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Hides the progress view if it is still showing because no load has finished.
		if (my_ask_list_progress != null) {
			if (my_ask_list_progress.getVisibility() == View.VISIBLE) {
				my_ask_list_progress.setVisibility(View.GONE);
			}
		}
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
