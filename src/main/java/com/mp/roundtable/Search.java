/*
 * Runs a keyword search screen with a stored search history. The history lives in hList and is
 * saved in SharedPreferences as one string joined by "&#&". HistoryAdapter shows it, and each
 * search start, single delete or delete-all rewrites the list and the stored string. Submitting a
 * keyword from the keyboard or tapping a history row sets searchStr and starts a DoSearch task,
 * which records the term, posts the query and fills AllListAdapter. Pull-to-refresh and load-more
 * come back through onRefresh and onLoadMore, which share page, nextpage and searchStr with every
 * task.
 */
package com.mp.roundtable;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.mp.roundtable.adapter.AllListAdapter;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.DragListViewFooterGone;
import com.mp.roundtable.utils.DragListViewFooterGone.OnRefreshLoadingMoreListener;
import com.mp.roundtable.utils.EasyProgress;
import com.mp.roundtable.utils.JSONParser;
import com.mp.roundtable.utils.MyApplication;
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

/**
 * Registered as the refresh listener of search_listview, so that list calls onRefresh and
 * onLoadMore here.
 */
public class Search extends Activity implements OnRefreshLoadingMoreListener {
	private JSONParser jp;
	private CommonUtil commonUtil;
	
	private TextView search_back;
	private TextView search_nodata;
	private ImageView search_cancel;
	private EditText search_edit;
	private LinearLayout search_history_footer_layout;
	private ListView search_history_listview;
	private DragListViewFooterGone search_listview;
	private AllListAdapter allListAdapter;
	private EasyProgress search_progress;
	
	private HistoryAdapter historyAdapter;
	/**
	 * Used by every DoSearch, refreshes and load-more included; it changes only when a search is
	 * submitted or a history row is tapped, so editing the box alone does not change what a
	 * refresh queries.
	 */
	private String searchStr="";
	/**
	 * Taken from the launching intent and put into every query URL and into AllListAdapter.
	 */
	private String formhash="";
	/**
	 * Overwritten by each successful parse; "1" leads to onLoadMoreComplete(false), any other
	 * value to onLoadMoreComplete(true).
	 */
	private String nextpage = "0";
	private int page = 1;
	
	private List<Map<String,String>> mapList = new ArrayList<Map<String,String>>();
	
	private SharedPreferences history;
	/**
	 * Serialized history, terms each followed by "&#&", rebuilt from hList before every write.
	 */
	private String content="";
	/**
	 * In-memory history, newest first; HistoryAdapter reads this field directly.
	 */
	private List<String> hList = new ArrayList<String>();
	
