/*
 * An ImageView that draws its content, optionally tinted with a colour state list, clipped to a
 * rounded rectangle inside the padding. Drawing happens in two stages: _validateDrawable renders
 * the normal ImageView output into an offscreen bitmap, tints it, and caches a shader Paint, rect
 * and radius; onDraw then only paints that cached rounded rect. _lastDefined marks the cache as
 * valid, and every setter and invalidate() clear it so the next draw rebuilds it.
 */
package bg.epay.app.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import bg.epay.app.R;
import bg.epay.app.utils.Common;

public final class EpayImageView extends ImageView
{
	////////////////////////////////////////////////////////////////////////////////
	// OBJECT implementation

	private ColorStateList mImageColor;
	/**
	 * This is the requested radius in pixels; each rebuild clamps it to half of the smaller view
	 * side.
	 */
	private int mBorderRadius;
	private boolean _lastDefined;
	private RectF _lastRect;
	private Paint _lastPaint;
	private int _lastBorderRadius;
	private Drawable _lastDrawable;

	public void setImageColor(Integer sourceColor)
	{
		if (sourceColor == null)
		{
			mImageColor = null;
		}
		else
		{
			mImageColor = ColorStateList.valueOf(sourceColor);
		}

		_lastDefined = false;
	}

	public void setImageColorResource(int resId)
	{
		// The colour is taken from the list at rebuild time using the current drawable state.
		mImageColor = getResources().getColorStateList(resId);
		_lastDefined = false;
	}

	public void setBorderRadius(int pixels)
	{
		mBorderRadius = pixels;
		_lastDefined = false;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		_validateDrawable();

		// Nothing is drawn while the view has zero size or no drawable.
		if (_lastDefined && (_lastDrawable != null))
		{
			canvas.drawRoundRect(_lastRect, (float)_lastBorderRadius, (float)_lastBorderRadius, _lastPaint);
		}
	}

	@Override
	public void invalidate()
	{
		// Unfortunately there is no indicator when the drawable changes so we must assume

		super.invalidate();
		_lastDefined = false;
	}

	private void _validateDrawable()
	{
		Drawable drawable = getDrawable();

		// The cache is reused only for the same drawable object while it is still marked valid.
		if (drawable == _lastDrawable && _lastDefined)
		{
			return;
		}

		int width = getWidth();
		int height = getHeight();

		if (width == 0 || height == 0)
		{
			_lastDrawable = null;
			_lastDefined = false;
			return;
		}

		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();

		// For example, a 40x30 view with radius 50 gets a radius of 15.
		int borderRadius = Common.clamp(mBorderRadius, 0, Math.min(width, height) / 2);

		// Create and prepare tinted bitmap

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);

		// Drawing through super.onDraw applies the ImageView's normal scaling; SRC_IN below then
		// keeps the bitmap's alpha and replaces every colour with the tint.
		super.onDraw(canvas);

		if (mImageColor != null)
		{
			canvas.drawColor(mImageColor.getColorForState(getDrawableState(), mImageColor.getDefaultColor()), PorterDuff.Mode.SRC_IN);
		}

		// Create and prepare rounded paint and shape

		Shader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

		_lastPaint = new Paint();

		_lastPaint.setAntiAlias(true);
		_lastPaint.setShader(shader);

		// The bitmap spans the whole view but the rect excludes the padding, so anything drawn in
		// the padding area is clipped off.
		_lastRect = new RectF(paddingLeft, paddingTop, width-paddingRight, height-paddingBottom);
		_lastDrawable = drawable;
		_lastBorderRadius = borderRadius;
		_lastDefined = true;
	}

	public EpayImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		Resources.Theme theme = context.getTheme();
		TypedArray attrsData = theme.obtainStyledAttributes(attrs, R.styleable.EpayImageView, 0, 0);

		mBorderRadius = attrsData.getDimensionPixelSize(R.styleable.EpayImageView_borderRadius, 0);
		mImageColor = attrsData.getColorStateList(R.styleable.EpayImageView_imageColor);

		attrsData.recycle();
	}
}
