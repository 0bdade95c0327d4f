package bg.epay.app.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Draws a bounding frame over the area below it (a camera preview or a picture) and lets the user
 * move and scale it. The frame is kept relative to the view (centre and scale), so
 * getRescaledBoundingRect maps it onto any size, e.g. the camera frame or the bitmap to clip.
 *
 * Bounding types: 0 a frame in the proportions of the area (all codes, picture clipping), 1 a
 * narrow strip for one-dimensional barcodes, laid along the camera's long side, 2 a square for QR
 * codes.
 */
public final class EpayScaleBoundsView extends View
{
	/**
	 * onTap is called for a touch that ends without dragging or scaling.
	 */
	public static abstract class Adapter
	{
		public boolean onTap() { return false; }
	}

	// The frame at scale 1 takes this part of the area; scaling can grow it to the whole area.
	private static final float BASE_SIZE = 0.75f;
	private static final float MIN_SCALE = 0.25f;
	private static final float MAX_SCALE = 1f / BASE_SIZE;
	// A barcode strip is this many times longer than it is wide.
	private static final int STRIP_RATIO = 3;

	private byte mType;
	private int mOrientation;
	private boolean mHasScaling;
	private boolean mHasTranslation;
	private Adapter mAdapter;
	private volatile Bitmap mPreview;

	private float mScale = 1f;
	private float mCenterX = 0.5f;
	private float mCenterY = 0.5f;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final ScaleGestureDetector mScaleDetector;
	private final int mTouchSlop;

	private float _downX, _downY, _lastX, _lastY;
	private boolean _tap, _reseed;

	public void setBoundingType(byte type) { mType = type; invalidate(); }

	public void setBoundingTypeOrientation(int degrees) { mOrientation = degrees; }

	public void setBoundingTouchHasScaling(boolean has) { mHasScaling = has; }

	public void setBoundingTouchHasTranslation(boolean has) { mHasTranslation = has; }

	public void setBoundingTouchListener(Adapter adapter) { mAdapter = adapter; }

	/**
	 * Drawn inside the frame. It may be set from any thread; call postInvalidate after.
	 */
	public void setBoundingPreview(Bitmap preview) { mPreview = preview; }

	/**
	 * The frame was set against the area now shown; redraw it against the new one.
	 */
	public void invalidateBoundingRect() { invalidate(); }

	public void resetBoundingScale()
	{
		mScale = 1f;
		mCenterX = 0.5f;
		mCenterY = 0.5f;
		invalidate();
	}

	/**
	 * The frame as drawn on this view, mapped to an area of width x height. Null before layout.
	 */
	public Rect getRescaledBoundingRect(int width, int height)
	{
		return getRescaledBoundingRect(width, height, getWidth(), getHeight());
	}

	/**
	 * The frame laid on an area of areaWidth x areaHeight, mapped to an area of width x height.
	 */
	public Rect getRescaledBoundingRect(int width, int height, int areaWidth, int areaHeight)
	{
		Rect r = _frame(areaWidth, areaHeight);
		if (r == null) return null;

		float sx = (float) width / areaWidth;
		float sy = (float) height / areaHeight;

		return new Rect(Math.round(r.left * sx), Math.round(r.top * sy), Math.round(r.right * sx), Math.round(r.bottom * sy));
	}

	private Rect _frame(int w, int h)
	{
		if (w <= 0 || h <= 0) return null;

		float fw, fh;
		switch (mType)
		{
			case 1:
			{
				// The strip follows the camera sensor rows, which run across the screen at 90/270.
				boolean across = (mOrientation % 180) != 0;
				float length = (across ? h : w) * BASE_SIZE * mScale;
				fw = across ? length / STRIP_RATIO : length;
				fh = across ? length : length / STRIP_RATIO;
				break;
			}
			case 2:
				fw = fh = Math.min(w, h) * BASE_SIZE * mScale;
				break;
			default:
				fw = w * BASE_SIZE * mScale;
				fh = h * BASE_SIZE * mScale;
				break;
		}

		fw = Math.min(fw, w);
		fh = Math.min(fh, h);

		// The frame is pushed back inside the area rather than cut by its edges.
		float left = Math.max(0, Math.min(w - fw, mCenterX * w - fw / 2));
		float top = Math.max(0, Math.min(h - fh, mCenterY * h - fh / 2));

		return new Rect(Math.round(left), Math.round(top), Math.round(left + fw), Math.round(top + fh));
	}

	/**
	 * Moves the frame with one finger, scales it with two, and reports a tap to the adapter.
	 */
	public boolean handleTouchEvent(MotionEvent event)
	{
		if (event == null) return false;

		if (mHasScaling) mScaleDetector.onTouchEvent(event);

		float x = event.getX(), y = event.getY();

		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				_downX = _lastX = x;
				_downY = _lastY = y;
				_tap = true;
				_reseed = false;
				break;

			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP:
				// The first pointer may change, so the next move starts from where it is then.
				_tap = false;
				_reseed = true;
				break;

			case MotionEvent.ACTION_MOVE:
				if (_tap && Math.hypot(x - _downX, y - _downY) > mTouchSlop) _tap = false;

				if (!_tap && !_reseed && mHasTranslation && event.getPointerCount() == 1)
				{
					int w = getWidth(), h = getHeight();
					if (w > 0 && h > 0)
					{
						mCenterX += (x - _lastX) / w;
						mCenterY += (y - _lastY) / h;
						_clampCenter(w, h);
						invalidate();
					}
				}

				_reseed = false;
				_lastX = x;
				_lastY = y;
				break;

			case MotionEvent.ACTION_UP:
				if (_tap && mAdapter != null) mAdapter.onTap();
				_tap = false;
				break;

			case MotionEvent.ACTION_CANCEL:
				_tap = false;
				break;
		}

		return true;
	}

	private void _clampCenter(int w, int h)
	{
		Rect r = _frame(w, h);
		if (r == null) return;
		mCenterX = Math.max(r.width() / 2f, Math.min(w - r.width() / 2f, mCenterX * w)) / w;
		mCenterY = Math.max(r.height() / 2f, Math.min(h - r.height() / 2f, mCenterY * h)) / h;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int w = getWidth(), h = getHeight();
		Rect r = _frame(w, h);
		if (r == null) return;

		// Shade around the frame.
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(0x80000000);
		canvas.drawRect(0, 0, w, r.top, mPaint);
		canvas.drawRect(0, r.bottom, w, h, mPaint);
		canvas.drawRect(0, r.top, r.left, r.bottom, mPaint);
		canvas.drawRect(r.right, r.top, w, r.bottom, mPaint);

		Bitmap preview = mPreview;
		if (preview != null) canvas.drawBitmap(preview, null, r, null);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(0xFFFFFFFF);
		canvas.drawRect(r, mPaint);
	}

	public EpayScaleBoundsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		mPaint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				mScale = Math.max(MIN_SCALE, Math.min(MAX_SCALE, mScale * detector.getScaleFactor()));
				_clampCenter(getWidth(), getHeight());
				invalidate();
				return true;
			}
		});
		// A double tap followed by a drag would otherwise scale, but a tap belongs to the adapter.
		mScaleDetector.setQuickScaleEnabled(false);
	}
}
