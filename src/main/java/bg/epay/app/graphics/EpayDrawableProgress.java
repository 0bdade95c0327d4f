/*
 * Draws a progress indicator as a stroked arc (round) or a stroked line (horizontal), chosen by
 * the type flags: either a determinate level animated toward a target level, or an endlessly
 * looping indeterminate pattern. onBoundsChange computes the inset drawing rectangle, stroke
 * widths and segment defaults that draw() later relies on. draw() samples the animation position
 * and strokes the glow layer first and the bar layer on top. Level changes and start() record a
 * start timestamp and schedule a refresher that reposts itself and invalidates every ANIM_SYNC ms
 * until stop() clears it. mStartStamp being nonzero is the running state that all these paths
 * share.
 */
package bg.epay.app.graphics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.Interpolator;

public class EpayDrawableProgress extends Drawable implements Animatable {
	/**
	 * Bits combined in mTypeFlags; ROUND selects the arc layout and INDETERMINATE the looping
	 * animation, giving four bound/draw paths.
	 */
	static public final int TYPE_FLAG_INDETERMINATE = 0x0001;
	static public final int TYPE_FLAG_ROUND = 0x0002;
	
	static public final int ANIM_SYNC = 16;
	/**
	 * Levels are clamped to 0..MAX_LEVEL and divided by it to give the 0..1 fraction that is
	 * drawn.
	 */
	static public final int MAX_LEVEL = 10000;
	static public final int DEFAULT_BAR_SIZE = 8;
	static public final int DEFAULT_GLOW_SIZE = 4;
	static public final int DEFAULT_SEG_NUM_RATIO = 128;
	static public final int DEFAULT_SEG_SIZE_RATIO = 3;
	static public final int DEFAULT_ARC_SIZE = 120;
	
	private int mTypeFlags;
	private Integer mColorBar;				private Paint mPaintBar;
	private Integer mColorGlow;				private Paint mPaintGlow;
	private Interpolator mInterpolator;
	/**
	 * mAnimLength is the duration in ms of one level transition and of one indeterminate loop;
	 * when it is zero or less, start() does nothing and level changes show immediately.
	 */
	private int mBarSize, mGlowSize, mAnimLength;
	private int mSegNum, mSegSize;			// segment count and size (size is the arc size for round)
	/**
	 * All three start at -1, meaning no level has been set yet.
	 */
	private int mStartLevel, mCurrentLevel, mTargetLevel;			// those are for progress
	private long mStartStamp;
	/**
	 * _lastC is the position in ms inside the current indeterminate loop and _lastN the uptime of
	 * the previous sample; adding deltas lets a restarted loop continue from its last phase.
	 */
	private int _lastC=0;
	private long _lastN=0;  
	private RectF mBounds;
	private Runnable mRefresher=null;

	// constructor and init
	private EpayDrawableProgress() {
		super();
		mPaintBar = null;
		mPaintGlow = null;
		mRefresher = null;
	}
	public static EpayDrawableProgress getInstance(
			Integer mColorBar, Integer mColorGlow,
			int mBarSize, int mGlowSize, int mAnimLength,
			int mSegNum, int mSegSize,
			Interpolator mInterpolator,
			int mTypeFlags
	) {
		EpayDrawableProgress ret = new EpayDrawableProgress();
		ret.mTypeFlags = mTypeFlags;
		ret.mColorBar = mColorBar;
		ret.mColorGlow = mColorGlow;
		ret.mBarSize = mBarSize;
		ret.mGlowSize = mGlowSize;
		ret.mAnimLength = mAnimLength;
		ret.mInterpolator = mInterpolator;
		ret.mSegNum = mSegNum;
		ret.mSegSize = mSegSize;
		ret.mStartLevel=ret.mCurrentLevel=ret.mTargetLevel=-1;
		ret._init();
		return ret;
	}
	private void _init() {
		if(mBarSize<0) mBarSize=DEFAULT_BAR_SIZE;
		if(mGlowSize<0) mGlowSize=DEFAULT_GLOW_SIZE;
		
		// When mColorBar is null, no Paint is made and the bar layer is
		// never drawn.
		if(mColorBar!=null) {
			mPaintBar = new Paint();
			mPaintBar.setAntiAlias(true);
			mPaintBar.setDither(false);
		}
		if(mColorGlow!=null) {
			mPaintGlow = new Paint();
			mPaintGlow.setAntiAlias(true);
			mPaintGlow.setDither(false);
		}
		mBounds=new RectF();
		// Kept in a field so the same Runnable instance is passed to both scheduleSelf and
		// unscheduleSelf.
		mRefresher = new Runnable() { public void run() { _refresh(); } };
	}

