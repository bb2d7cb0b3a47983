/*
 * Wraps a scrollable view under a hidden header and turns a downward drag that starts at the
 * view's top into a refresh. A touch-down records its height only when isReadyForPull allows it.
 * The intercept step takes the gesture from the wrapped view once the finger moves past the touch
 * slop, and onTouchEvent starts the refresh when the finger is released past twice the slop.
 * mRefreshing then blocks further pulls until onRefreshComplete hides the header.
 */
package com.dortanor.android.reefer.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout that wraps a scrollable view below a header. Pulling down while the wrapped
 * view is at its top shows the header and calls the OnRefreshListener; onRefreshComplete() hides
 * the header again. The header shows the last-updated label.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	private final TextView mHeader;
	private final T mRefreshableView;
	private final int mTouchSlop;
	private OnRefreshListener<T> mOnRefreshListener;
	private CharSequence mLastUpdatedLabel;
	private boolean mRefreshing;
	/**
	 * Height of the touch-down that may start a pull, or -1 when no pull can start. It is -1 when
	 * the gesture began with the wrapped view scrolled down, or after a refresh has been started.
	 */
	private float mInitialY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mHeader = new TextView(context);
		mHeader.setGravity(Gravity.CENTER);
		mHeader.setVisibility(GONE);
		addView(mHeader, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// This runs inside the base constructor, before any subclass field initialiser, so
		// implementations must not depend on their own fields. The header was added first, so it
		// stays above the wrapped view.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the wrapped view shows its first item at the top, so a pull may start. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void setLastUpdatedLabel(CharSequence label) {
		mLastUpdatedLabel = label;
		updateHeader();
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mHeader.setVisibility(GONE);
	}

	private void updateHeader() {
		mHeader.setText(mLastUpdatedLabel == null ? "Refreshing…"
				: "Refreshing…\nLast updated: " + mLastUpdatedLabel);
	}

	/**
	 * Counts only a tracked downward move beyond the distance while no refresh runs. An upward
	 * move gives a negative difference and never counts.
	 */
	private boolean isPulled(MotionEvent event, float distance) {
		return mInitialY >= 0 && !mRefreshing && event.getY() - mInitialY > distance;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false lets the wrapped view receive the gesture; interception happens only
			// on a later move.
			mInitialY = isReadyForPull() ? event.getY() : -1;
			return false;
		case MotionEvent.ACTION_MOVE:
			return isPulled(event, mTouchSlop);
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mInitialY = isReadyForPull() ? event.getY() : -1;
			return mInitialY >= 0;
		}
		// Example: AppTest.pull goes down at y 10 and comes up at y 300, a 290-pixel pull, which
		// refreshes as long as 290 exceeds twice the scaled slop.
		if (action == MotionEvent.ACTION_UP && isPulled(event, 2 * mTouchSlop)) {
			mInitialY = -1;
			mRefreshing = true;
			updateHeader();
			mHeader.setVisibility(VISIBLE);
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh(this);
			}
		}
		// True only for moves of a tracked gesture, which keeps the event stream coming to this
		// view; the release returns false.
		return action == MotionEvent.ACTION_MOVE && mInitialY >= 0;
	}
}