	private AlertDialog deleteDialog;
	private TextView alldd_text,alldd_text_cancel,alldd_text_ok;
	private String []strings;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr(); 
	}
	
	private void initAttr() {
		jp=new JSONParser(this);
		commonUtil=new CommonUtil(this);
		formhash = getIntent().getStringExtra("formhash");
		
		search_back = (TextView) findViewById(R.id.search_back);
		search_nodata = (TextView) findViewById(R.id.search_nodata);
		search_cancel = (ImageView) findViewById(R.id.search_cancel);
		search_edit = (EditText) findViewById(R.id.search_edit);
		search_listview = (DragListViewFooterGone) findViewById(R.id.search_listview);
		search_listview.setOnRefreshListener(this);
		search_history_listview = (ListView) findViewById(R.id.search_history_listview);
		search_progress = (EasyProgress) findViewById(R.id.search_progress);
		
		// 获取历史记录
		history = getSharedPreferences("history", Context.MODE_PRIVATE); 
		// Java's split drops trailing empty strings, so "b&#&a&#&" gives ["b","a"]; an empty
		// stored value gives [""], which the check below skips, leaving hList empty.
		content = history.getString("content", "");
		strings = content.split("&#&");
		for (int i = 0; i < strings.length; i++) {
			if(!strings[i].equals("")){
				hList.add(strings[i]);
			}
		}
		historyAdapter = new HistoryAdapter(); // 新建一个adapter
		search_history_listview.setAdapter(historyAdapter);
		
		// Must follow loading hList, because the footer's visibility is set from hList's size.
		initHistoryFooter();
		
		search_back.setOnClickListener(new OnClickListener() {
			@Override 
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		search_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				search_edit.setText("");
				CommonUtil.showSoftKeyBoard(search_edit);
			}
		});
		
		search_edit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Only a blank box switches back to the history list; typing text leaves the
				// current view as it is.
				if(search_edit.getText().toString().trim().equals("")){
					search_history_listview.setVisibility(View.VISIBLE);
					search_listview.setVisibility(View.GONE);
					search_nodata.setVisibility(View.GONE);
				}
			}
		});
		
		search_edit.setOnEditorActionListener(new OnEditorActionListener() {
			 @Override
		     public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		         if (actionId == EditorInfo.IME_ACTION_SEARCH) {
		        	 // A blank keyword shows a toast; a non-blank one switches to the results list
		        	 // even when no network is available, in which case no task starts.
		        	 if(!search_edit.getText().toString().trim().equals("")){
		        		 search_history_listview.setVisibility(View.GONE);
		        		 search_listview.setVisibility(View.VISIBLE);
		        		 searchStr = search_edit.getText().toString();
		        		 if(commonUtil.isNetworkAvailable()){
		        			 search_progress.setVisibility(View.VISIBLE);
		        			 new DoSearch(1).execute();
		        		 }
		        	 }else{
		        		 MyApplication.ShowToast(Search.this, "请输入关键字进行搜索");
		        	 }
		         }
		         // Returning false leaves the action unconsumed, so default editor handling still
		         // runs.
		         return false;
		     }
		 });
	}
	
	private void initHistoryFooter() {
		View view = LayoutInflater.from(this).inflate(R.layout.search_history_footer, null);
		search_history_footer_layout = (LinearLayout) view.findViewById(R.id.search_history_footer_layout);
		search_history_listview.addFooterView(view);
		
		search_history_footer_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showDeleteDialog();
			}
		});
		
		// With no history the "delete all" footer is hidden.
		if(hList.size() == 0){
			search_history_footer_layout.setVisibility(View.GONE);
		}else{
			search_history_footer_layout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Inflates the dialog view once and keeps it in fields; on later calls the cached dialog is
	 * shown again. Both button listeners are set again on every call.
	 */
	private void showDeleteDialog(){
		if(deleteDialog == null){
			View textEntryView = LayoutInflater.from(this).inflate(R.layout.all_list_left_delete_dialog, null);
			alldd_text = (TextView) textEntryView.findViewById(R.id.alldd_text);
			alldd_text.setText("确定要删除所有历史记录吗");
			alldd_text_cancel = (TextView) textEntryView.findViewById(R.id.alldd_text_cancel);
			alldd_text_ok = (TextView) textEntryView.findViewById(R.id.alldd_text_ok);
			deleteDialog = commonUtil.createAlertDialog(textEntryView, true);
		}else{
			deleteDialog.show();
		}
		
		alldd_text_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				deleteDialog.dismiss();
			}
		});
		
		alldd_text_ok.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Assigning a new list works because HistoryAdapter reads the hList field, so
				// after the notify it reports zero rows.
				hList = new ArrayList<String>();
				historyAdapter.notifyDataSetChanged();
				
				search_history_listview.setVisibility(View.GONE);
				
				Editor editor = history.edit();
				// clear removes every key in the "history" preferences file, not only "content".
				editor.clear();
				editor.commit();
				
				deleteDialog.dismiss();
				
				if(hList.size() == 0){
					search_history_footer_layout.setVisibility(View.GONE);
				}else{
					search_history_footer_layout.setVisibility(View.VISIBLE);
				}
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 321 carries a like state back for the row at the adapter's clickPosition;
		// the size check guards against that list having been replaced by a shorter one in the
		// meantime.
		if(resultCode==321){
			String liketimes = data.getStringExtra("liketimes");
			String isliked = data.getStringExtra("isliked");
			if(allListAdapter != null){
				if (allListAdapter.mList.size()>allListAdapter.clickPosition) {
					allListAdapter.mList.get(allListAdapter.clickPosition).put("isliked", isliked);
					allListAdapter.mList.get(allListAdapter.clickPosition).put("liketimes", liketimes);
					allListAdapter.notifyDataSetChanged();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
	
	@Override
	public void onRefresh() {
		// Without network the list is told the load failed, so its refresh state ends.
		if(commonUtil.isNetworkAvailable()){
			new DoSearch(1).execute();
		}else{
			search_listview.onLoadFailed();
		}
	}
	
	@Override
	public void onLoadMore() {
		if(commonUtil.isNetworkAvailable()){
			new DoSearch(2).execute();
		}else{
			search_listview.onLoadFailed();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hides the progress view if a task was still running when the screen closes.
		if(search_progress!=null){
			if(search_progress.getVisibility()==View.VISIBLE){
				search_progress.setVisibility(View.GONE);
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
	
	/**
	 * Index 1 fetches the first page and replaces the results; any other index fetches the next
	 * page and appends it.
	 */
	class DoSearch extends AsyncTask<String, String, String> {
		private boolean Net = true;
		private int index = 1;
		// Each task keeps its own list, so a task started later cannot replace it before this
		// task's onPostExecute.
		private List<Map<String,String>> mapList;

		public DoSearch(int index){
			this.index = index;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the keyboard before the request starts.
			InputMethodManager imm  = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(search_edit.getWindowToken(), 0);
			
			// A new term is put at the front only if it is not already in the history.
			boolean have = false;
			for (int i = 0; i < hList.size(); i++) {
				if(hList.get(i).equals(searchStr)){
					have = true;
					break;
				}
			}
			if(!have){
				hList.add(0,searchStr);
			}
			
			// Rebuilds content and moves searchStr to the front. Example: hList ["b","a"],
			// searchStr "a": i=0 adds "b&#&"; i=1 matches, so "a" moves to index 0 and content
			// becomes "a&#&b&#&". Only indexes below 10 add to content, so at most ten terms are
			// stored.
			content = "";
			for (int i = 0; i < hList.size(); i++) {
				if(i<10){
					if(hList.get(i).equals(searchStr)){
						hList.remove(i);
						hList.add(0,searchStr);
						content = searchStr + "&#&" + content;
					}else{
						content += hList.get(i)+"&#&";
					}
				}else{
					hList.remove(i);
				}
			}
			
			// Shows the reordered list before it is saved.
			historyAdapter.notifyDataSetChanged();
			
			Editor editor = history.edit();
			editor.putString("content", content);
			editor.commit();
			
			if(hList.size() == 0){
				search_history_footer_layout.setVisibility(View.GONE);
			}else{
				search_history_footer_layout.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			// page is an activity field shared by all tasks. Index 1 restarts at page 1, and any
			// other index moves on to the next page; a failed load-more steps it back.
			if(index==1){
				page = 1;
			}else{
				page++;
			}
			mapList = new ArrayList<Map<String, String>>();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The keyword is URL-encoded with Uri.encode; formhash and page are appended as they
			// are. params stays empty, so every argument travels in the query string.
			String url = CommonUtil.SERVER_IP + "search.php?mod=thread&srchtxt=" + Uri.encode(searchStr) + "&special=6&formhash="+formhash+"&searchsubmit=true&appflag=1&page=" + page;
			
			JSONObject json = jp.makeHttpRequest(url, "POST", params);

			// A null or malformed response marks the run as failed, and onPostExecute then calls
			// nonet instead of touching the lists.
			if (json == null) {
				Net = false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					
					// nextpage is set before "list" is read, so if "list" is missing it has
					// already changed when the task is marked failed.
					nextpage = data.getString("nextpage");
					JSONArray list = data.getJSONArray("list");
					
					for (int j = 0; j < list.length(); j++) {
						JSONObject c = list.getJSONObject(j);
						Map<String, String> map = new HashMap<String, String>();
						
						map.put("tid", c.getString("tid"));
						map.put("subject", c.getString("subject"));
						map.put("replies", c.getString("replies"));
						map.put("isliked", c.getString("isliked"));
						map.put("liketimes", c.getString("liketimes"));
						map.put("author",c.getString("author"));
						map.put("authorid",c.getString("authorid"));
						// The avatar URL comes from authorid, and the image path is prefixed with
						// the server address.
						map.put("authorphoto",commonUtil.getImageUrl(c.getString("authorid"), "middle"));
						map.put("dateline", c.getString("dateline"));
						map.put("image", CommonUtil.SERVER_IP+c.getString("image"));
						map.put("intro", c.getString("intro"));
						mapList.add(map);
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
					Net = false;
				}
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Hides the progress view on every outcome, success or failure.
			if(search_progress.getVisibility() == View.VISIBLE){
				search_progress.setVisibility(View.GONE);
			}
			if(Net){
				if(index == 1){
					// An empty first page shows the no-data text; a non-empty one hides it.
					if(mapList.size()==0){
						search_nodata.setVisibility(View.VISIBLE);
					}else{
						search_nodata.setVisibility(View.GONE);
					}
					
					// The first successful first-page result creates the adapter; later ones swap
					// in the new list.
					if(allListAdapter==null){
						allListAdapter = new AllListAdapter(Search.this,mapList,formhash);
						search_listview.setAdapter(allListAdapter);
					}else{
						allListAdapter.mList = mapList;
						allListAdapter.notifyDataSetChanged();
					}
					
					search_listview.onRefreshComplete();
				}else{
					// Appending relies on allListAdapter already existing from an earlier
					// first-page load.
					allListAdapter.mList.addAll(mapList);
					allListAdapter.notifyDataSetChanged();
				}
				
				if(nextpage.equals("1")){
					search_listview.onLoadMoreComplete(false);
				}else{
					search_listview.onLoadMoreComplete(true);
				}
			}else{
				if(index != 1){
					page--;
				}
				// Ends the list's loading state and lets CommonUtil report the failure.
				search_listview.onLoadFailed();
				commonUtil.nonet();
			}
		}
	}
	
	/**
	 * Reads the activity's hList on every call, so reassigning or editing that list shows up after
	 * notifyDataSetChanged.
	 */
	class HistoryAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return hList.size();
		}

		@Override 
		public Object getItem(int arg0) {//arg0为position
			return hList.get(arg0);  
		}

		@Override
		public long getItemId(int arg0) {
			// Uses the position as the row id.
			return arg0;  
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Recycles row views through ViewHolder tags instead of looking the views up again.
			if (convertView == null) {
				holder = new ViewHolder();
				
				convertView = LayoutInflater.from(Search.this).inflate(R.layout.search_history_item, null);
				holder.search_history_item_clear = (ImageView) convertView.findViewById(R.id.search_history_item_clear);
				holder.search_history_item_text = (TextView) convertView.findViewById(R.id.search_history_item_text);
				
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			holder.search_history_item_text.setText(hList.get(position));
			
			// Listeners are set on every getView, so a recycled row always acts on its current
			// position.
			holder.search_history_item_clear.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// After the removal, content is rebuilt from the first ten remaining terms and
					// saved, keeping storage in step with hList.
					hList.remove(position);
					
					/**
					 * 操作过hList后要处理sp中存储的数据
					 */
					content = "";
					for (int i = 0; i < hList.size(); i++) {
						if(i<10){
							content += hList.get(i)+"&#&";
						}
					}
					historyAdapter.notifyDataSetChanged();
					
					Editor editor = history.edit();
					editor.putString("content", content);
					editor.commit();
					
					if(hList.size() == 0){
						search_history_footer_layout.setVisibility(View.GONE);
					}else{
						search_history_footer_layout.setVisibility(View.VISIBLE);
					}
				}
			});
			
			convertView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					search_history_listview.setVisibility(View.GONE);
					search_listview.setVisibility(View.VISIBLE);
					search_edit.setText(hList.get(position)); //点击历史记录搜索时，必须将搜索词填入EditText中
					search_edit.setSelection(hList.get(position).length());
					// searchStr must be set before the task starts, because onPreExecute and
					// doInBackground read it.
					searchStr = hList.get(position);
					if(commonUtil.isNetworkAvailable()){
						search_progress.setVisibility(View.VISIBLE);
						new DoSearch(1).execute();
					}
				}
			});
			
			return convertView;
		}
		
		private final class ViewHolder {
			ImageView search_history_item_clear;
			TextView search_history_item_text;
		}
	}
}