	// bound changes
	@Override protected void onBoundsChange(Rect bounds) {
		boolean isRound = (mTypeFlags & TYPE_FLAG_ROUND)!=0;
		boolean isIndeterminate = (mTypeFlags & TYPE_FLAG_INDETERMINATE)!=0;
		
		if(isRound) {
			if (isIndeterminate)	_boundIndeterminate_Round(bounds);
			else					_boundProgress_Round(bounds);
		}
		else {
			if (isIndeterminate)	_boundIndeterminate_Horizontal(bounds);
			else					_boundProgress_Horizontal(bounds);
		}
		super.onBoundsChange(bounds);
	}
	private void _boundProgress_Round(Rect bounds) {
		_boundIndeterminate_Round(bounds);
	}
	private void _boundIndeterminate_Round(Rect bounds) {
		int scCircR;
		int bW = bounds.width();	// screen
		int bH = bounds.height();
		// The arc needs a square area, so the longer side is trimmed evenly; e.g. 200x100 bounds
		// give sX=50 and a centered 100x100 square.
		if(bW!=bH) {
			// center a square inside the bounds
			int sX = (bW>bH)?(bW-bH)/2:0;
			int sY = (bW>bH)?0:(bH-bW)/2;
			Rect mBoundsNEW = new Rect(bounds);
			mBoundsNEW.left += sX;
			mBoundsNEW.top += sY;
			mBoundsNEW.right -= sX;
			mBoundsNEW.bottom -= sY;
			bounds = mBoundsNEW;
		} 
		scCircR = (Math.min(bW, bH)/2);
		// For the round type mSegSize is the indeterminate arc length in degrees, defaulting to
		// 120 and capped at 360; the field is overwritten, so later bound changes keep that value.
		if (mSegSize <= 0) mSegSize = DEFAULT_ARC_SIZE;
		else mSegSize = Math.min(mSegSize, 360); 
		
		// DRAWING ATTR
		int barSiz=mBarSize;
		int glowSiz=mGlowSize;
		// If two glows plus the bar reach the radius, both shrink to a third of it; e.g. radius 12
		// with bar 8 and glow 4 gives 16>=12, so bar=glow=4.
		if(((glowSiz*2)+barSiz)>=scCircR) {
			barSiz = scCircR/3;
			glowSiz = barSiz;
		}
		// A stroke is centered on its path, so insetting by the glow plus half the bar keeps the
		// glow's outer edge inside the bounds.
		int arcSiz = barSiz/2;
		mBounds.left = bounds.left + glowSiz + arcSiz;
		mBounds.top = bounds.top + glowSiz + arcSiz;
		mBounds.right = bounds.right - glowSiz - arcSiz;
		mBounds.bottom = bounds.bottom - glowSiz - arcSiz;
		
		if(mPaintBar!=null) {
			mPaintBar.setColor(mColorBar);
			mPaintBar.setStyle(Paint.Style.STROKE);
			mPaintBar.setStrokeWidth(barSiz);
			mPaintBar.setStrokeCap(Paint.Cap.ROUND);
		}
		if(mPaintGlow!=null) {
			mPaintGlow.setColor(mColorGlow);
			mPaintGlow.setStyle(Paint.Style.STROKE);
			// The glow stroke is the bar plus one glow size on each side; it is drawn first, so
			// the bar sits on top of it.
			mPaintGlow.setStrokeWidth(barSiz+glowSiz+glowSiz);
			mPaintGlow.setStrokeCap(Paint.Cap.ROUND);
		}
	}
	private void _boundProgress_Horizontal(Rect bounds) {
		_boundIndeterminate_Horizontal(bounds);
	}
	private void _boundIndeterminate_Horizontal(Rect bounds) {
		// DRAWING ATTR
		int barSiz = mBarSize;
		int glowSiz = mGlowSize;
		// Keeps the configured sizes only when bar plus two glows fit in the height; otherwise
		// each becomes a third of the height. The line is stroked along mBounds.top, so the glow's
		// upper edge touches the bounds top.
		if(((glowSiz*2)+barSiz)<bounds.height()) {
			barSiz = mBarSize;
			glowSiz = mGlowSize;
		}
		else {
			barSiz = (bounds.height()/3);
			glowSiz= (bounds.height()/3);
		}
		int p = barSiz/2;
		mBounds.left = bounds.left + glowSiz + p;
		mBounds.top = bounds.top + glowSiz + p;
		mBounds.right = bounds.right - glowSiz - p;
		mBounds.bottom = bounds.bottom - glowSiz - p;

		if(mPaintBar!=null) {
			mPaintBar.setColor(mColorBar);
			mPaintBar.setStyle(Paint.Style.STROKE);
			mPaintBar.setStrokeWidth(barSiz);
			mPaintBar.setStrokeCap(Paint.Cap.ROUND);
		}
		if(mPaintGlow!=null) {
			mPaintGlow.setColor(mColorGlow);
			mPaintGlow.setStyle(Paint.Style.STROKE);
			mPaintGlow.setStrokeWidth(barSiz+glowSiz+glowSiz);
			mPaintGlow.setStrokeCap(Paint.Cap.ROUND);
		}
		// Defaults give one segment per 128 px of inset width, at least one; e.g. width 400 gives
		// 3 segments, then size 400/3/3 = 44 px.
		if(mSegNum<=0) {
			mSegNum = Math.max(1, (int)(mBounds.width())/DEFAULT_SEG_NUM_RATIO);
		}
		if(mSegSize<=0) {
			mSegSize = (int)mBounds.width()/mSegNum/DEFAULT_SEG_SIZE_RATIO;
		}
	}

