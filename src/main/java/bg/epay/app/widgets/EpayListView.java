/*
 * A ListView with pull-to-refresh and an end-of-list callback. A header row, added as a list
 * header, is hidden by a negative top margin equal to its own height. _onEpayListEvent follows a
 * downward drag that starts with that row visible, moves the margin by a damped distance, flips
 * the label and arrow once the pull reaches the header height, and on release calls
 * Listener.onRefresh before animating the list back. A private scroll listener calls onLastVisible
 * when scrolling stops at the end, and forwards every scroll event to any listener passed to
 * setOnScrollListener.
 */
package bg.epay.app.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bg.epay.app.R;

public final class EpayListView extends ListView
{
	////////////////////////////////////////////////////////////////////////////////
	// OBJECT implementation

	private Listener mListener;
	/**
	 * setOnScrollListener stores its argument here instead of replacing ThisScrollListener, which
	 * stays installed on the base class.
	 */
	private OnScrollListener mAnotherScrollListener;
	private View mHeader;
	private View mHeaderMaster;
	/**
	 * Holds the header height measured on the first layout; it is both the hidden offset and the
	 * refresh threshold.
	 */
	private int mPullYTarget;
	private int mPullYCurrent;
	/**
	 * This is true while the release animation runs, and all pull handling is skipped during that
	 * time.
	 */
	private boolean _disableEvents;
	private boolean _wasOnTop;
	private boolean _willRefresh;
	private float _lastStartY;

	public interface Listener
	{
		void onLastVisible();
		void onRefresh();
	}

