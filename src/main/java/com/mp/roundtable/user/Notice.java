/*
 * Shows a paged list of notices fetched from the server in a list view that supports
 * pull-to-refresh and load-more. onCreate, doRefere and the list's refresh and load-more callbacks
 * each start a GetNotice task. Index 1 reloads from page 1, and index 2 asks for the next page.
 * The task builds one map per notice on a background thread. In onPostExecute it either replaces
 * the adapter's rows or appends to them, then tells the list whether loading finished or failed.
 * The fields page, nextpage and formhash live on the activity, so every task shares them and each
 * response overwrites them.
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.mp.roundtable.adapter.NoticeAdapter;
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

public class Notice extends Activity implements DragListViewFooterGone.OnRefreshLoadingMoreListener {
	
	private DragListViewFooterGone notice_listview;
	private NoticeAdapter noticeAdapter;
	private EasyProgress notice_progress;
	private TextView notice_nodata;
	
	private List<Map<String,String>> mapList = new ArrayList<Map<String,String>>();
	
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Set from the last parsed response's data.nextpage. onPostExecute compares it with "1" to
	 * choose the argument for onLoadMoreComplete.
	 */
	private String nextpage = "0";
	/**
	 * Read from each parsed response, but it reaches NoticeAdapter only when the first successful
	 * reload creates the adapter.
	 */
	private String formhash = "";
	/**
	 * Number of the last page requested. GetNotice resets it to 1 or adds one, and a failed
	 * load-more takes it back down.
	 */
	private int page = 1;
	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notice);
        PushAgent.getInstance(this).onAppStart();
        initAttr();
        // With no network nothing is requested on start, so the list stays empty until a refresh.
        if(commonUtil.isNetworkAvailable()){
        	new GetNotice(1).execute();
        }
    }

    
    private void initAttr(){
    	jp = new JSONParser(this);
    	commonUtil = new CommonUtil(this);
    	
    	notice_listview = (DragListViewFooterGone) findViewById(R.id.notice_listview);
    	notice_listview.setOnRefreshListener(this);
    	// Runs before any adapter is set, which addFooterView requires on older Android versions.
    	initFooter();
    	
    	notice_progress = (EasyProgress) findViewById(R.id.notice_progress);
    	notice_nodata = (TextView) findViewById(R.id.notice_nodata);
    }
    
    private void initFooter(){
    	View v = LayoutInflater.from(this).inflate(R.layout.all_list_left_header, null);
    	notice_listview.addFooterView(v);
    }
    
    /**
     * Reloads from page 1 like onRefresh, but with no network it does nothing rather than ending
     * the list's loading state.
     */
    public void doRefere(){
    	if(commonUtil.isNetworkAvailable()){
    		new GetNotice(1).execute();
        }
    }

	@Override
	public void onRefresh() {
		if(commonUtil.isNetworkAvailable()){
        	new GetNotice(1).execute();
        }else{
        	// Ends the list's refresh state without starting a task, so page stays unchanged.
        	notice_listview.onLoadFailed();
        }
	}
	
	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
        	new GetNotice(2).execute();
        }else{
        	notice_listview.onLoadFailed();
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		//如果progress不为空,就置为消失
    	if(notice_progress != null && notice_progress.getVisibility() == View.VISIBLE){
    		notice_progress.setVisibility(View.GONE);
    	}
	}

	 
	class GetNotice extends AsyncTask<String, String, String>{

		/**
		 * 1 means replace the rows from page 1; any other value means append the next page.
		 */
		private int index;
		/**
		 * Set false only when the request returns null. onPostExecute then reports failure and
		 * leaves the rows untouched.
		 */
		private boolean Net = true;
		// Each task keeps its own list, so a task started later cannot replace it before this
		// task's onPostExecute.
		private List<Map<String,String>> mapList;
		
		public GetNotice(int index){
			this.index = index;
		}
		
		@Override
		protected String doInBackground(String... args) {
			// page changes before the request is sent. A failed load-more steps it back in
			// onPostExecute.
			if(index == 1){
				page = 1;
			}else{
				page++;
			}
			
			mapList = new ArrayList<Map<String,String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP + "home.php?mod=space&do=notice&appflag=1&new=-1&v=3&page=" + page;
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			
			if(json == null){
				Net = false;
			}else{
				// A JSONException stops the loop but leaves Net true. The rows parsed before the
				// failing item are still shown, and none if data itself is missing.
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					nextpage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					for(int i=0; i<list.length(); i++){
						JSONObject c = list.getJSONObject(i);
						Map<String,String> map = new HashMap<String,String>();
						map.put("id",c.getString("id"));
						map.put("uid",c.getString("uid"));
						map.put("type",c.getString("type"));
						map.put("new",c.getString("new"));
						map.put("authorid",c.getString("authorid"));
						map.put("author",c.getString("author"));
						
						// authorphoto is a URL built locally from authorid, not a field of the
						// response.
						map.put("authorphoto",commonUtil.getImageUrl(c.getString("authorid"),"middle"));
						
						map.put("subject",c.getString("subject"));
						map.put("special",c.getString("special"));
						map.put("pid",c.getString("pid"));
						map.put("postmessage",c.getString("postmessage"));
						map.put("datelineapp",c.getString("datelineapp"));
						map.put("specialname",c.getString("specialname"));
						map.put("tid",c.getString("tid"));
						
						map.put("isanswered",c.getString("isanswered"));
						map.put("cmtpage",c.getString("cmtpage"));
						map.put("cmtpostion",c.getString("cmtpostion"));
						
						mapList.add(map);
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
			if(notice_progress.getVisibility() == View.VISIBLE){
				notice_progress.setVisibility(View.GONE);
			}
			if(Net){
				if(index == 1){
					// Only a reload decides whether the no-data text shows; load-more leaves it as
					// it was.
					if(mapList.size() == 0){
						notice_nodata.setVisibility(View.VISIBLE);
					}else{
						notice_nodata.setVisibility(View.GONE);
					}
					// The first successful reload creates the adapter with this task's list. Later
					// reloads swap in the new list, so rows from earlier pages are dropped.
					if(noticeAdapter == null){
						noticeAdapter = new NoticeAdapter(Notice.this,mapList,formhash);
						notice_listview.setAdapter(noticeAdapter);
					}else{
						noticeAdapter.mList = mapList;
						noticeAdapter.notifyDataSetChanged();
					}
					notice_listview.onRefreshComplete();
				}else{
					// Appends to the adapter's current rows. For example, if page 1 gave 20 rows
					// and page 2 gives 15, the adapter then holds 35.
					noticeAdapter.mList.addAll(mapList);
					noticeAdapter.notifyDataSetChanged();
				}
				// The argument is false only when nextpage is exactly "1", and true for any other
				// value.
				if(nextpage.equals("1")){
					notice_listview.onLoadMoreComplete(false);
				}else{
					notice_listview.onLoadMoreComplete(true);
				}
			}else{
				// Undoes the increment so the retry asks for the same page. page became 2 in
				// doInBackground, drops back to 1 here, and the next load-more requests 2 again.
				if(index != 1){
					page--;
				}
				notice_listview.onLoadFailed();
				commonUtil.nonet();
			}
			
		}
	}
}