	// level change
	@Override protected boolean onLevelChange(int level) {
		// On the first call mCurrentLevel is -1, so it snaps to the level, start equals target and
		// no animation starts; later calls animate from the shown level.
		level = Math.max(0, Math.min(level, MAX_LEVEL));
		if(mCurrentLevel<0) mCurrentLevel = level;
		mStartLevel = mCurrentLevel;
		mTargetLevel = level;
		if(mStartLevel!=mTargetLevel) start();
		invalidateSelf();
		return true;
	}

	// draw
	@Override public void draw(Canvas canvas) {
		final int saveCount = canvas.save();
		// Clipping keeps round caps and glow from painting outside the drawable.
		canvas.clipRect(getBounds());
		
		boolean isRound = (mTypeFlags & TYPE_FLAG_ROUND)!=0;
		boolean isIndeterminate = (mTypeFlags & TYPE_FLAG_INDETERMINATE)!=0;
		
		if(isRound) {
			if(isIndeterminate) _drawIndeterminate_Round(canvas);
			else _drawProgress_Round(canvas);
		} else {
			if(isIndeterminate) _drawIndeterminate_Horizontal(canvas);
			else _drawProgress_Horizontal(canvas);
		}
		canvas.restoreToCount(saveCount);
	}
	private void _drawProgress_Round(Canvas canvas) {
		float val = _getProgress_Interpolation();
		// Levels below 100 draw nothing, as does the -1 level before any level is set.
		if(val<0.01f) return;
		int sweep = (int)(val*360.0f);
		if(mPaintGlow!=null) {
			// Starts at 12 o'clock and a negative sweep runs counter-clockwise; level 2500 gives
			// sweep 90, ending at 9 o'clock.
			canvas.drawArc(mBounds, -90, -sweep, false, mPaintGlow);
		}
		if(mPaintBar!=null) {
			canvas.drawArc(mBounds, -90, -sweep, false, mPaintBar);
		}
	}
	private void _drawIndeterminate_Round(Canvas canvas) {
		final float t1=_getIndeterminate_Anim();
		// Tail and head are the loop fraction and that plus mSegSize/360, each wrapped into 0..1;
		// the interpolator moves them at different speeds, so the arc length varies. E.g. mSegSize
		// 120 and t1 0.9 give t2 about 1.233, wrapped to about 0.233.
		final float t2=t1+((float)mSegSize/360.0f);
		final float p1=(t1>1.0f)?(t1-1.0f):t1;
		final float p2=(t2>1.0f)?(t2-1.0f):t2;

		final float pp1 = (mInterpolator!=null)?mInterpolator.getInterpolation(p1):p1;
		final float pp2 = (mInterpolator!=null)?mInterpolator.getInterpolation(p2):p2;
		final int a1 = (int)(pp1*360.0f);
		final int a2__ = (int)(pp2*360.0f);
		// When the head wraps past the tail, 360 keeps the sweep positive; without an interpolator
		// a1=324 and a2 about 84 become about 444, a sweep near 120.
		final int a2 = (a2__<a1)?(a2__+360):a2__;
		final int length = a2-a1;
		// Subtracting 90 puts loop position 0 at 12 o'clock.
		final int start = a1-90;

		if(mPaintGlow!=null) {
			canvas.drawArc(mBounds, start, length, false, mPaintGlow);
		}
		if(mPaintBar!=null) {
			canvas.drawArc(mBounds, start, length, false, mPaintBar);
		}
	}
	private void _drawProgress_Horizontal(Canvas canvas) {
		float val = _getProgress_Interpolation();
		if(val<0.01f) return;
		float segSize = val*(mBounds.right-mBounds.left);
		int segEnd = (int)(mBounds.left+segSize);
		if(mPaintGlow!=null) {
			canvas.drawLine(mBounds.left, mBounds.top, segEnd, mBounds.top, mPaintGlow);
		}
		if(mPaintBar!=null) {
			canvas.drawLine(mBounds.left, mBounds.top, segEnd, mBounds.top, mPaintBar);
		}
	}
	private void _drawIndeterminate_Horizontal(Canvas canvas) {
		final float val = _getIndeterminate_Anim();
		final float wS = mBounds.width();
		final float sS = wS/(float)mSegNum;
		
		float segLE = mBounds.left;
		// Each anchor at segX opens a gap of mSegSize px from segS to segLE; the stroke runs from
		// the previous gap's end to this gap's start, so the bar shows as dashes between moving
		// gaps, and strokes under 0.1 px are skipped.
		for(int i=0; i<mSegNum+1; i++) {
			// compute segment
			float st = i*sS;
			float st2 = st+sS;
			// normalized at [0,1] range
			float segP = Math.min(Math.max(0.0f, (st+(st2-st)*val)/wS), 1.0f);
			
			if(mInterpolator!=null) {
				segP = mInterpolator.getInterpolation(segP);
			}
			float segX = segP*wS;
			
			float segS = Math.max(mBounds.left, mBounds.left+segX-((1.0f-segP)*mSegSize));
			if(Math.abs(segS-segLE)>0.1f) {
				if(mPaintGlow!=null) canvas.drawLine(segLE, mBounds.top, segS, mBounds.top, mPaintGlow);
				if(mPaintBar!=null) canvas.drawLine(segLE, mBounds.top, segS, mBounds.top, mPaintBar);
			}
			segLE = Math.min(mBounds.right, mBounds.left+segX+(segP*mSegSize));
		}
	}

