/*
 * Scrolls a single child in both directions by tracking drags by hand. Measuring gives the child
 * an unspecified size both ways, so it can grow past this view. onInterceptTouchEvent takes the
 * gesture from the child once a move passes the touch slop from the down point. After that,
 * onTouchEvent scrolls by each finger delta, and scrollTo clamps every scroll to the part of the
 * child that overhangs. lastX and lastY are shared by both touch methods.
 */
package com.dalnevio.addons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A scroll view that holds one child and scrolls it both vertically and horizontally, for pages
 * wider and taller than the screen.
 */
public class TwoDScrollView extends FrameLayout {

	private float lastX;
	private float lastY;
	private boolean dragging;
	private final int touchSlop;

	public TwoDScrollView(Context context) {
		this(context, null);
	}

	public TwoDScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * The child takes the size it wants in both directions.
	 */
	@Override
	protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
		child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void measureChildWithMargins(View child, int parentWidthMeasureSpec, int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
		measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			lastX = ev.getX();
			lastY = ev.getY();
			dragging = false;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// With a slop of 8, a move 10 pixels to the side of the down point starts a drag.
			// Until then the child keeps getting the events.
			dragging = Math.abs(ev.getX() - lastX) > touchSlop || Math.abs(ev.getY() - lastY) > touchSlop;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_MOVE) {
			// A finger moving right lowers the scroll x, so the content follows the finger.
			// scrollBy goes through the clamping scrollTo below.
			scrollBy((int) (lastX - ev.getX()), (int) (lastY - ev.getY()));
		}
		lastX = ev.getX();
		lastY = ev.getY();
		return true;
	}

	/**
	 * Keeps the view inside its child: from 0 to the part of the child that does not fit.
	 */
	@Override
	public void scrollTo(int x, int y) {
		if (getChildCount() > 0) {
			View child = getChildAt(0);
			// A child 1000 wide in a view 400 wide with no padding clamps x to 0..600. A child
			// narrower than the view gives a negative bound, and max then keeps x at 0.
			x = Math.max(0, Math.min(x, child.getWidth() - (getWidth() - getPaddingLeft() - getPaddingRight())));
			y = Math.max(0, Math.min(y, child.getHeight() - (getHeight() - getPaddingTop() - getPaddingBottom())));
		}
		super.scrollTo(x, y);
	}
}
