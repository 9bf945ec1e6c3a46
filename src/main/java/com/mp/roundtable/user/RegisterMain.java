/*
 * Hosts two school pickers as tabs: tab 0 runs RegisterProvince and tab 1 runs
 * RegisterHighProvince. Two TextViews act as the tab switches and swap their colours to mark the
 * selected one. A school chosen inside either tab arrives here as result code 666. This screen
 * copies the school's name and id into its own result and finishes, so the choice reaches whoever
 * opened registration.
 */
package com.mp.roundtable.user;

import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class RegisterMain extends TabActivity {

	private TabHost tabHost;
	private ImageView register_main_back;
	private TextView register_main_university;
	private TextView register_main_highschool;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_main);
        overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
        PushAgent.getInstance(this).onAppStart();
        initAttr();
	}

	private void initAttr()
	{
        tabHost = getTabHost();
        Intent intentApplication = new Intent(this,RegisterProvince.class);
		Intent intentSettings = new Intent(this,RegisterHighProvince.class);
		// The indicators are empty strings because the register_main_university and
		// register_main_highschool TextViews switch the tabs; tab 0 shows first.
		tabHost.addTab(tabHost.newTabSpec("A").setContent(intentApplication).setIndicator(""));
		tabHost.addTab(tabHost.newTabSpec("B").setContent(intentSettings).setIndicator(""));
		
		register_main_back = (ImageView)findViewById(R.id.register_main_back);
		register_main_university = (TextView)findViewById(R.id.register_main_university);
		register_main_highschool = (TextView)findViewById(R.id.register_main_highschool);
		
		register_main_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
			}
		});
		
		// Each switch sets its own tab and restyles both views: the selected one gets white text
		// on bg_cyan, the other gets #29b98f text on border_cyan, so exactly one looks active.
		register_main_university.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tabHost.setCurrentTab(0);
				register_main_university.setTextColor(Color.parseColor("#ffffff"));
				register_main_university.setBackgroundResource(R.drawable.bg_cyan);
				register_main_highschool.setTextColor(Color.parseColor("#29b98f"));
				register_main_highschool.setBackgroundResource(R.drawable.border_cyan);
			}
		});
		
		register_main_highschool.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				tabHost.setCurrentTab(1);
				register_main_university.setTextColor(Color.parseColor("#29b98f"));
				register_main_university.setBackgroundResource(R.drawable.border_cyan);
				register_main_highschool.setTextColor(Color.parseColor("#ffffff"));
				register_main_highschool.setBackgroundResource(R.drawable.bg_cyan);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any other result code is ignored and this screen stays open; code 666 sends schoolName
		// and schoolId on to this activity's caller and closes it.
		if(resultCode == 666)
		{
			String schoolName = data.getStringExtra("schoolName");
			String schoolId = data.getStringExtra("schoolId");
			Intent intent = new Intent();
			intent.putExtra("schoolName", schoolName);
			intent.putExtra("schoolId", schoolId);
			setResult(666,intent);  
	        finish();
	        overridePendingTransition(R.anim.alpha_have_have, R.anim.center_to_right);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
        overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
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