	// animation methods
	private float _getIndeterminate_Anim() {
		// Time advances only while running; when stopped the last phase is returned, freezing the
		// pattern.
		if(mStartStamp!=0) {
			final long cn = SystemClock.uptimeMillis(); 
			final long dt = cn - _lastN; 
			_lastC = (int)(_lastC + dt);
			_lastC %= mAnimLength;
			_lastN = cn;
		}
		return (float)_lastC/(float)mAnimLength;
	}
	private float _getProgress_Interpolation() {
		float pro=1.0f;
		if(mStartStamp!=0) {
			final long cn = SystemClock.uptimeMillis();
			final long dt = cn - mStartStamp;
			// Elapsed time is capped at the duration so pro reaches exactly 1.0, and stop() then
			// ends the refresh chain.
			final int dtP = (int)Math.min(dt, mAnimLength);
			pro = (float)dtP/(float)mAnimLength;
		}
		if(pro>=1.0f) {
			stop();
		}
		final float proI = (mInterpolator!=null)?mInterpolator.getInterpolation(pro):pro;
		// E.g. start 2000, target 6000 and proI 0.5 give level 4000, returned as 0.4.
		final int nLevelC = (int)(mStartLevel+(mTargetLevel-mStartLevel)*proI);
		mCurrentLevel = nLevelC;
		return (float)(mCurrentLevel)/(float)MAX_LEVEL; 
	}
	private void _refresh() {
		// Each tick reposts itself; once stopped it returns without rescheduling, ending the
		// chain.
		if(!this.isRunning()) return;
		final long cn = SystemClock.uptimeMillis();
		this.scheduleSelf(mRefresher, cn+ANIM_SYNC);
		invalidateSelf();
	}

	// drawable and start/stop/run methods
	@Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
	@Override public void setAlpha(int value) {
		if(mPaintBar!=null) mPaintBar.setAlpha(value);
		if(mPaintGlow!=null) mPaintGlow.setAlpha(value);
	}
	@Override public void setColorFilter(ColorFilter cf) {
		if(mPaintBar!=null) mPaintBar.setColorFilter(cf);
		if(mPaintGlow!=null) mPaintGlow.setColorFilter(cf);
	}
	@Override public void start() {
		// The isRunning guard keeps a second call from resetting the timestamp or scheduling the
		// refresher twice.
		if(mAnimLength>0 && !isRunning()) {
			final long cn = SystemClock.uptimeMillis();
			mStartStamp = cn;
			_lastN = mStartStamp;
			scheduleSelf(mRefresher, mStartStamp+ANIM_SYNC);
			invalidateSelf();
		}
	}
	@Override public void stop() {
		if(!isRunning()) return;
		// Zeroing mStartStamp is what isRunning() tests, so progress then draws the target level.
		mStartStamp=0;
		_lastN=0;
		unscheduleSelf(mRefresher);
		invalidateSelf();
	}
	@Override public boolean isRunning() { return (mStartStamp!=0);	}
}
