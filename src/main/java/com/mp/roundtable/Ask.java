/*
 * Screen for replying to a post in a thread. tid, fid, pid and a title come from the Intent.
 * GetHidden fetches the reply form's token and quote fields for that post, and DoSubmit posts the
 * typed message back with them. onCreate runs initAttr to read the extras and wire the buttons,
 * then starts the fetch if the network is up. A successful send shows a toast and closes the
 * screen.
 */
package com.mp.roundtable;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;
import com.mp.roundtable.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Ask extends Activity {

	private TextView ask_back;
	private TextView ask_title;
	private TextView ask_submit;
	private EditText ask_edit;

	private String tid = "";
	private String fid = "";
	private String pid = "";
	private String title = "";
	
	/**
	 * Reply form values copied from the server by GetHidden and posted back unchanged by DoSubmit.
	 * They stay "" until a fetch succeeds.
	 */
	private String formhash = "";
	private String posttime = "";
	private String noticeauthor = "";
	private String noticetrimstr = "";
	private String noticeauthormsg = "";
	private String reppid = "";
	private String reppost = "";

	private JSONParser jp;
	private CommonUtil commonUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.ask);
		overridePendingTransition(R.anim.alpha_have_have,
				R.anim.alpha_have_have);
		PushAgent.getInstance(this).onAppStart();

		initAttr();
		if (commonUtil.isNetworkAvailable())
			new GetHidden().execute();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);

		// tid and fid pick the thread and forum, and pid is the post being replied to. All three
		// are joined into the request URLs as given, without encoding.
		tid = this.getIntent().getStringExtra("tid");
		fid = this.getIntent().getStringExtra("fid");
		pid = this.getIntent().getStringExtra("pid");
		title = this.getIntent().getStringExtra("title");
		ask_back = (TextView) findViewById(R.id.ask_back);
		ask_title = (TextView) findViewById(R.id.ask_title);
		ask_title.setText(title);
		ask_submit = (TextView) findViewById(R.id.ask_submit);
		ask_edit = (EditText) findViewById(R.id.ask_edit);

		ask_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.alpha_have_have);
			}
		});

		ask_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whitespace-only input is refused, but text that passes is sent untrimmed.
				if (ask_edit.getText().toString().trim().equals("")) {
					MyApplication.ShowToast(Ask.this, "请输入要问的问题");
				} else {
					// When isNetworkAvailable returns false, no task starts. A failed form fetch is
					// run again first; the serial AsyncTask executor finishes it before DoSubmit.
					// The button stays disabled until the send ends.
					if (commonUtil.isNetworkAvailable()) {
						if (formhash.equals(""))
							new GetHidden().execute();
						ask_submit.setEnabled(false);
						new DoSubmit().execute();
					}
				}
			}
		});
	}

	// 点击系统返回键
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,
				R.anim.alpha_have_have);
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
	 * GETs the reply form for thread tid with reppost set to pid. It has no onPostExecute, so its
	 * outcome shows only through the shared fields.
	 */
	class GetHidden extends AsyncTask<String, String, String> {

		private boolean Net = true;

		@Override
		protected String doInBackground(String... params) {

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();

			try {
				String url = CommonUtil.SERVER_IP
						+ "forum.php?mod=post&action=reply&fid=" + fid
						+ "&tid=" + tid + "&reppost=" + pid + "&appflag=1";

				JSONObject json = jp.makeHttpRequest(url, "GET", pairs);
				// On a failed request the fields stay "", and submit fetches them again.
				if (json == null)
					Net = false;
				else {
					// Keys are read in order, so a missing key throws after earlier fields are
					// set. Formhash can then be filled while reppid or reppost stay "".
					JSONObject json_data = json.getJSONObject("data");
					formhash = json_data.getString("formhash");
					posttime = json_data.getString("posttime");
					noticeauthor = json_data.getString("noticeauthor");
					noticetrimstr = json_data.getString("noticetrimstr");
					noticeauthormsg = json_data.getString("noticeauthormsg");
					reppid = json_data.getString("reppid");
					reppost = json_data.getString("reppost");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	class DoSubmit extends AsyncTask<String, String, String> {

		private boolean Net = true;

		@Override
		protected String doInBackground(String... params) {

			// This local tid shadows the field, which is why the thread id sent to the server is
			// read through Ask.this.tid. The local only holds the id the server returns on
			// success.
			String tid = null;

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("formhash", formhash));
			pairs.add(new BasicNameValuePair("posttime", posttime));
			pairs.add(new BasicNameValuePair("noticeauthor", noticeauthor));
			pairs.add(new BasicNameValuePair("noticetrimstr", noticetrimstr));
			pairs
					.add(new BasicNameValuePair("noticeauthormsg",
							noticeauthormsg));
			pairs.add(new BasicNameValuePair("reppid", reppid));
			pairs.add(new BasicNameValuePair("reppost", reppost));
			pairs.add(new BasicNameValuePair("fid", fid));
			pairs.add(new BasicNameValuePair("tid", Ask.this.tid));
			pairs.add(new BasicNameValuePair("message", ask_edit.getText()
					.toString()));

			try {
				String url = CommonUtil.SERVER_IP
						+ "forum.php?mod=post&action=reply&fid=" + fid
						+ "&tid=" + Ask.this.tid + "&replysubmit=yes&appflag=1";

				JSONObject json = jp.makeHttpRequest(url, "POST", pairs);
				if (json == null)
					Net = false;
				else {
					JSONObject json_data = json.getJSONObject("data");
					// Only the string "1" counts as success. Any other value leaves the result
					// null and leads to the failure toast.
					if (json_data.getString("success").equals("1"))
						tid = json_data.getString("tid");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return tid;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Re-enabled before any branch so a failed or offline send can be retried.
			ask_submit.setEnabled(true);
			if (Net) {
				if (result != null) {
					// No result code is set here, so the caller gets RESULT_CANCELED even on
					// success.
					MyApplication.ShowToast(Ask.this, "发送成功");
					finish();
					overridePendingTransition(R.anim.alpha_have_have,
							R.anim.alpha_have_have);
				} else
					MyApplication.ShowToast(Ask.this, "发送失败");
			} else
				commonUtil.nonet();
		}
	}
}
