/*
 * Shows another user's avatar and name, taken from the uid and username intent extras, and links
 * to screens about that user. initAttr loads the avatar through the ImageLoader singleton from a
 * URL built from uid, then gives each clickable view a DoClickListener. The listener switches on
 * the view ID. The back button closes with a slide-right animation, the header opens MyBigPhoto,
 * and three rows open MyAskList with the same uid and a different title extra. onResume and
 * onPause report to MobclickAgent.
 */
package com.mp.roundtable.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.mp.roundtable.imageloader.ImageLoader;
import com.mp.roundtable.utils.CommonUtil;
import com.mp.roundtable.utils.JSONParser;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public class Other extends Activity{
	
	private LinearLayout other_user_layout;
	private ImageView other_photo;
	private TextView other_name;
	private RelativeLayout other_post;
	private RelativeLayout other_part;
	private RelativeLayout other_follow;
	private ImageView other_back;
	
	private ImageLoader imageLoader;
	private JSONParser jp;
	private CommonUtil commonUtil;
	/**
	 * Becomes null if the starting intent lacks the extra, since getStringExtra returns null and
	 * replaces the empty default.
	 */
	private String uid = "";
	private String username = "";
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other);
        PushAgent.getInstance(this).onAppStart();
        // Slides this screen in from the right while the previous one moves left. Both ways out
        // play the reverse pair.
        overridePendingTransition(R.anim.right_to_center, R.anim.center_to_left);
        initAttr();
    }
    
    private void initAttr(){
    	jp = new JSONParser(this);
    	commonUtil = new CommonUtil(this);
    	// A shared instance rather than one per activity, so any caching it does is shared across
    	// screens.
    	imageLoader = ImageLoader.getInstance();
    	
    	uid = this.getIntent().getStringExtra("uid");
    	username = this.getIntent().getStringExtra("username");
    	
    	other_back = (ImageView) findViewById(R.id.other_back);
    	other_user_layout = (LinearLayout) findViewById(R.id.other_user_layout);
    	other_photo = (ImageView) findViewById(R.id.other_photo);
    	other_name = (TextView) findViewById(R.id.other_name);
    	other_post = (RelativeLayout) findViewById(R.id.other_post);
    	other_part = (RelativeLayout) findViewById(R.id.other_part);
    	other_follow = (RelativeLayout) findViewById(R.id.other_follow);
    	
    	// The URL comes from uid alone; the username extra is used only for the text below.
    	imageLoader.loadImage(commonUtil.getImageUrl(uid,"middle"),other_photo,true);
    	other_name.setText(username);
    	
    	other_user_layout.setOnClickListener(new DoClickListener());
    	other_post.setOnClickListener(new DoClickListener());
    	other_part.setOnClickListener(new DoClickListener());
    	other_follow.setOnClickListener(new DoClickListener());
    	other_back.setOnClickListener(new DoClickListener());
    }
    
    @Override
	public void onBackPressed() {
		super.onBackPressed();
		// Called after super.onBackPressed so this pair replaces the default exit animation of the
		// finishing activity.
		overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
	}
    
    @Override
	public void onResume() {
		super.onResume();
		// Pairs with the onPause report below, so the analytics session spans only the time this
		// screen is in front.
		MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
    
    class DoClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			Intent i;
			switch (v.getId()) {
			case R.id.other_back:
				Other.this.finish();
				// Same pair as onBackPressed, so the on-screen back button and the system back key
				// look alike.
				overridePendingTransition(R.anim.left_to_center, R.anim.center_to_right);
				break;
			case R.id.other_user_layout:
				i = new Intent(Other.this,MyBigPhoto.class);
				i.putExtra("uid", uid);
				startActivity(i);
				break;
			case R.id.other_post:
				// The three MyAskList cases differ only in the title extra. All pass this screen's
				// uid so the list is about the user shown.
				i = new Intent(Other.this,MyAskList.class);
				i.putExtra("title", "发起的");
				i.putExtra("uid", uid);
				startActivity(i);
				break;
			case R.id.other_part:
				i = new Intent(Other.this,MyAskList.class);
				i.putExtra("title", "参与的");
				i.putExtra("uid", uid);
				startActivity(i);
				break;
			case R.id.other_follow:
				i = new Intent(Other.this,MyAskList.class);
				i.putExtra("title", "关注的");
				i.putExtra("uid", uid);
				startActivity(i);
				break;
			default:
				break;
			}
		}
    }

}
