/*
 * Hosts the main screen as a four-tab TabHost whose tabs run AllList, SpecialList, Notice and My,
 * with a bottom bar of RelativeLayouts acting as the tab buttons. onCreate builds the tabs and
 * bar, then opens a detail screen if a target is stored in the "activity" preferences. If a
 * network is available it then checks the server version in the background and may offer an
 * update. Every onResume polls the notice count so the new-notice dot stays current. DoSelect is
 * the single path that switches tabs and swaps bar icons, and the back key needs two presses
 * within two seconds to finish.
 */
package com.mp.roundtable;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.mp.roundtable.service.UpdateService;
import com.mp.roundtable.user.My;
import com.mp.roundtable.user.Notice;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;
import com.mp.roundtable.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class IndexMain extends TabActivity {
	private TabHost tabHost;
	private RelativeLayout index_main_shouye; //首页
	private RelativeLayout index_main_special; //专业
	private RelativeLayout index_main_add; //添加
	private RelativeLayout index_main_notice; //提醒
	private RelativeLayout index_main_my; //我的
	private ImageView index_main_shouye_image,index_main_special_image,index_main_notice_image,index_main_my_image;
	private LinearLayout index_main_bottom_layout;
	/**
	 * Time of the last back press that showed the exit toast; 0 means none yet, so the first press
	 * only ever warns.
	 */
	private long m_exitTime = 0;
	private ImageView index_main_notice_new; //新提醒
	/**
	 * Latest count from GetNoticeCount as text, written in its background step and read in
	 * onPostExecute; "0" means no new notices and hides the dot.
	 */
	private String countnewnotice = "0";
	private CommonUtil commonUtil;
	private JSONParser jp;
	/**
	 * Server version parsed by GetVersion and compared with MyApplication.localVersion.
	 */
	private int sVersion = 0;
	/**
	 * Built once on first need and reused, together with the three text views below, by
	 * showUpdateApkDialog.
	 */
	private AlertDialog updateDialog;
    private TextView alldd_text,alldd_text_cancel,alldd_text_ok;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index_main);
		PushAgent.getInstance(this).onAppStart();
		// initAttr must run first: it creates commonUtil, which the network check below needs, and
		// the tabs that any jump target opens over.
		initAttr();
		//判断是否以活跃跳转
		SharedPreferences sp = getSharedPreferences("activity", Context.MODE_PRIVATE);
		if(!sp.getString("name", "").equals("")){
			String name = sp.getString("name", "");
			String tid = sp.getString("tid", "");
			if(name.equals("detail")){
				Intent intent = new Intent(this,Detail.class);
				intent.putExtra("tid", tid);
				startActivity(intent);
			}else if(name.equals("answerdetail")){
				Intent intent = new Intent(this,AnswerDetail.class);
				intent.putExtra("tid", tid);
				startActivity(intent);
			}
			Editor edit = sp.edit();
			edit.clear();
			edit.commit();
		}
		// Without a network the version check never starts, so no update prompt appears for this
		// launch.
		if(commonUtil.isNetworkAvailable()){
			new GetVersion().execute();
		}
	}
	private void initAttr(){
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		tabHost = getTabHost();
		// Tab order fixes the indices DoSelect uses: 0 AllList, 1 SpecialList, 2 Notice, 3 My.
		// Indicators are empty because the bottom bar stands in for them.
		Intent intent1 = new Intent(this,AllList.class);
		Intent intent2 = new Intent(this,SpecialList.class);
		Intent intent3 = new Intent(this,Notice.class);
		Intent intent4 = new Intent(this,My.class);
		tabHost.addTab(tabHost.newTabSpec("A").setContent(intent1).setIndicator(""));
		tabHost.addTab(tabHost.newTabSpec("B").setContent(intent2).setIndicator(""));
		tabHost.addTab(tabHost.newTabSpec("C").setContent(intent3).setIndicator(""));
		tabHost.addTab(tabHost.newTabSpec("D").setContent(intent4).setIndicator(""));
		
		index_main_shouye = (RelativeLayout) findViewById(R.id.index_main_shouye);
		index_main_special = (RelativeLayout) findViewById(R.id.index_main_special);
		index_main_add = (RelativeLayout) findViewById(R.id.index_main_add);
		index_main_notice = (RelativeLayout) findViewById(R.id.index_main_notice);
		index_main_my = (RelativeLayout) findViewById(R.id.index_main_my);
		index_main_shouye_image = (ImageView) findViewById(R.id.index_main_shouye_image);
		index_main_special_image = (ImageView) findViewById(R.id.index_main_special_image);
		index_main_notice_image = (ImageView) findViewById(R.id.index_main_notice_image);
		index_main_my_image = (ImageView) findViewById(R.id.index_main_my_image);
		index_main_bottom_layout = (LinearLayout) findViewById(R.id.index_main_bottom_layout);
		index_main_notice_new = (ImageView) findViewById(R.id.index_main_notice_new);
		
		index_main_shouye.setOnClickListener(new DoClickListener());
		index_main_special.setOnClickListener(new DoClickListener());
		index_main_notice.setOnClickListener(new DoClickListener());
		index_main_my.setOnClickListener(new DoClickListener());
		// The add button shares the listener but opens IndexAdd instead of switching tabs.
		index_main_add.setOnClickListener(new DoClickListener());
	}
	class DoClickListener implements View.OnClickListener {
		@Override
		public void onClick(View arg0) {
			switch(arg0.getId()){
			case R.id.index_main_shouye:
				DoSelect(0);
				break;
			case R.id.index_main_special:
				DoSelect(1);
				break;
			case R.id.index_main_add:
				// Request code 111; onActivityResult reacts to a result code of 111 by going back
				// to tab 0 and refreshing it.
				startActivityForResult(new Intent(IndexMain.this, IndexAdd.class), 111);
				break;
			case R.id.index_main_notice:
				DoSelect(2);
				break;
			case R.id.index_main_my:
				DoSelect(3);
				break;
			}
		}
	}
	
	/**
	 * Switches the TabHost to the given index and resets every bar icon, giving the chosen tab its
	 * second drawable and the rest their first, so exactly one looks selected; e.g. select 1 sets
	 * index11, index22, index31, index41. Other values change nothing.
	 */
	public void DoSelect(int select) {
		switch (select) {
		case 0:
			tabHost.setCurrentTab(0);
			index_main_shouye_image.setImageResource(R.drawable.index12);
			index_main_special_image.setImageResource(R.drawable.index21);
			index_main_notice_image.setImageResource(R.drawable.index31);
			index_main_my_image.setImageResource(R.drawable.index41);
			break;
		case 1:
			tabHost.setCurrentTab(1);
			index_main_shouye_image.setImageResource(R.drawable.index11);
			index_main_special_image.setImageResource(R.drawable.index22);
			index_main_notice_image.setImageResource(R.drawable.index31);
			index_main_my_image.setImageResource(R.drawable.index41);
			break;
		case 2:
			tabHost.setCurrentTab(2);
			index_main_shouye_image.setImageResource(R.drawable.index11);
			index_main_special_image.setImageResource(R.drawable.index21);
			index_main_notice_image.setImageResource(R.drawable.index32);
			index_main_my_image.setImageResource(R.drawable.index41);
			// Entering the notice tab while the dot shows hides it and makes the Notice activity
			// refresh; the cast works only because setCurrentTab(2) has just made Notice current.
			if(index_main_notice_new.getVisibility()==View.VISIBLE){
				index_main_notice_new.setVisibility(View.GONE);
				Notice notice = (Notice)getCurrentActivity();
				notice.doRefere();
			}
			break;
		case 3:
			tabHost.setCurrentTab(3);
			index_main_shouye_image.setImageResource(R.drawable.index11);
			index_main_special_image.setImageResource(R.drawable.index21);
			index_main_notice_image.setImageResource(R.drawable.index31);
			index_main_my_image.setImageResource(R.drawable.index42);
			break;
		}

	}
	
	/**
	 * 判断软件版本号
	 */
	class GetVersion extends AsyncTask<String, String, String> {
		/**
		 * Cleared when no JSON comes back, so onPostExecute reports no network instead of reading
		 * the result.
		 */
		boolean Net=true;
		@Override
		protected String doInBackground(String... arg0) {
			String resp = null;
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// 请求参数
			String url = CommonUtil.SERVER_IP+"api/appversion/android.php?appflag=1";
			// Runs off the UI thread; params stays empty because the query is already in the URL.
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if(json == null) {
				Net=false;
			} else {
				// A reply lacking data.version leaves an empty string, which the digit check later
				// rejects, so no prompt appears.
				resp = "";
				try {
					JSONObject data = json.getJSONObject("data");
					resp = data.getString("version");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return resp;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				// Only an all-digit version reaches parseInt; e.g. "12" against a local version of
				// 11 opens the update dialog, while text like "1.2" is ignored.
				boolean rn = result.matches("[0-9]+");
				if(rn){
					sVersion = Integer.parseInt(result);
					if(MyApplication.localVersion < sVersion){
						showUpdateApkDialog();
					}
				}
			}else{
				commonUtil.nonet();
			}
		}
	}
	/**
	 * Builds the dialog from the all_list_left_delete_dialog layout on the first call and reshows
	 * it on later calls. The button listeners are set again on every call, replacing the earlier
	 * ones.
	 */
	private void showUpdateApkDialog(){
		if(updateDialog==null){
			LayoutInflater inflater = LayoutInflater.from(this);
			View view = inflater.inflate(R.layout.all_list_left_delete_dialog, null);
			alldd_text = (TextView)view.findViewById(R.id.alldd_text);
			alldd_text.setText("发现新版本，是否立即更新");
			alldd_text_cancel = (TextView)view.findViewById(R.id.alldd_text_cancel);
			alldd_text_ok = (TextView)view.findViewById(R.id.alldd_text_ok);
			alldd_text_ok.setText("是");
			alldd_text_cancel.setText("否");
			updateDialog = commonUtil.createAlertDialog(view,true);
		}else{
			updateDialog.show();
		}
		alldd_text_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				updateDialog.dismiss();
			}
		});
		alldd_text_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Confirming starts UpdateService with the app name and an explicit action, toasts
				// that the newest version downloads in the background, then closes the dialog.
				Intent updateIntent = new Intent(IndexMain.this, UpdateService.class);
				updateIntent.putExtra("app_name",getResources().getString(R.string.app_name));
				updateIntent.setAction("com.mp.roundtable.service.UpdateService");
				startService(updateIntent);
				MyApplication.ShowToast(IndexMain.this, "正在后台下载最新版本");
				updateDialog.dismiss();
			}
		});
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// A fresh count request on every resume, including returns from IndexAdd or the detail
		// screens, keeps the notice dot in step with the server.
		new GetNoticeCount().execute();
	}
	/**
	 * Fetches the new-notice count and syncs the dot: a count other than "0" shows it unless the
	 * notice tab is open, and "0" hides it.
	 */
	class GetNoticeCount extends AsyncTask<String, String, String> {
		private boolean Net=true;
		@Override
		protected String doInBackground(String... arg0) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			String url = CommonUtil.SERVER_IP+"api/appxq/myprompt.php?op=get&v=3";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if(json==null){
				Net=false;
			}else{
				try {
					JSONObject data = json.getJSONObject("data");
					// Kept in the field rather than returned; a failed parse leaves the previous
					// count in place.
					countnewnotice = data.getString("countnewnotice");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(Net){
				if(!countnewnotice.equals("0")){
					if(index_main_notice_new.getVisibility()==View.GONE){
						// When the notice tab is already open, the dot stays hidden and the open
						// Notice list refreshes instead.
						if(tabHost.getCurrentTab()==2){
							index_main_notice_new.setVisibility(View.GONE);
							Notice notice = (Notice)getCurrentActivity();
							notice.doRefere();
						}else{
							index_main_notice_new.setVisibility(View.VISIBLE);
						}
						
					}
				}else{
					if(index_main_notice_new.getVisibility()==View.VISIBLE){
						index_main_notice_new.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		super.onActivityResult(requestCode, resultCode, data); 
		// Checks the result code, not the request code. A result of 111 returns to the first tab
		// and refreshes AllList; the cast works because DoSelect(0) has just made AllList current.
		if(resultCode == 111) {
			DoSelect(0);
			AllList allList = (AllList)getCurrentActivity();
			allList.doRefere();
		}
	}
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on ACTION_DOWN only and always consumed, so the default back handling
		// never runs.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			// More than 2000 ms since the last warning shows the toast and restarts the window,
			// and a press inside the window finishes; e.g. presses at 5000 and 6500 ms exit, while
			// 5000 and 7200 ms just warn twice.
			if ((System.currentTimeMillis() - this.m_exitTime) > (2 * 1000)) {
				Toast.makeText(this, "再按一次退出 " + getResources().getString(R.string.app_name), Toast.LENGTH_SHORT).show();
				this.m_exitTime = System.currentTimeMillis();
			} else {
				this.finish();
			}
			return true;
		}
		return super.dispatchKeyEvent(event);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
