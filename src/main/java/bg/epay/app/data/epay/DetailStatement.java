/*
 * Holds one statement entry that is read once from a Safe.Hash keyed by the KEY_* strings. The
 * constructor copies each key into a field, and the getters only return those values, so nothing
 * changes after construction. Correspondent fields arrive flattened in the same hash and are
 * gathered into one Correspondent object.
 */
package bg.epay.app.data.epay;

import bg.epay.app.utils.Safe;

public final class DetailStatement
{
	public static final String		KEY_ID				= "ID";
	public static final String		KEY_CORR			= "CORR";
	public static final String		KEY_CORR_ID			= "CORR_ID";
	public static final String		KEY_CORR_KIN		= "CORR_KIN";
	public static final String		KEY_CORR_NAME		= "CORR_NAME";
	public static final String		KEY_CORR_IMG		= "CORR_IMG";
	public static final String		KEY_CORR_PHONE		= "CORR_PHONE";
	public static final String		KEY_CORR_EMAIL		= "CORR_EMAIL";
	public static final String		KEY_PAYMENT_INSTRUMENT			= "PAYMENT_INSTRUMENT";
	public static final String		KEY_PAYMENT_INSTRUMENT_NAME		= "PAYMENT_INSTRUMENT_NAME";
	public static final String		KEY_ACODE			= "ACODE";
	public static final String		KEY_NO				= "NO";
	public static final String		KEY_SUM_C			= "SUM_C";
	public static final String		KEY_SUM_D			= "SUM_D";
	public static final String		KEY_CURRENCY		= "CURRENCY";
	public static final String		KEY_DAT				= "DAT";
	public static final String		KEY_DESCR			= "DESCR";
	public static final String 		KEY_LONGDESCR		= "LONGDESCR";
	public static final String		KEY_TYPE			= "TYPE";
	
	/**
	 * Values expected in the TYPE field; TYPE_UNKNOWN also serves as the fallback when the hash is
	 * read.
	 */
	public static final byte 	TYPE_UNKNOWN 		= 0;
	public static final byte 	TYPE_CREDIT 		= 1;
	public static final byte 	TYPE_DEBIT 			= 2;
	
	private String				mId;			// ID
	private String				mCorrPreview;	// CORR
	private Correspondent		mCorr;			// CORR_ID, CORR_KIN, CORR_NAME, CORR_IMG, CORR_PHONE, CORR_EMAIL
	private String				mPayInsId;		// PAYMENT_INSTRUMENT
	private String				mPayInsPreview;	// PAYMENT_INSTRUMENT_NAME
	private String				mAcode;			// ACODE
	private String				mNo;			// NO
	private int					mSumC;			// SUM_C
	private int					mSumD;			// SUM_D
	private String				mCurrency;		// CURRENCY
	private long				mDat;			// DAT
	private String				mDesc;			// DESCR
	private String				mLongDesc;		// LONGDESCR
	private byte				mType;			// TYPE
	
	public String getId()
	{
		return mId;
	}
	public String getCorrPreview()
	{
		return mCorrPreview;
	}
	/**
	 * Returns null when the hash carried no CORR_ID, because the Correspondent is only built in
	 * that case.
	 */
	public Correspondent getCorr()
	{
		return mCorr;
	}
	public String getPayInsId()
	{
		return mPayInsId;
	}
	public String getPayInsPreview()
	{
		return mPayInsPreview;
	}
	public String getAcode()
	{
		return mAcode;
	}
	public String getNo()
	{
		return mNo;
	}
	public int getSumC()
	{
		return mSumC;
	}
	public int getSumD()
	{
		return mSumD;
	}
	public String getCurrency()
	{
		return mCurrency;
	}
	public long getDat()
	{
		return mDat;
	}
	public String getDesc() {
		return mDesc;
	}
	public String getLongDesc() {
		return mLongDesc;
	}
	public byte getType()
	{
		return mType;
	}
	public DetailStatement(Safe.Hash hash)
	{
		mId = hash.R(KEY_ID, String.class);
		mCorrPreview = hash.R(KEY_CORR, String.class);
		// CORR_ID decides whether a Correspondent exists. The other five CORR_* keys are only read
		// when it is non-null, so a hash with a name but no id yields no Correspondent, while
		// mCorrPreview from CORR is still set.
		final String corrId = hash.R(KEY_CORR_ID, String.class);
		if(corrId!=null)
		{
			mCorr = new Correspondent( 
					corrId, 
					hash.R(KEY_CORR_KIN, String.class), 
					hash.R(KEY_CORR_NAME, String.class), 
					hash.R(KEY_CORR_IMG, String.class), 
					hash.R(KEY_CORR_PHONE, String.class), 
					hash.R(KEY_CORR_EMAIL, String.class));
		}
		mPayInsId = hash.R(KEY_PAYMENT_INSTRUMENT, String.class);
		mPayInsPreview = hash.R(KEY_PAYMENT_INSTRUMENT_NAME, String.class);
		mAcode = hash.R(KEY_ACODE, String.class);
		mNo = hash.R(KEY_NO, String.class);
		// Numeric fields go through P with a fallback argument: 0 for the sums and 0L for DAT.
		// String fields use R with no fallback and may stay null.
		mSumC = hash.P(KEY_SUM_C, Integer.class, 0);
		mSumD = hash.P(KEY_SUM_D, Integer.class, 0);
		mCurrency = hash.R(KEY_CURRENCY, String.class);
		mDat = hash.P(KEY_DAT, Long.class, 0L);
		mDesc = hash.R(KEY_DESCR, String.class);
		mLongDesc = hash.R(KEY_LONGDESCR, String.class);
		// The fallback is TYPE_UNKNOWN; the value read is not checked against TYPE_CREDIT or
		// TYPE_DEBIT, so any other byte is stored unchanged.
		mType = hash.P(KEY_TYPE, Byte.class, TYPE_UNKNOWN);
	}
}
