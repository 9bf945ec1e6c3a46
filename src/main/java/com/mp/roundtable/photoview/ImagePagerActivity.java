/*
 * Full-screen gallery that takes a URL array and a start index from the launching intent and pages
 * through them with a ViewPager. Each page is inflated on demand, shows a placeholder, and loads
 * its remote image through the shared ImageLoader. Pages are removed from the container when the
 * pager discards them. A text indicator shows the current position, counted from one, over the
 * total, and is updated on every page change.
 */
package com.mp.roundtable.photoview;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mp.roundtable.R;
import com.mp.roundtable.imageloader.ImageLoader;

/**
 * 全屏查看图片，左右滑动切换。
 */
public class ImagePagerActivity extends Activity {
	/**
	 * Extra keys callers must use: a String array of URLs, and an int start position that defaults
	 * to 0.
	 */
	public static final String EXTRA_IMAGE_URLS = "image_urls";
	public static final String EXTRA_IMAGE_INDEX = "image_index";
	private String[] urls;
	private TextView indicator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_detail_pager);
		urls = getIntent().getStringArrayExtra(EXTRA_IMAGE_URLS);
		int index = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		indicator = (TextView) findViewById(R.id.indicator);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}
		});
		// The indicator is also set directly, because selecting the start page, e.g. index 0 on a
		// fresh pager, need not fire onPageSelected.
		pager.setCurrentItem(index);
		showIndicator(index);
		findViewById(R.id.image_detail_pager_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void showIndicator(int position) {
		// Example: position 2 of 5 URLs passes 3 and 5 to the format string.
		indicator.setText(getString(R.string.viewpager_indicator, position + 1, urls.length));
	}

	class ImagePagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return urls.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View page = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.image_detail_fragment, container, false);
			ImageView image = (ImageView) page.findViewById(R.id.image);
			image.setImageResource(R.drawable.empty_photo);
			ImageLoader.getInstance().loadImage(urls[position], image, true);
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key, so an identity comparison
			// is enough.
			return view == object;
		}
	}
}
