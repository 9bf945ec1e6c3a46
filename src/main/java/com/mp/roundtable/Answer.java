/*
 * Screen for posting a typed text as a new thread linked to the post id rpid, with that post's
 * author and message shown above the input. onCreate calls initAttr, which loads the logged-in uid
 * and username, reads the Intent extras and wires the buttons, then starts GetHidden if the
 * network is up. GetHidden writes formhash, posttime, fid and amapid into the Activity's fields,
 * and DoSubmit reads them when the user submits. On success the screen returns result code 777 to
 * its caller and closes.
 */
package com.mp.roundtable;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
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

public class Answer extends Activity {

	private TextView answer_back;
	private TextView answer_title;
	private TextView answer_submit;
	private EditText answer_edit;
	private TextView answer_text;

	/**
	 * Form values filled by GetHidden from the server's data object and posted back by DoSubmit.
	 * They stay "" until a fetch succeeds, and an empty formhash is what makes submit fetch again.
	 */
	private String fid = "";
	private String formhash = "";
	private String posttime = "";
	private String rpid = "";
	private String rusername = "";
	private String special = "";
	private String amapid = "";
	private String amaauthorid = "";
	private String amaauthor = "";
	private String amadateline = "";
	private String amamessage = "";
	private String uid = "";
	private String username = "";
	private String rmessage = "";
	private String rtitle = "";

	private JSONParser jp;
	private CommonUtil commonUtil;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.answer);
		overridePendingTransition(R.anim.bottom_to_center,
				R.anim.alpha_have_have);
		PushAgent.getInstance(this).onAppStart();

		initAttr();
		if (commonUtil.isNetworkAvailable())
			new GetHidden().execute();
	}

	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);

		// The logged-in account comes from the private "userinfo" preferences. Missing keys give
		// "", and DoSubmit sends that as is.
		SharedPreferences sp = this
				.getSharedPreferences("userinfo", MODE_PRIVATE);
		uid = sp.getString("uid", "");
		username = sp.getString("username", "");

		// rpid is the only extra sent to the server, as amapid in the form fetch. rusername,
		// rtitle and rmessage are only displayed.
		rpid = this.getIntent().getStringExtra("rpid");
		rusername = this.getIntent().getStringExtra("rusername");
		rtitle = this.getIntent().getStringExtra("rtitle");
		rmessage = this.getIntent().getStringExtra("rmessage");

		answer_back = (TextView) findViewById(R.id.answer_back);
		answer_title = (TextView) findViewById(R.id.answer_title);
		answer_title.setText(rtitle);
		answer_submit = (TextView) findViewById(R.id.answer_submit);
		answer_edit = (EditText) findViewById(R.id.answer_edit);
		answer_edit.setHint("@" + rusername);
		answer_text = (TextView) findViewById(R.id.answer_text);
		// The name is coloured through an HTML font tag, so rmessage is also parsed as HTML rather
		// than shown as raw text.
		answer_text.setText(Html.fromHtml("<font color='#3eafe5'>" + rusername
				+ "</font> : " + rmessage));

		answer_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have,
						R.anim.center_to_bottom);
			}
		});

		answer_submit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Whitespace-only input counts as empty and sends nothing, but any text that
				// passes is sent untrimmed.
				if (answer_edit.getText().toString().trim().equals("")) {
					MyApplication.ShowToast(Answer.this, "请输入回复内容");
				} else {
					// A failed form fetch is run again first; the serial AsyncTask executor
					// finishes it before DoSubmit. The button stays disabled until the send ends.
					if (commonUtil.isNetworkAvailable()) {
						if (formhash.equals(""))
							new GetHidden().execute();
						answer_submit.setEnabled(false);
						new DoSubmit().execute();
					}
				}
			}
		});
	}

	// 点击系统返回键
	@Override
	public void onBackPressed() {
		// The exit animation is set after super so that it replaces the default transition of the
		// finish triggered by super.
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have,
				R.anim.center_to_bottom);
	}

	@Override
	public void onResume() {
		super.onResume();
		// MobclickAgent pairs this call with the one in onPause to time each visit to the screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * GETs the post form with the forum id fixed at 39 and amapid set to rpid, then copies the
	 * data object's fields into the Activity. It has no onPostExecute, so its outcome shows only
	 * through those fields.
	 */
	class GetHidden extends AsyncTask<String, String, String> {

		private boolean Net = true;

		@Override
		protected String doInBackground(String... params) {

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();

			try {
				String url = CommonUtil.SERVER_IP
						+ "forum.php?mod=post&action=newthread&fid=39&amapid="
						+ rpid + "&appflag=1";

				JSONObject json = jp.makeHttpRequest(url, "GET", pairs);
				if (json == null)
					Net = false;
				else {
					// Keys are read in order. If one is missing, getString throws, and earlier
					// fields keep their new values while later ones stay unchanged. So formhash
					// can be set while fid is still "", and submit will then not fetch again.
					JSONObject json_data = json.getJSONObject("data");
					formhash = json_data.getString("formhash");
					posttime = json_data.getString("posttime");
					fid = json_data.getString("fid");

					special = json_data.getString("special");
					amapid = json_data.getString("amapid");
					amaauthorid = json_data.getString("amaauthorid");
					amaauthor = json_data.getString("amaauthor");
					amadateline = json_data.getString("amadateline");
					amamessage = json_data.getString("amamessage");

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	/**
	 * Posts the fetched form values with the typed text. It returns the new thread id, or null
	 * when the server does not report success "1" or the JSON can't be read.
	 */
	class DoSubmit extends AsyncTask<String, String, String> {

		private boolean Net = true;

		@Override
		protected String doInBackground(String... params) {

			String tid = null;

			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("formhash", formhash));
			pairs.add(new BasicNameValuePair("posttime", posttime));
			// The fetched fid fills both newthfid and fid and also goes into the submit URL.
			pairs.add(new BasicNameValuePair("newthfid", fid));
			pairs.add(new BasicNameValuePair("fid", fid));
			pairs.add(new BasicNameValuePair("uid", uid));
			pairs.add(new BasicNameValuePair("username", username));

			String subject = answer_edit.getText().toString();
			// The subject is the first 30 chars of the text. A 45-char answer gives a 30-char
			// subject, while message below still carries all 45.
			if (subject.length() > 30)
				subject = subject.substring(0, 30);

			pairs.add(new BasicNameValuePair("subject", subject));

			pairs.add(new BasicNameValuePair("amapid", amapid));
			pairs.add(new BasicNameValuePair("attachnew_app", ""));

			pairs.add(new BasicNameValuePair("message", answer_edit.getText()
					.toString()));

			try {
				String url = CommonUtil.SERVER_IP
						+ "forum.php?mod=post&appflag=1&action=newthread&topicsubmit=yes&fid="
						+ fid + "&uid=" + uid;

				JSONObject json = jp.makeHttpRequest(url, "POST", pairs);
				// Net false means the request gave no JSON, so onPostExecute shows the no-network
				// message instead of the failure toast.
				if (json == null)
					Net = false;
				else {
					JSONObject json_data = json.getJSONObject("data");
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
			// Re-enabled before any branch, so the user can retry after a failure or a lost
			// connection.
			answer_submit.setEnabled(true);
			if (Net) {
				if (result != null) {
					// Result code 777 tells the calling Activity that a thread was created.
					setResult(777);
					finish();
					overridePendingTransition(R.anim.alpha_have_have,
							R.anim.center_to_bottom);
				} else
					MyApplication.ShowToast(Answer.this, "发送失败");
			} else
				commonUtil.nonet();
		}
	}
}
