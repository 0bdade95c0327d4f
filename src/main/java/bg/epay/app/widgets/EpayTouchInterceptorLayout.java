package bg.epay.app.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Layout that lets its touch listener look at the events on their way to the children and steal
 * the gesture. A Listener given to setOnTouchListener is asked from onInterceptTouchEvent; once it
 * returns true, the rest of the gesture goes to its onTouch.
 */
public final class EpayTouchInterceptorLayout extends FrameLayout
{
	public interface Listener extends View.OnTouchListener
	{
		boolean onTouchIntercept(View v, MotionEvent event);
	}

	// View keeps its own listener private, so it is remembered here as well.
	private View.OnTouchListener mListener;

	@Override
	public void setOnTouchListener(View.OnTouchListener l)
	{
		super.setOnTouchListener(l);
		mListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (mListener instanceof Listener && ((Listener) mListener).onTouchIntercept(this, ev))
		{
			return true;
		}

		return super.onInterceptTouchEvent(ev);
	}

	public EpayTouchInterceptorLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
