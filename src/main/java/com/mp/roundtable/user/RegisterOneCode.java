/*
 * Second registration step: shows the phone number it was started with and accepts a
 * four-character code. It then forwards the number and the code to RegisterTwo. On every resume it
 * checks the "userinfo" preferences and closes itself once a non-empty uid is stored, so coming
 * back to it after registration has finished does not show it again. Slide animations are set on
 * entering and on both exit paths.
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.mp.roundtable.utils.MyApplication;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class RegisterOneCode extends Activity {

	private ImageView register_one_code_back,register_one_code_next;
	private EditText register_one_code_edit;
	private TextView register_one_code_phone;
	private String phonenumber = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_one_code);
		overridePendingTransition(R.anim.right_to_center,R.anim.center_to_left);
		PushAgent.getInstance(this).onAppStart();
		initAttr();
	}

	private void initAttr() {
		// When the "phonenumber" extra is absent this is null, and string concatenation below then
		// shows the text "null" in the label and forwards null to the next step.
		phonenumber = getIntent().getStringExtra("phonenumber");
		
		register_one_code_back = (ImageView) findViewById(R.id.register_one_code_back);
		register_one_code_next = (ImageView) findViewById(R.id.register_one_code_next);
		register_one_code_edit = (EditText) findViewById(R.id.register_one_code_edit);
		register_one_code_phone = (TextView) findViewById(R.id.register_one_code_phone);
		register_one_code_phone.setText("验证码已发送到手机  " + phonenumber);
		
		
		register_one_code_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// overridePendingTransition has to come after finish() so that it replaces the
				// default exit animation for this close; the back key path below uses the same
				// pair.
				finish();
				overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
			}
		});
		
		
		register_one_code_next.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The server checks the code when the account is registered.
				if(register_one_code_edit.getText().toString().length() == 4)
				{
					// Only the length is checked here, so any four characters, for example "12ab",
					// go forward; the typed text is passed on unchanged as "smscode" with the
					// number.
					Intent intent = new Intent(RegisterOneCode.this,RegisterTwo.class);
					intent.putExtra("phonenumber",phonenumber);
					intent.putExtra("smscode", register_one_code_edit.getText().toString());
					startActivity(intent);
				}else
				{
					// Any other length, including an empty field, stays on this screen and only
					// shows a toast.
					MyApplication.ShowToast(RegisterOneCode.this,"验证码不正确");
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		// Close this step once a user id has been stored
		SharedPreferences mShared = getSharedPreferences("userinfo", MODE_PRIVATE);
		// The empty default means a missing uid keeps this screen open, while any stored value,
		// for example one written after a later step completes, closes it on return.
		if(!mShared.getString("uid","").equals(""))
		{
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.left_to_center,R.anim.center_to_right);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
