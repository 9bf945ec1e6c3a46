/*
 * Final sign-up step: the user picks a school through RegisterMain, then the name, password, phone
 * number and SMS code collected earlier are posted to the register endpoint. GetHidden first
 * fetches, by GET on the same endpoint, a form hash and the server's own names for the username,
 * password and phone fields, and DoSubmit uses those names as POST parameter keys. On success
 * DoSubmit stores the returned uid and username in the "userinfo" preferences, starts postUmeng to
 * send the push device token, and opens IndexMain. On failure it shows a toast chosen by the
 * returned code.
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.roundtable.IndexMain;
import com.mp.roundtable.R;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;
import com.mp.roundtable.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;
import com.umeng.message.UmengRegistrar;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterThree extends Activity {
	private CommonUtil commonUtil;
	private JSONParser jp;
	private Dialog pd;
	private ImageView register_three_back, register_three_clear;
	private TextView register_three_myschool,register_three_select;
	private TextView register_three_submit;
	private RelativeLayout register_three_myschool_layout;
	/**
	 * GetHidden fills formhash through phone from the server reply; username, password, password2
	 * and phone hold parameter names, not the user's values.
	 */
	private String formhash="", referer="", regsubmit="", username="", password="", password2="", email="", phone="";
	/**
	 * The first four come from RegisterTwo's intent. DoSubmit sets myid and myname from the reply,
	 * and myid carries either the new uid or a negative error code.
	 */
	private String phonenumber="", passnumber="", name="", myid="", myname="", smscode="";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_three);
		overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
		// The form field names come only from GetHidden; submit fetches them again if they are
		// still empty.
		if (commonUtil.isNetworkAvailable())
			new GetHidden().execute();
	}
	
	private void initAttr() {
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		// These are the extras RegisterTwo's next button sets; an absent extra reads as null.
		Intent intent = getIntent();
		name = intent.getStringExtra("name");
		phonenumber = intent.getStringExtra("phonenumber");
		passnumber = intent.getStringExtra("passnumber");
		smscode = intent.getStringExtra("smscode");
		register_three_back = (ImageView) findViewById(R.id.register_three_back);
		register_three_clear=(ImageView) findViewById(R.id.register_three_clear);
		register_three_select=(TextView) findViewById(R.id.register_three_select);
		register_three_myschool=(TextView) findViewById(R.id.register_three_myschool);
		register_three_submit=(TextView) findViewById(R.id.register_three_submit);
		register_three_myschool_layout=(RelativeLayout) findViewById(R.id.register_three_myschool_layout);
		
		register_three_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});
		
		register_three_select.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					Intent intent = new Intent(RegisterThree.this, RegisterMain.class);
					// onActivityResult tests the result code against 666 and ignores this request
					// code, so the picker must finish with result code 666.
					startActivityForResult(intent, 666);
			}
		});
		
		register_three_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hiding the layout is what marks the school as unchosen, because volidate checks
				// only its visibility; the old name and tag stay on the TextView.
				register_three_myschool_layout.setVisibility(View.GONE);
			}
		});
		
		register_three_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (volidate()) {
					if (commonUtil.isNetworkAvailable()) {
						// The serial AsyncTask executor finishes GetHidden before DoSubmit starts.
						if (username.equals(""))
							new GetHidden().execute();
						new DoSubmit().execute();
					}
				}
			}
		});
	}
	
	/**
	 * Passes only while the school layout is visible, which onActivityResult sets after a pick.
	 */
	private boolean volidate() {
		boolean isGo = true;
		if (register_three_myschool_layout.getVisibility()==View.GONE) {
			MyApplication.ShowToast(this, "请选择所在学校");
			isGo = false;
		}
		return isGo;
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
	}
	
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==666) {
			String schoolName=data.getStringExtra("schoolName");
			String schoolId=data.getStringExtra("schoolId");
			register_three_myschool.setText(schoolName);
			// The school id rides on the TextView's tag, and DoSubmit reads it back with toString
			// when it builds the request.
			register_three_myschool.setTag(schoolId);
			register_three_myschool_layout.setVisibility(View.VISIBLE);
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
	
	class DoSubmit extends AsyncTask<String, String, String> {
		/**
		 * Stays empty if the request or the JSON parsing fails, which sends onPostExecute to its
		 * generic failure toast.
		 */
		private String success = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = commonUtil.createDialog();
			pd.show();
		}
		
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("formhash", formhash));
			params.add(new BasicNameValuePair("referer", referer));
			params.add(new BasicNameValuePair("regsubmit", regsubmit));
			// These four keys are the values GetHidden read from the server, so the parameter
			// names follow the server's form.
			params.add(new BasicNameValuePair(username, name));
			params.add(new BasicNameValuePair(password, passnumber));
			params.add(new BasicNameValuePair(password2, passnumber));
			params.add(new BasicNameValuePair(phone, phonenumber));
			params.add(new BasicNameValuePair("smscode", smscode));
			params.add(new BasicNameValuePair("schoolname", register_three_myschool.getText().toString()));
			params.add(new BasicNameValuePair("schoolid",  register_three_myschool.getTag().toString()));
			
			String url = CommonUtil.SERVER_IP + "member.php?mod=register&appflag=1&mobile=0&regandlgn=regandlgn";
			JSONObject json = jp.makeHttpRequest(url, "POST", params);
			// An empty string marks no response: onPostExecute treats any non-null result as a
			// network failure and null as a parsed reply.
			if (json == null)
				return "";
			else {
				try {
					JSONObject data = json.getJSONObject("data");
					success = data.getString("success");
					if (success.equals("1")) {
						JSONObject userinfo = data.getJSONObject("userinfo");
						myid = userinfo.getString("uid");
						myname = userinfo.getString("username");
					}else if (success.equals("0")) {
						// On failure the server puts an error code in data.uid, which
						// onPostExecute maps to a message.
						myid = data.getString("uid");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(result == null) {
				if(success.equals("1")) {
					// postUmeng's response is never read.
					new postUmeng().execute();
					MyApplication.ShowToast(RegisterThree.this, "注册成功");
					// RegisterTwo's onResume checks this stored uid and closes itself if it comes
					// back to the front.
					SharedPreferences sp = getSharedPreferences("userinfo",MODE_PRIVATE);
					SharedPreferences.Editor edit = sp.edit();
					edit.putString("uid", myid);
					edit.putString("username", myname);
					edit.putString("phone", phonenumber);
					edit.commit();
					pd.dismiss();
					Intent intent = new Intent(RegisterThree.this, IndexMain.class);
					startActivity(intent);
					finish();
					overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
				}else if(success.equals("0")) {
					pd.dismiss();
					// -1, -2, -3 and -5 get their own messages, and any other code falls through to
					// the generic failure.
					if(myid.equals("-1")) {
						MyApplication.ShowToast(RegisterThree.this, "用户名包含敏感字符");
					}
					else if(myid.equals("-2")) {
						MyApplication.ShowToast(RegisterThree.this, "用户名包含被系统屏蔽的字符");
					}
					else if(myid.equals("-3")) {
						MyApplication.ShowToast(RegisterThree.this, "该用户名已被注册");
					}
					else if(myid.equals("-5")) {
						MyApplication.ShowToast(RegisterThree.this, "验证码不正确");
					}
					else {
						MyApplication.ShowToast(RegisterThree.this, "注册失败");
					}
				}else {
					pd.dismiss();
					MyApplication.ShowToast(RegisterThree.this, "注册失败");
				}
			} else {
				pd.dismiss();
				commonUtil.nonet();
			}
		}
	}
	
	class GetHidden extends AsyncTask<String, String, String> {
		private boolean Net = true;
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Same endpoint as DoSubmit, but fetched by GET with no parameters; its data object
			// supplies the hash and the field names.
			String url = CommonUtil.SERVER_IP + "member.php?mod=register&appflag=1";
			JSONObject json = jp.makeHttpRequest(url, "GET", params);
			if (json == null) {
				Net = false;
			}else {
				// A missing key throws at the first failing getString, so that field and every
				// later one keep their earlier values.
				try {
					JSONObject data = json.getJSONObject("data");
					formhash = data.getString("formhash");
					referer = data.getString("referer");
					regsubmit = data.getString("regsubmit");
					username = data.getString("username");
					password = data.getString("password");
					password2 = data.getString("password2");
					email = data.getString("email");
					phone = data.getString("phone");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	}
	
	
	class postUmeng extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The push library's registration id for this device, sent with type 2 and submit 1 to
			// the token endpoint.
			params.add(new BasicNameValuePair("token", UmengRegistrar
					.getRegistrationId(RegisterThree.this)));
			params.add(new BasicNameValuePair("type", "2"));
			params.add(new BasicNameValuePair("submit", "1"));
			String url = CommonUtil.SERVER_IP + "misc.php?mod=pushdevicetoken&do=addtoken"
					+ "&action=submit&appflag=1";
			jp.makeHttpRequest(url, "POST", params);
			return null;
		}
	}
}
