/*
 * Runs the first-run welcome screen: three swipeable pages with a row of three indicator images,
 * plus links to the login and registration screens. onCreate inflates the three page layouts into
 * a list, gives that list to the inner pager adapter, and attaches a listener that recolors the
 * indicators whenever a page is selected. Each time the screen resumes, it finishes itself if the
 * "userinfo" preferences hold a non-empty uid. Pressing back clears the "activity" preferences,
 * but only when their "name" entry is set. Resume and pause are also forwarded to the analytics
 * agent.
 */
package com.mp.roundtable;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.roundtable.user.Login;
import com.mp.roundtable.user.RegisterOne;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.List;

public class Welcome extends Activity {
	private ViewPager welcome_viewpager = null;
	/**
	 * The order of the page views matches the indicators welcome_select_1 to welcome_select_3.
	 */
	private List<View> list = null;

	private TextView welcome_login;
	private TextView welcome_register;
	
	private ImageView welcome_select_1;
	private ImageView welcome_select_2;
	private ImageView welcome_select_3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.welcome);
		// Entry animation. Leaving through back uses the pair set in onBackPressed.
		overridePendingTransition( R.anim.alpha_none_have,R.anim.alpha_have_have);
		PushAgent.getInstance(this).onAppStart();

		welcome_viewpager = (ViewPager) findViewById(R.id.welcome_viewpager);
		welcome_login = (TextView) findViewById(R.id.welcome_login);
		// Built from HTML so that the second half of the text is drawn in its own color.
		welcome_login.setText(Html.fromHtml("已是Coly AMA用户，<font color='#3eafe5'>点击登录</font>"));
		welcome_register = (TextView) findViewById(R.id.welcome_register);

		welcome_select_1 = (ImageView) findViewById(R.id.welcome_select_1);
		welcome_select_2 = (ImageView) findViewById(R.id.welcome_select_2);
		welcome_select_3 = (ImageView) findViewById(R.id.welcome_select_3);

		list = new ArrayList<View>();
		list.add(getLayoutInflater().inflate(R.layout.welcome1, null));
		list.add(getLayoutInflater().inflate(R.layout.welcome2, null));
		list.add(getLayoutInflater().inflate(R.layout.welcome3, null));

		// The adapter keeps this same list object rather than a copy, so the views it shows are
		// these three.
		ViewPagerAdapter vpa = new ViewPagerAdapter(list);
		welcome_viewpager.setAdapter(vpa);
		// The listener reacts only to page changes, so the indicator state before the first swipe
		// comes from the layout.
		welcome_viewpager.setOnPageChangeListener(new ViewPagerPageChangeListener());

		welcome_login.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent_login = new Intent(Welcome.this, Login.class);
				// The welcome screen is not finished here. onResume closes it after the user
				// returns, if a uid has been saved by then.
				startActivity(intent_login);
			}
		});
		
		welcome_register.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Welcome.this,RegisterOne.class);
				startActivity(intent);
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		 // When "name" is non-empty, the whole "activity" file is cleared, not just that key. An
		 // empty name leaves the file untouched.
		 SharedPreferences activity_sp = Welcome.this.getSharedPreferences("activity", MODE_PRIVATE);
         String activity_name = activity_sp.getString("name", "");
         if (!activity_name.equals("")) {
         	SharedPreferences.Editor editor = activity_sp.edit();
             editor.clear();
             editor.commit();
         }
        // Set after super.onBackPressed has finished the activity, so this pair animates the exit.
        overridePendingTransition( R.anim.alpha_have_have,R.anim.alpha_have_none);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);

        // Already logged in: leave the welcome screen
        SharedPreferences sp = getSharedPreferences("userinfo", MODE_PRIVATE);
        String uid = sp.getString("uid", "");
        // Because the check runs on every resume, returning from Login or RegisterOne with a saved
        // uid also closes this screen.
        if (!uid.equals("")) {
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

	class ViewPagerPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int page, float offset, int offsetPixels) {
		}

		@Override
		public void onPageSelected(int page) {
			
			// For example, selecting page 1 makes the second indicator blue and the other two
			// gray. Positions outside 0 to 2 change nothing.
			if (page == 0) {
				welcome_select_1.setBackgroundResource(R.drawable.bg_blue_radiu90);
				welcome_select_2.setBackgroundResource(R.drawable.bg_white_radius5_border_gray);
				welcome_select_3.setBackgroundResource(R.drawable.bg_white_radius5_border_gray);
			}else if (page==1) {
				welcome_select_1.setBackgroundResource(R.drawable.bg_white_radius5_border_gray);
				welcome_select_2.setBackgroundResource(R.drawable.bg_blue_radiu90);
				welcome_select_3.setBackgroundResource(R.drawable.bg_white_radius5_border_gray);
			}else if (page==2) {
				welcome_select_1.setBackgroundResource(R.drawable.bg_white_radius5_border_gray);
				welcome_select_2.setBackgroundResource(R.drawable.bg_white_radius5_border_gray);
				welcome_select_3.setBackgroundResource(R.drawable.bg_blue_radiu90);
			}
		}
	}

	class ViewPagerAdapter extends PagerAdapter {
		private List<View> mlist = null;

		public ViewPagerAdapter(List<View> list) {
			// A null list yields an empty adapter with zero pages.
			if (list == null)
				mlist = new ArrayList<View>();
			else
				mlist = list;
		}

		@Override
		public int getCount() {
			return mlist.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each view is added to the container when its page is created and is also returned as
			// the page key. isViewFromObject matches that key by identity.
			container.addView(mlist.get(position));
			return mlist.get(position);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The view is found by position in the same list, not through the passed object.
			container.removeView(mlist.get(position));
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

	}
}
