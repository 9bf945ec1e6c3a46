/*
 * Second sign-up step: takes a username and password and checks them on the device. It then
 * forwards them to RegisterThree, together with the phone number and SMS code this screen was
 * started with. onResume closes the screen once a uid is saved in the "userinfo" preferences.
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.mp.roundtable.R;
import com.mp.roundtable.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class RegisterTwo extends Activity {
	private ImageView register_two_back, register_two_next;
	private String phonenumber="";
	private String formhash="", referer="", regsubmit="", username="", password="", 
			password2="", email="", phone="";
	private EditText register_two_name,register_two_pass;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_two);
		PushAgent.getInstance(this).onAppStart();
		overridePendingTransition(R.anim.right_to_center, R.anim.alpha_have_have);
		initAttr();
	}
	
	private void initAttr() {
		register_two_back = (ImageView) findViewById(R.id.register_two_back);
		register_two_next=(ImageView) findViewById(R.id.register_two_next);
		register_two_pass=(EditText) findViewById(R.id.register_two_pass);
		register_two_name=(EditText) findViewById(R.id.register_two_name);
		Intent intent =getIntent();
		phonenumber=intent.getStringExtra("phonenumber");
		
		register_two_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
			}
		});
		
		register_two_next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(volidate()){
				
					Intent intent=new Intent(RegisterTwo.this,RegisterThree.class);
					intent.putExtra("phonenumber", phonenumber);
					intent.putExtra("smscode", getIntent().getStringExtra("smscode"));
					intent.putExtra("name", register_two_name.getText().toString());
					// The password is forwarded untrimmed, while volidate checks the trimmed
					// length.
					intent.putExtra("passnumber", register_two_pass.getText().toString());
					
					startActivity(intent);
				}
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
	}
	
	
	/**
	 * The name is checked first, and only the first failing rule is reported; the password rules
	 * run only when the name length is valid.
	 */
	private boolean volidate(){
		boolean isGo=true;
		int namelength=String_length(register_two_name.getText().toString());
	  if (namelength<3||namelength>15) {
		  MyApplication.ShowToast(RegisterTwo.this,"用户名字符长度须在3-15个字符之间");
		  isGo=false;
	}
	  else {
		if (register_two_pass.getText().toString().trim().equals("")) {
			MyApplication.ShowToast(RegisterTwo.this, "密码不能为空");
			isGo=false;
		}
		else	if (register_two_pass.getText().toString().trim().length()<6) {
			MyApplication.ShowToast(RegisterTwo.this, "密码长度不能小于6个字符");
			isGo=false;
		}
	}
		return isGo;
	}
	
	/**
	 * Weighs each character from U+4E00 to U+9FA5 as 2 and any other as 1. For example, two such
	 * ideographs plus "ab" give 2+2+1+1 = 6, inside volidate's 3-15 range, while "ab" alone gives
	 * 2 and is rejected.
	 */
	private int String_length(String value) {
		int valueLength = 0;
		String chinese = "[\u4e00-\u9fa5]";
		for (int i = 0; i < value.length(); i++) {
			String temp = value.substring(i, i + 1);
			if (temp.matches(chinese)) {
				valueLength += 2;
			} else {
				valueLength += 1;
			}
		}
		return valueLength;
	}


	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// A non-empty uid, such as RegisterThree saves after a successful registration, closes
		// this step when it is shown again.
		SharedPreferences sp = getSharedPreferences("userinfo",MODE_PRIVATE);
		String myid = sp.getString("uid", "");
		if (!myid.equals("")){
			finish();
		}
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
