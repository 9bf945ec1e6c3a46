/*
 * ListView with pull-to-refresh at the top and load-more at the bottom, reporting both to one
 * OnRefreshLoadingMoreListener. The header is kept collapsed by a negative top padding equal to
 * its measured height. onTouchEvent pulls it down at half the finger distance and starts a refresh
 * when it is released past full height. Reaching the last row at rest, or tapping the footer,
 * starts a load more unless one is running, a refresh is running or noMore is set. The owner must
 * call onRefreshComplete, onLoadMoreComplete or onLoadFailed to reset these flags.
 */
package com.mp.roundtable.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mp.roundtable.R;

/**
 * 下拉刷新、滑到底部加载更多的列表；没有更多内容时隐藏底部。
 */
public class DragListViewFooterGone extends ListView implements AbsListView.OnScrollListener {

	public static interface OnRefreshLoadingMoreListener {
		void onRefresh();

		void onLoadMore();
	}

	/**
	 * Finger travel is divided by this, so the header moves half as far as the finger.
	 */
	private static final int RATIO = 2;
	private OnRefreshLoadingMoreListener listener;
	private LinearLayout headView;
	private TextView headTips;
	private ProgressBar headProgress;
	private int headHeight;
	private LinearLayout footerView;
	private TextView loadMoreText;
	private View loadingLayout;
	private boolean refreshing = false;
	private boolean loading = false;
	/**
	 * Starts true, so the footer stays hidden and no load more can start until
	 * onLoadMoreComplete(false) is called.
	 */
	private boolean noMore = true;
	private boolean pulling = false;
	private boolean releaseToRefresh = false;
	private float startY;

	public DragListViewFooterGone(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View head = inflater.inflate(R.layout.head, null);
		headView = (LinearLayout) head.findViewById(R.id.head_contentLayout);
		headTips = (TextView) head.findViewById(R.id.head_tipsTextView);
		headProgress = (ProgressBar) head.findViewById(R.id.head_progress);
		// Measuring before layout gives the height for the collapse padding, e.g. a 60 px header
		// sits at top padding -60.
		headView.measure(0, 0);
		headHeight = headView.getMeasuredHeight();
		headView.setPadding(0, -headHeight, 0, 0);
		// Added in the constructor and not selectable, so it is always position 0, ahead of any
		// header the owner adds.
		addHeaderView(head, null, false);

		View footer = inflater.inflate(R.layout.footer, null);
		footerView = (LinearLayout) footer.findViewById(R.id.load_more_view);
		loadMoreText = (TextView) footer.findViewById(R.id.load_more_tv);
		loadingLayout = footer.findViewById(R.id.loading_layout);
		footerView.setVisibility(View.GONE);
		footerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
		setOnScrollListener(this);
	}

	/**
	 * Also receives load-more calls; startLoadMore returns early without a listener, while a
	 * refresh still expands the header.
	 */
	public void setOnRefreshListener(OnRefreshLoadingMoreListener listener) {
		this.listener = listener;
	}

	/** 刷新完成，收起头部 */
	public void onRefreshComplete() {
		refreshing = false;
		headProgress.setVisibility(View.GONE);
		headView.setPadding(0, -headHeight, 0, 0);
	}

	/** 加载完成；noMore 为 true 时没有下一页，隐藏底部 */
	public void onLoadMoreComplete(boolean noMore) {
		this.loading = false;
		this.noMore = noMore;
		loadingLayout.setVisibility(View.GONE);
		loadMoreText.setVisibility(View.VISIBLE);
		// Hidden when there is no next page, otherwise shown with its tap text.
		footerView.setVisibility(noMore ? View.GONE : View.VISIBLE);
	}

	/** 请求失败或没有网络：收起头部，底部恢复原状，可再次点击底部或再次下拉重新请求 */
	public void onLoadFailed() {
		onRefreshComplete();
		// Passing the current noMore back leaves the footer's visibility as it was, while clearing
		// loading and the spinner.
		onLoadMoreComplete(noMore);
	}

	private void startLoadMore() {
		if (noMore || listener == null) {
			return;
		}
		loading = true;
		loadMoreText.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		listener.onLoadMore();
	}

	private void startRefresh() {
		refreshing = true;
		headTips.setText(R.string.pull_to_refresh_refreshing_label);
		headProgress.setVisibility(View.VISIBLE);
		headView.setPadding(0, 0, 0, 0);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	// 收起的头部高度为 0，列表顶部时第一个可见的可能已是它下面的一项
	private boolean atTop() {
		int first = getFirstVisiblePosition();
		// An empty list also counts as top; so does first visible 1 when that row's top is not
		// above the list edge.
		return getChildCount() == 0 || first == 0 || (first == 1 && getChildAt(0).getTop() >= 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pulling = atTop();
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A drag that began lower starts pulling once the list reaches the top; startY is
			// reset, so the header grows only from that point.
			if (!pulling && atTop()) {
				pulling = true;
				startY = ev.getY();
			}
			float offset = (ev.getY() - startY) / RATIO;
			if (pulling && offset > 0) {
				// Example: with headHeight 60, 120 px of finger travel gives an offset of 60, the
				// padding reaches 0 and release is armed.
				releaseToRefresh = offset >= headHeight;
				headProgress.setVisibility(View.GONE);
				headTips.setText(releaseToRefresh ? R.string.pull_to_refresh_release_label
						: R.string.pull_to_refresh_pull_label);
				headView.setPadding(0, (int) offset - headHeight, 0, 0);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release past the threshold refreshes; otherwise the header collapses, unless a
			// refresh in progress is already showing it.
			if (pulling && releaseToRefresh) {
				startRefresh();
			} else if (!refreshing) {
				headView.setPadding(0, -headHeight, 0, 0);
			}
			pulling = false;
			releaseToRefresh = false;
			break;
		}
		// The event is always passed on, so normal scrolling goes on during a pull.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_IDLE && !loading && !refreshing
				&& getLastVisiblePosition() == getCount() - 1) {
			startLoadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
