/*
 * Uses horizontal scrolling to slide a left menu in beside the content; its single child must be a
 * layout that holds the menu first and the content second. The first measure fixes their widths,
 * and layout parks the scroll at the menu's width so the content fills the screen. A released drag
 * snaps to open or closed, and toggle changes the state along with the optional views given to
 * setOtherView.
 */
package com.mp.roundtable.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mp.roundtable.R;

/**
 * 左侧滑动菜单：第一个子 View 是菜单，第二个是内容；菜单宽度为屏幕宽度减去 rightPadding。
 */
public class SlidingMenu extends HorizontalScrollView {
	private int menuWidth;
	private int rightPadding;
	/**
	 * Widths are set on the first measure that has a child and are not recomputed later, even if
	 * the display width changes.
	 */
	private boolean measured = false;
	private boolean isOpen = false;
	private LinearLayout bottomView;
	private ImageView menuView;
	private ImageView topView;

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingMenu);
		// Defaults to 80 dp when the attribute is absent.
		rightPadding = a.getDimensionPixelSize(R.styleable.SlidingMenu_rightPadding, (int) TypedValue
				.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, context.getResources().getDisplayMetrics()));
		a.recycle();
		setHorizontalScrollBarEnabled(false);
	}

	/** 底部导航栏、菜单按钮和内容上的遮罩，随菜单开关改变 */
	public void setOtherView(LinearLayout bottomView, ImageView menuView, ImageView topView) {
		this.bottomView = bottomView;
		this.menuView = menuView;
		this.topView = topView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (!measured && getChildCount() > 0) {
			int screenWidth = getResources().getDisplayMetrics().widthPixels;
			ViewGroup wrapper = (ViewGroup) getChildAt(0);
			// Example: a 1080-pixel screen with a 240-pixel rightPadding gives an 840-pixel menu,
			// so a 240-pixel strip of content stays visible when open, while the content itself
			// spans the full 1080.
			menuWidth = screenWidth - rightPadding;
			wrapper.getChildAt(0).getLayoutParams().width = menuWidth;
			wrapper.getChildAt(1).getLayoutParams().width = screenWidth;
			measured = true;
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (changed) {
			// Scroll 0 shows the menu and a scroll of menuWidth hides it, so after a layout change
			// the view jumps to the current state without animation.
			scrollTo(isOpen ? 0 : menuWidth, 0);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Snaps open when less than half the menu is hidden: with an 840-pixel menu, a release
			// at scrollX 300 is below 420 and opens.
			boolean open = getScrollX() < menuWidth / 2;
			if (open != isOpen) {
				toggle();
			} else {
				// The state is unchanged, so the view only slides back to where that state
				// belongs.
				smoothScrollTo(isOpen ? 0 : menuWidth, 0);
			}
			// Consuming UP keeps the scroll view from flinging after the snap starts.
			return true;
		}
		return super.onTouchEvent(ev);
	}

	public void toggle() {
		isOpen = !isOpen;
		smoothScrollTo(isOpen ? 0 : menuWidth, 0);
		if (bottomView != null) {
			bottomView.setVisibility(isOpen ? View.GONE : View.VISIBLE);
		}
		if (topView != null) {
			topView.setVisibility(isOpen ? View.VISIBLE : View.GONE);
		}
		if (menuView != null) {
			// The tag mirrors the state, "1" for open and "0" for closed, for code that reads the
			// button.
			menuView.setTag(isOpen ? "1" : "0");
			menuView.setImageResource(isOpen ? R.drawable.menu2 : R.drawable.menu1);
		}
	}
}
