/*
 * First step of sign-up: the user enters a mobile number and asks for a verification SMS. On
 * creation a background task fetches the registration form fields, mainly formhash. Pressing next
 * checks the number format, fetches formhash again if it is still empty, then posts the number
 * with formhash to the SMS endpoint. The server's result picks the next step: go on to
 * RegisterOneCode, show an error, or go to Login when the number is already registered. onResume
 * closes this screen once a uid is stored in "userinfo".
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.roundtable.R;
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

public class RegisterOne extends Activity {

	private ImageView register_one_back;
	private ImageView register_one_next;
	private TextView register_one_argee;
	private EditText register_one_phone;
	
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Form values filled by GetHidden; an empty formhash means that fetch has not succeeded yet,
	 * and the next button checks for this.
	 */
	private String formhash = "";
	private String referer = "";
	private String regsubmit = "";
	private String username = "";
	private String password = "";
	private String password2 = "";
	private String email = "";
	private String phone = "";
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_one);
        overridePendingTransition(R.anim.bottom_to_center, R.anim.alpha_have_have);
        PushAgent.getInstance(this).onAppStart();
        initAttr();
        if(commonUtil.isNetworkAvailable())
        {
        	new GetHidden().execute();
        }
	}

	private void initAttr()
	{
		jp = new JSONParser(this);
		commonUtil = new CommonUtil(this);
		register_one_back = (ImageView)findViewById(R.id.register_one_back);
		register_one_next = (ImageView)findViewById(R.id.register_one_next);
		register_one_argee = (TextView)findViewById(R.id.register_one_argee);
		register_one_phone = (EditText)findViewById(R.id.register_one_phone);
		
		register_one_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
			}
		});
		
		register_one_argee.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(RegisterOne.this, Agree.class);
				startActivity(intent);
			}
		});
		
		register_one_next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Does nothing unless the number passes isMobileNO and the network is up; a bad
				// number only shows a toast from isMobileNO.
				if(isMobileNO() && commonUtil.isNetworkAvailable())
				{
					// The serial AsyncTask executor finishes GetHidden before GetCode starts.
					if(formhash.equals(""))
						new GetHidden().execute();
					new GetCode().execute();
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
	}
	
	/**
	 * Returns true only when the whole field matches the pattern. A blank field and a mismatch
	 * show the same toast.
	 */
	private boolean isMobileNO() {
		  boolean flag = false;
		  String mobiles = register_one_phone.getText().toString();
		  // Needs exactly 11 digits with a leading 1: for "12345678901", "1" then "2" match the
		  // two bracket classes and "345678901" fills \d{9}. matches() tests the whole untrimmed
		  // text, so a leading space makes it fail.
		  String telRegex = "[1][0123456789]\\d{9}";
		  if(mobiles.trim().equals("")){
				MyApplication.ShowToast(RegisterOne.this, "手机号码不正确");
		   }else if(mobiles.matches(telRegex)){
				flag = true;
		   }else{
				MyApplication.ShowToast(RegisterOne.this, "手机号码不正确");
		   }
		    return flag;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// Once a uid is saved, for example after registration or login finishes on a later screen,
		// returning here closes this screen at once.
		String uid = getSharedPreferences("userinfo", MODE_PRIVATE).getString("uid", "");
		if(!uid.equals(""))
		{
			finish();
		}
	}
	@Override
	public void onPause() {
		super.onPause();
	    MobclickAgent.onPause(this);
	}
	
/**
 * GETs the registration page data; nothing happens in onPostExecute, so a failure only leaves
 * formhash empty for the next button to request again.
 */
class GetHidden extends AsyncTask<String, String, String> {
	
		private boolean Net = true;
	
		 @Override
		 protected String doInBackground(String... args) {
			 
			 List<NameValuePair> param = new ArrayList<NameValuePair>();
			 String url = CommonUtil.SERVER_IP + "member.php?mod=register&appflag=1";
			 JSONObject json = jp.makeHttpRequest(url, "GET",param);
			 if(json == null)
			 {
				Net = false;
			 }
			 else
			 {
				 try {
					JSONObject data = json.getJSONObject("data");
					// formhash is read first, so it is still set even if a later key is missing
					// and getString throws.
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

	class GetCode extends AsyncTask<String, String, String> {
	
		private boolean Net = true;
		/**
		 * Stays "" when the response is missing or not parsed, so it ends in the final else branch
		 * and shows the send-failed toast.
		 */
		private String success = "";
	
		 @Override
		 protected void onPreExecute() {
			super.onPreExecute();
			// Turned off until onPostExecute so repeated taps cannot send several SMS requests
			// while one is in flight.
			register_one_next.setEnabled(false);
		 }

		 @Override
		 protected String doInBackground(String... args) {
			 
			 List<NameValuePair> param = new ArrayList<NameValuePair>();
			 param.add(new BasicNameValuePair("formhash",formhash));
			 // The field text is read again here, after isMobileNO checked it, so it is whatever
			 // the field holds when the task runs.
			 param.add(new BasicNameValuePair("mobilenumber",register_one_phone.getText().toString()));
			 String url = CommonUtil.SERVER_IP + "misc.php?mod=mobileverify&getmobilesubmit=1&submitgetmobile=1&appflag=1";
			 JSONObject json = jp.makeHttpRequest(url, "POST",param);
			 if(json == null)
			 {
				Net = false;
			 }
			 else
			 {
				 try {
					JSONObject data = json.getJSONObject("data");
					success = data.getString("result");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			 }
			 
			 return null;
		 }
		 
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			register_one_next.setEnabled(true);
			
			// Handles the server's result code: "1" means the SMS was sent, "0" means sending
			// failed, "-1" means the number is already registered and "-2" means the number is
			// invalid. Any other value is treated as a failure.
			if(Net)
			{
				if(success.equals("1"))
				{
					MyApplication.ShowToast(RegisterOne.this, "短信发送成功");
					Intent intent = new Intent(RegisterOne.this,RegisterOneCode.class);
					intent.putExtra("phonenumber", register_one_phone.getText().toString());
					startActivity(intent);
				}
				else if(success.equals("0"))
				{
					MyApplication.ShowToast(RegisterOne.this, "短信发送失败");
				}
				else if(success.equals("-1"))
				{
					MyApplication.ShowToast(RegisterOne.this, "该手机号码已经注册过");
					// Passes the number on as "phonenumber" and closes this screen, so going back
					// from Login does not return to this step.
					Intent intent = new Intent(RegisterOne.this,Login.class);
					intent.putExtra("phonenumber", register_one_phone.getText().toString());
					startActivity(intent);
					finish();
			        overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_bottom);
				}
				else if(success.equals("-2"))
				{
					MyApplication.ShowToast(RegisterOne.this, "请填写正确的手机号");
				}
				else
				{
					MyApplication.ShowToast(RegisterOne.this, "短信发送失败");
				}
			}
			else
			{
				commonUtil.nonet();
			}
		}
	}
}
