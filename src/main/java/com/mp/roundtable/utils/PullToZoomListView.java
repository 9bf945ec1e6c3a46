/*
 * Turns a list's first header into a picture band that stretches while the user drags down from
 * the top and springs back on release. SetData fills that header and a title bar the caller owns,
 * and wires the follow and close buttons so that each click flips local state, updates the views
 * at once and sends the request in the background. The scroll callback shows the caller's title
 * bar once the header has scrolled off, and asks the listener for more rows when the last row
 * comes into view.
 */
package com.mp.roundtable.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mp.roundtable.DoThemeClose;
import com.mp.roundtable.DoThemeLike;
import com.mp.roundtable.R;

/**
 * AMA 详情列表：顶部图片下拉放大，滑过图片后显示标题栏，滑到底部加载更多。
 */
public class PullToZoomListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Callers set it through setOnRefreshListener; onLoadMore is its only callback.
	 */
	public static interface OnRefreshLoadingMoreListener {
		void onLoadMore();
	}

	private OnRefreshLoadingMoreListener listener;
	private FrameLayout headerContainer;
	private ImageView headerImage;
	private TextView zoomTitle;
	private TextView zoomFollowCount;
	private TextView zoomFollow;
	private ImageView titleImage;
	private TextView title;
	/**
	 * Resting height of the header, half the display width in pixels: a 1080-pixel-wide screen
	 * gives 540.
	 */
	private int headerHeight;
	/**
	 * -1 marks that no drag start has been recorded.
	 */
	private float startY = -1;

	public PullToZoomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		headerHeight = context.getResources().getDisplayMetrics().widthPixels / 2;
		headerContainer = new FrameLayout(context);
		headerImage = new ImageView(context);
		headerImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
		headerContainer.addView(headerImage, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		View zoom = LayoutInflater.from(context).inflate(R.layout.detail_header_zoom, headerContainer, false);
		zoomTitle = (TextView) zoom.findViewById(R.id.detail_header_zoom_title);
		zoomFollowCount = (TextView) zoom.findViewById(R.id.detail_header_zoom_follow_count);
		zoomFollow = (TextView) zoom.findViewById(R.id.detail_header_zoom_follow);
		headerContainer.addView(zoom);
		headerContainer.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, headerHeight));
		// Added as not selectable, so tapping the header does not fire the list's item click.
		addHeaderView(headerContainer, null, false);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshLoadingMoreListener listener) {
		this.listener = listener;
	}

	public ImageView getHeaderView() {
		return headerImage;
	}

	/**
	 * Must run before onScroll can toggle the title bar, since it stores titleImage and title.
	 * isliked, isclosed and permitclose count as set only when equal to "1", liketimes must parse
	 * as an integer, and the view's context must be an Activity for the follow result to be set.
	 */
	public void SetData(String subject, final String isliked, final String liketimes, final String tid,
			final String formhash, ImageView detail_title_image, TextView detail_title, RelativeLayout detail_menu,
			final String permitclose, String isclosed, final RelativeLayout detail_ask, final TextView detail_ask_no) {
		this.titleImage = detail_title_image;
		this.title = detail_title;
		final JSONParser jp = new JSONParser(getContext());
		final CommonUtil commonUtil = new CommonUtil(getContext());
		zoomTitle.setText(subject);
		detail_title.setText(subject);
		zoomFollowCount.setText(liketimes + " 关注");
		if (permitclose.equals("1")) {
			// 自己发起的 AMA
			zoomFollow.setText("发起的");
			zoomFollow.setBackgroundResource(R.drawable.bg_gray_radiu5);
		} else {
			// Array holding isliked and liketimes, so the click listener can change them while the
			// captured variable itself stays final.
			final String[] state = { isliked, liketimes };
			showFollow(state[0]);
			zoomFollow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (commonUtil.isNetworkAvailable()) {
						// Example: isliked "0" and liketimes "5" become "1" and "6" on a click,
						// and "0" and "5" again on the next; with no network the click changes
						// nothing.
						boolean like = !state[0].equals("1");
						state[0] = like ? "1" : "0";
						state[1] = (Integer.parseInt(state[1]) + (like ? 1 : -1)) + "";
						showFollow(state[0]);
						zoomFollowCount.setText(state[1] + " 关注");
						// The views already show the new state before the request finishes;
						// nothing here rolls them back if it fails.
						new DoThemeLike(jp, like, tid, formhash).execute();
						// Result code 321 with the new isliked and liketimes lets the screen that
						// started this one update its own row when it receives the result.
						Intent intent = new Intent();
						intent.putExtra("isliked", state[0]);
						intent.putExtra("liketimes", state[1]);
						((Activity) getContext()).setResult(321, intent);
					}
				}
			});
		}
		// Same holder approach for the closed flag, so repeated clicks keep alternating.
		final String[] closed = { isclosed };
		showClosed(closed[0], permitclose, detail_ask, detail_ask_no);
		// Only the AMA's author gets a toggle; for others the closed label has no listener.
		if (permitclose.equals("1")) {
			detail_ask_no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (commonUtil.isNetworkAvailable()) {
						// When open, the flag becomes "1" and a close request is sent; when
						// closed, it becomes "0" and a reopen request is sent. The labels are
						// redrawn right after sending.
						boolean doClose = !closed[0].equals("1");
						closed[0] = doClose ? "1" : "0";
						new DoThemeClose(jp, doClose, tid, formhash).execute();
						showClosed(closed[0], permitclose, detail_ask, detail_ask_no);
					}
				}
			});
		}
	}

	private void showFollow(String isliked) {
		if (isliked.equals("1")) {
			zoomFollow.setText("已关注");
			zoomFollow.setBackgroundResource(R.drawable.bg_gray_radiu5);
		} else {
			zoomFollow.setText("+关注");
			zoomFollow.setBackgroundResource(R.drawable.bg_cyan_radiu5);
		}
	}

	/**
	 * A closed AMA hides the ask area. The author always sees the toggle label, with text for the
	 * current state, while others see the closed notice only when it is closed.
	 */
	private void showClosed(String isclosed, String permitclose, RelativeLayout detail_ask, TextView detail_ask_no) {
		boolean isClosed = isclosed.equals("1");
		detail_ask.setVisibility(isClosed ? View.GONE : View.VISIBLE);
		if (permitclose.equals("1")) {
			detail_ask_no.setVisibility(View.VISIBLE);
			detail_ask_no.setText(isClosed ? "AMA已关闭，点击重新开启" : "关闭AMA");
		} else {
			detail_ask_no.setVisibility(isClosed ? View.VISIBLE : View.GONE);
			detail_ask_no.setText("该AMA已关闭");
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// If no DOWN was recorded for this gesture, the first MOVE becomes the start point and
			// the stretch is measured from there.
			if (startY < 0) {
				startY = ev.getY();
			}
			float offset = ev.getY() - startY;
			// Stretches only while the header row is at the top and the finger is below its start;
			// an upward move just scrolls.
			if (getFirstVisiblePosition() == 0 && offset > 0) {
				AbsListView.LayoutParams lp = (AbsListView.LayoutParams) headerContainer.getLayoutParams();
				// The header grows by half the drag: a 200-pixel pull on a 540-pixel header makes
				// it 640.
				lp.height = headerHeight + (int) (offset / 2);
				headerContainer.setLayoutParams(lp);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Resetting startY lets the next gesture record a fresh start, and the header snaps
			// back to its resting height with no animation.
			startY = -1;
			AbsListView.LayoutParams lp = (AbsListView.LayoutParams) headerContainer.getLayoutParams();
			lp.height = headerHeight;
			headerContainer.setLayoutParams(lp);
			break;
		}
		// The event is always passed on, so the list still scrolls and clicks as usual.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (titleImage != null) {
			// firstVisibleItem above 0 means the header row has left the screen; INVISIBLE hides
			// the title bar but keeps its space.
			int visibility = firstVisibleItem > 0 ? View.VISIBLE : View.INVISIBLE;
			titleImage.setVisibility(visibility);
			title.setVisibility(visibility);
		}
		// Fires only when the list holds more than its header and footer rows and the last row is
		// in view. Scroll callbacks repeat, so one arrival at the bottom can bring several calls,
		// and the listener must ignore the extras.
		if (listener != null && totalItemCount > getHeaderViewsCount() + getFooterViewsCount()
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			listener.onLoadMore();
		}
	}
}
