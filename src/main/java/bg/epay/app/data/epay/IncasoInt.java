/*
 * Holds a payment request read once from a Safe.Hash and exposed as a Transfer, whose state and
 * state text can later be updated through the setters. Besides plain getters, it renders the
 * request's CODE as a QR bitmap. The last bitmap is cached, so repeated calls at the same size
 * reuse it. The redirect URL part of Transfer does nothing here.
 */
package bg.epay.app.data.epay;

import android.graphics.Bitmap;
import android.net.Uri;

import bg.epay.app.utils.EpayUtils;
import bg.epay.app.utils.Safe;

public final class IncasoInt implements Transfer
{
	public static final String KEY_ID				= "ID";
	public static final String KEY_NO				= "NO";
	public static final String KEY_TYPE				= "TYPE";
	public static final String KEY_REASON			= "REASON";
	public static final String KEY_AMOUNT			= "AMOUNT";
	public static final String KEY_CURRENCY			= "CURRENCY";
	public static final String KEY_RTIME			= "RTIME";
	public static final String KEY_ATIME			= "ATIME";
	public static final String KEY_FACTNO			= "FACTNO";
	public static final String KEY_CODE				= "CODE";
	public static final String KEY_FROM				= "FROM";
	public static final String KEY_FROM_TYPE		= "FROM_TYPE";
	public static final String KEY_STATE			= "STATE";
	public static final String KEY_STATE_TEXT		= "STATE.TEXT";
	public static final String KEY_DESCRIPTION		= "DESCRIPTION";

	public static final String KEY_RECV_REQUEST		= "request";

	public static final byte TYPE_UNKNOWN			= 0;
	
	private String 	mId;
	private String 	mNo;
	private byte	mType;
	private String	mReason;
	private int		mAmount;
	private String	mCurrency;
	private long	mDatSent;		// Request time
	private long	mDatPaid;		// Approve time
	private String	mFactNo;
	private String 	mCode;
	private String	mFrom;
	private String	mFromType;
	private byte	mState;
	private String 	mStateText;
	private String	mDescription;

	/**
	 * Cache for getCodeQR; replaced whenever a different size is requested.
	 */
	@Deprecated
	private Bitmap _qrCode;
	
	@Override
	public String getId()
	{
		return mId;
	}
	@Override
	public byte getState()
	{
		return mState;
	}
	@Override
	public String getStateText()
	{
		return mStateText;
	}
	@Override
	@Deprecated
	public String getRedirectUrl()
	{
		// Always null: setRedirectUrl discards its argument, so no URL is ever stored.
		return null;
	}
	public String getNo()
	{
		return mNo;
	}
	public byte getType()
	{
		return mType;
	}
	public String getReason()
	{
		return mReason;
	}
	public int getAmount() 
	{
		return mAmount;
	}
	public String getCurrency()
	{
		return mCurrency;
	}
	public long getDatSent()
	{
		return mDatSent;
	}
	public long getDatPaid()
	{
		return mDatPaid;
	}
	public String getFactNo()
	{
		return mFactNo;
	}
	public String getCode()
	{
		return mCode;
	}
	public String getFrom()
	{
		return mFrom;
	}
	public String getFromType()
	{
		return mFromType;
	}
	public String getDescription()
	{
		return mDescription;
	}
	public Bitmap getCodeQR(int height)
	{
		// encodeQR below is asked for a square of height by height, so the cached bitmap's width
		// is compared with the requested height. For example, two calls with 300 encode once, and
		// a later call with 400 encodes again.
		if(_qrCode!=null && _qrCode.getWidth()==height)
			return _qrCode;
		
		final Uri uri = Code10D.build10Digits(mCode, false);
		// When build10Digits yields no URI, nothing is encoded and the previously cached bitmap is
		// returned, possibly of another size or null.
		if(uri!=null)
			_qrCode = EpayUtils.encodeQR(uri.toString(), height, height);
		return _qrCode;
	}
	@Override
	public void setState(byte state)
	{
		mState = state;
	}
	@Override
	public void setStateText(String st)
	{
		mStateText = st;
	}
	@Override
	@Deprecated
	public void setRedirectUrl(String url)
	{
	}
	public IncasoInt(Safe.Hash hash)
	{
		mId = hash.R(KEY_ID, String.class);
		mNo = hash.R(KEY_NO, String.class);
		// Numeric fields go through P: TYPE falls back to TYPE_UNKNOWN, amount and state to 0, and
		// both times to 0L.
		mType = hash.P(KEY_TYPE, Byte.class, TYPE_UNKNOWN);
		mReason = hash.R(KEY_REASON, String.class);
		mAmount = hash.P(KEY_AMOUNT, Integer.class, 0);
		mCurrency = hash.R(KEY_CURRENCY, String.class);
		mDatSent = hash.P(KEY_RTIME, Long.class, 0L);
		mDatPaid = hash.P(KEY_ATIME, Long.class, 0L);
		mFactNo = hash.R(KEY_FACTNO, String.class);
		mCode = hash.R(KEY_CODE, String.class);
		mFrom = hash.R(KEY_FROM, String.class);
		mFromType = hash.R(KEY_FROM_TYPE, String.class);
		mState = hash.P(KEY_STATE, Byte.class, (byte) 0);
		mStateText = hash.R(KEY_STATE_TEXT, String.class);
		mDescription = hash.R(KEY_DESCRIPTION, String.class);
	}

}