	public void setEpayListListener(Listener l)
	{
		mListener = l;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l)
	{
		mAnotherScrollListener = l;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		int action = event.getAction();

		// DOWN and UP are tracked here even when a child takes the gesture; interception itself is
		// still decided by super.
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP)
		{
			_onEpayListEvent(event);
		}

		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// A true result while pulling down consumes the move, so the list does not scroll at the
		// same time.
		return _onEpayListEvent(event) || super.onTouchEvent(event);
	}

	private boolean _onEpayListEvent(MotionEvent event)
	{
		if (_disableEvents || !isEnabled())
		{
			return false;
		}

		int action = event.getAction();
		float currentY = event.getY();

		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
			{
				// User starts touching the list (list is on the top)

				if (getFirstVisiblePosition() == 0)
				{
					_lastStartY = currentY;
					_wasOnTop = true;
				}
				else
				{
					_wasOnTop = false;
				}
			}
			return false;

			case MotionEvent.ACTION_MOVE:
			{
				if (!_wasOnTop)
				{
					return false;
				}

				if (getScrollY() > 0)
				{
					return false;
				}

				float distance = currentY - _lastStartY;

				// An upward drag collapses the header and ends tracking for the rest of this
				// gesture.
				if (distance < 0)
				{
					// User starts pulling up (list is in normal position)

					_resetHeaderMargin();

					if (_willRefresh)
					{
						_willRefresh = false;
						_setHeaderViews(false);
					}

					_wasOnTop = false;
					return false;
				}
				else
				{
					// User is pulling down

					_setHeaderMargin((int)distance);

					// Flip animations run only when the pull crosses the threshold in either
					// direction, not on every move.
					if (mPullYCurrent >= mPullYTarget)
					{
						if (!_willRefresh)
						{
							_willRefresh = true;
							_setHeaderViews(true);
						}
					}
					else if (_willRefresh)
					{
						_willRefresh = false;
						_setHeaderViews(true);
					}

					return true;
				}
			}

			case MotionEvent.ACTION_UP:
			{
				if (!_wasOnTop)
				{
					return false;
				}

				// User stops touching the list (is ready to refresh)

				if (_willRefresh)
				{
					_willRefresh = false;
					_setHeaderViews(false);

					if (mListener != null)
					{
						mListener.onRefresh();
					}
				}

				// Whether or not a refresh was triggered, the list animates back up and the header
				// collapses.
				_releaseHeaderMargin();
				_wasOnTop = false;
			}
			return false;

			case MotionEvent.ACTION_CANCEL:
			{
				if (!_wasOnTop)
				{
					return false;
				}

				// Gesture taken away (no refresh)

				if (_willRefresh)
				{
					_willRefresh = false;
					_setHeaderViews(false);
				}

				_releaseHeaderMargin();
				_wasOnTop = false;
			}
			return false;
		}

		return false;
	}

	private void _setHeaderViews(boolean animate)
	{
		TextView headerLabel = (TextView)mHeader.findViewById(R.id.lbl_epaylist_header);
		ImageView headerIcon = (ImageView)mHeader.findViewById(R.id.img_epaylist_header);

		// Set header text

		headerLabel.setText(_willRefresh ? R.string.action_release_to_refresh : R.string.action_pull_to_refresh);

		// Animate header icon

		if (animate)
		{
			RotateAnimation flipAnim = new RotateAnimation(
				_willRefresh ? 0.0f : 180.0f,
				_willRefresh ? 180.0f : 0.0f,
				RotateAnimation.RELATIVE_TO_SELF,
				0.5f,
				RotateAnimation.RELATIVE_TO_SELF,
				0.5f
			);

			flipAnim.setFillEnabled(true);
			flipAnim.setFillBefore(false);
			flipAnim.setFillAfter(true);
			flipAnim.setDuration(250);
			flipAnim.setInterpolator(new LinearInterpolator());

			headerIcon.clearAnimation();
			headerIcon.startAnimation(flipAnim);
		}
		else
		{
			headerIcon.clearAnimation();
		}
	}

	private void _setHeaderMargin(int pull)
	{
		if (pull > 0)
		{
			// Damp pull so that it approaches three times pullYTarget

			float pullF = pull;

			// For example, with a target of 100, a pull of 150 gives 150/(0.5+1) = 100, exactly
			// the threshold; 300 gives 150, and 600 gives 200.
			mPullYCurrent = (int)(pullF / ((pullF / (mPullYTarget *3)) + 1));
		}
		else
		{
			mPullYCurrent = 0;
		}

		MarginLayoutParams marginLayout = (MarginLayoutParams)mHeader.getLayoutParams();

		// A current pull of 0 leaves the header fully above its row, and a pull equal to the
		// target shows it in full.
		marginLayout.setMargins(0, -mPullYTarget +mPullYCurrent, 0, 0);
		mHeader.setLayoutParams(marginLayout);

		// Show master view only while the header is pulled

		if (mPullYCurrent > 0)
		{
			mHeaderMaster.setVisibility(VISIBLE);
		}
		else
		{
			mHeaderMaster.setVisibility(GONE);
		}
	}

	private void _resetHeaderMargin()
	{
		_setHeaderMargin(0);
	}

	private void _releaseHeaderMargin()
	{
		if (mPullYCurrent <= 0)
		{
			_resetHeaderMargin();
			return;
		}

		// The whole list, not just the header, slides up by the current pull; touches are ignored
		// until the animation ends, when the margin is reset and the offset removed.
		TranslateAnimation vanishAnim = new TranslateAnimation(
			0,
			0,
			0,
			-mPullYCurrent
		);

		vanishAnim.setFillEnabled(true);
		vanishAnim.setFillBefore(false);
		vanishAnim.setFillAfter(true);
		vanishAnim.setDuration(500);
		vanishAnim.setInterpolator(new OvershootInterpolator(1f));

		vanishAnim.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation)
			{
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				_resetHeaderMargin();
				clearAnimation();
				_disableEvents = false;
			}
		});

		_disableEvents = true;
		startAnimation(vanishAnim);
	}

	private class ThisScrollListener implements OnScrollListener
	{
		// Bit 1: last item visible, bit 2: first item visible
		private int state;
		private int lastState;

		@Override
		public void onScrollStateChanged(AbsListView absListView, int scrollState)
		{
			if (scrollState == OnScrollListener.SCROLL_STATE_IDLE)
			{
				// This fires only for exactly 1, so a list that fits on screen (state 3) never
				// fires. lastState makes it fire once per arrival at the end: stopping at the
				// bottom twice in a row calls it once.
				if (state == 1 && lastState != state && mListener != null)
				{
					mListener.onLastVisible();
				}

				lastState = state;
			}

			if (mAnotherScrollListener != null)
			{
				mAnotherScrollListener.onScrollStateChanged(absListView, scrollState);
			}
		}

		@Override
		public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount)
		{
			state = 0;

			if (firstVisibleItem == 0)
			{
				state = 2;
			}

			// For example, with first 10, count 5 and total 15, the last item is on screen.
			if (firstVisibleItem + visibleItemCount >= totalItemCount)
			{
				state |= 1;
			}

			if (mAnotherScrollListener != null)
			{
				mAnotherScrollListener.onScroll(absListView, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}

		public ThisScrollListener()
		{
			state = 0;
		}
	}

	public EpayListView(Context ctx, AttributeSet atts)
	{
		super(ctx, atts);

		// Set list view header (master, header)

		mHeaderMaster = View.inflate(ctx, R.layout.include_epaylist_header_01, null);
		mHeader = mHeaderMaster.findViewById(R.id.layout_epaylist_header);
		// The header is added in the constructor, before any adapter can be set.
		addHeaderView(mHeaderMaster);

		// Initialize object

		super.setOnScrollListener(new ThisScrollListener());
		mAnotherScrollListener = null;
		mListener = null;
		_disableEvents = false;
		_wasOnTop = false;
		_lastStartY = 0;

		// Calculate initial header margin

		ViewTreeObserver viewTree = getViewTreeObserver();

		// The header height is known only after layout, so it is read on the first layout pass;
		// the listener then removes itself, and later size changes are not picked up.
		viewTree.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

			@SuppressWarnings ("deprecation")
			@Override
			public void onGlobalLayout()
			{
				getViewTreeObserver().removeGlobalOnLayoutListener(this);

				mPullYCurrent = 0;
				mPullYTarget = mHeader.getHeight();
				_resetHeaderMargin();
			}
		});
	}
}
