/*
 * Holds one registered bill: its id, IDN, the user's alias, the merchant as a Correspondent, a
 * deprecated merchant info text and a pending-notification flag. It is built either from explicit
 * values or from a Safe.Hash keyed by the KEY_ constants, and afterwards only the alias and the
 * notification flag can change.
 */
package bg.epay.app.data.epay;

import bg.epay.app.utils.Safe;

public final class RegBill
{
	public static final String KEY_ID = "ID";
	public static final String KEY_IDN = "IDN";
	public static final String KEY_ALIAS = "ALIAS";
	public static final String KEY_MERCHANT = "MERCHANT";
	public static final String KEY_MERCHANT_NAME = "MERCHANT_NAME";
	public static final String KEY_MERCHANT_PIC = "MERCHANT_PIC";
	public static final String KEY_MERCHANT_PHONE = "MERCHANT_PHONE";
	public static final String KEY_MERCHANT_EMAIL = "MERCHANT_EMAIL";
	@Deprecated public static final String KEY_LONG_DESC = "LONG_DESC";
	public static final String KEY_NTF_PENDING = "NTF_PENDING";
	
	private String mId;
	private String mIdn;
	private String mAlias;
	private Correspondent mMerc;
	@Deprecated
	private String mMercInfo;
	private boolean mHasNtf;
	
	public RegBill(String id, String idn, String alias, Correspondent merchant, String merchantInfo, boolean hasNtf)
	{
		mId = id;
		mIdn = idn;
		mAlias = alias;
		// Stores a new Correspondent built from the argument, not the argument object itself.
		mMerc = new Correspondent(merchant);
		mMercInfo = merchantInfo;
		mHasNtf = hasNtf;
	}
	
	public RegBill(Safe.Hash item)
	{
		//noinspection ConstantConditions
		mId = item.R(KEY_ID, String.class);
		//noinspection ConstantConditions
		mIdn = item.R(KEY_IDN, String.class);
		//noinspection ConstantConditions
		mAlias = item.R(KEY_ALIAS, String.class);
		String merchantID = item.R(KEY_MERCHANT, String.class);
		// Without a MERCHANT id no Correspondent is built and getMerchant returns null; the name,
		// picture, phone and email keys are read only when the id is present.
		if (merchantID != null)
			mMerc = new Correspondent(
					merchantID,
					null,
					item.R(KEY_MERCHANT_NAME, String.class),
					item.R(KEY_MERCHANT_PIC, String.class),
					item.R(KEY_MERCHANT_PHONE, String.class),
					item.R(KEY_MERCHANT_EMAIL, String.class)
			);
		mMercInfo = item.R(KEY_LONG_DESC, String.class);
		// Only a stored value of exactly 1 marks a pending notification; any other number gives
		// false.
		mHasNtf = (item.P(KEY_NTF_PENDING, Byte.class, (byte)0) == 1);
	}
	
	public String getId()
	{
		return mId;
	}
	
	public String getIDN()
	{
		return mIdn;
	}
	
	public String getAlias()
	{
		return mAlias;
	}
	
	public Correspondent getMerchant()
	{
		return mMerc;
	}
	
	@Deprecated
	public String getMerchantInfo()
	{
		return mMercInfo;
	}
	
	public boolean hasNtf()
	{
		return mHasNtf;
	}
	
	public void setHasNtf(boolean hasNtf)
	{
		mHasNtf = hasNtf;
	}
	
	public void setAlias(String alias)
	{
		mAlias = alias;
	}
}
