/*
 * Models a saved favourite payment template read from a Safe.Hash, together with the payments made
 * from it. Payments are created only through addPayment. It builds a Payment from its own hash,
 * stamps it with this favourite's id and files it in an IndexedList keyed by payment id, so
 * getPayment can find it later. Payment implements Transfer, and its state, state text and
 * redirect URL can change after construction through the setters.
 */
package bg.epay.app.data.epay;

import bg.epay.app.utils.IndexedList;
import bg.epay.app.utils.Safe;

public final class Favourite
{
	public static final String KEY_REFID			= "REFID";
	public static final String KEY_NAME				= "NAME";
	public static final String KEY_AMOUNT			= "AMOUNT";
	public static final String KEY_CURRENCY			= "CURRENCY";
	public static final String KEY_DESCRIPTION		= "DESCRIPTION";
	public static final String KEY_RCPT				= "RCPT";
	public static final String KEY_RCPT_DATA		= "RCPT_DATA";
	public static final String KEY_RCPT_PIC			= "RCPT_PIC";
	public static final String KEY_SENDER_NAME		= "SENDER_NAME";
	public static final String KEY_SENDER_DATA		= "SENDER_DATA";

	public static final String KEY_RECV_FAV			= "fav";

	private String	mId;
	private String 	mName;
	private int 	mAmount;
	private String	mCurrency;
	private String	mDescr;
	private String	mRcpt;
	private String 	mRcptData;
	private String 	mRcptPic;
	private String 	mSenderName;
	private String 	mSenderData;

	/**
	 * Created lazily by the first addPayment, so it stays null until a payment has been added.
	 */
	private IndexedList<Payment> mPayments;

	public String getId()
	{
		return mId;
	}
	public String getName()
	{
		return mName;
	}
	public int getAmount()
	{
		return mAmount;
	}
	public String getCurrency() 
	{
		return mCurrency;
	}
	public String getDescr()
	{
		return mDescr;
	}
	public String getRcpt()
	{
		return mRcpt;
	}
	public String getRcptData() 
	{
		return mRcptData;
	}
	public String getRcptPic() 
	{
		return mRcptPic;
	}
	public String getSenderData() 
	{
		return mSenderData;
	}
	public String getSenderName() 
	{
		return mSenderName;
	}
	public Payment getPayment(String id)
	{
		return mPayments.get(id);
	}

	public Payment addPayment(Safe.Hash hash)
	{
		if(hash==null) return null;

		final Payment payment = new Payment(hash);
		// mFavId is not in the payment hash; setting it here links the payment back to this
		// favourite.
		payment.mFavId = mId;

		if(mPayments==null) mPayments = new IndexedList<Payment>();

		// Keyed by the id read from the payment hash, which getPayment then uses as its lookup
		// key.
		mPayments.add(payment.getId(), payment);
		return payment;
	}
	public Favourite(Safe.Hash hash)
	{
		mId = hash.R(KEY_REFID, String.class);
		mName = hash.R(KEY_NAME, String.class);
		// AMOUNT falls back to 0 through P; every other field uses R and may be null.
		mAmount = hash.P(KEY_AMOUNT, Integer.class, 0);
		mCurrency = hash.R(KEY_CURRENCY, String.class);
		mDescr = hash.R(KEY_DESCRIPTION, String.class);
		mRcpt = hash.R(KEY_RCPT, String.class);
		mRcptData = hash.R(KEY_RCPT_DATA, String.class);
		mRcptPic = hash.R(KEY_RCPT_PIC, String.class);
		mSenderData = hash.R(KEY_SENDER_DATA, String.class);
		mSenderName = hash.R(KEY_SENDER_NAME, String.class);
	}

	public static final class Payment implements Transfer
	{
		public static final String KEY_ID				= "ID";
		public static final String KEY_AMOUNT			= "AMOUNT";
		public static final String KEY_PAYINS			= "PINS";
		public static final String KEY_STATE			= "STATE";
		public static final String KEY_STATE_TEXT		= "STATE.TEXT";
		/**
		 * Listed as a received key but not read by the Payment constructor; the redirect URL is
		 * only set through setRedirectUrl.
		 */
		public static final String KEY_REDIRECT_URL		= "redirect_url";		// recv

		private String 	mId;
		private String 	mFavId;
		private int 	mAmount;
		private String 	mPayIns;
		private byte 	mState;
		private String 	mStateText;		
		private String 	mRedirectUrl;	// recv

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
		public String getRedirectUrl()
		{
			return mRedirectUrl;
		}
		public String getFavId()
		{
			return mFavId;
		}
		public int getAmount()
		{
			return mAmount;
		}
		public String getPayIns()
		{
			return mPayIns;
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
		public void setRedirectUrl(String url)
		{
			mRedirectUrl = url;
		}

		/**
		 * Private, so only the enclosing Favourite can create payments; state falls back to 0 and
		 * the redirect URL starts as null.
		 */
		private Payment(Safe.Hash hash)
		{
			mId = hash.R(KEY_ID, String.class);
			mAmount = hash.P(KEY_AMOUNT, Integer.class, 0);
			mPayIns = hash.R(KEY_PAYINS, String.class);
			mState = hash.P(KEY_STATE, Byte.class, (byte) 0);
			mStateText = hash.R(KEY_STATE_TEXT, String.class);
		}
	}
}
