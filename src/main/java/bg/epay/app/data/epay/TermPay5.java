/*
 * Represents a pending payment that can only be paid whole, read from a Safe.Hash, with a fixed
 * amount, an optional merchant, payment-instrument previews looked up by instrument id and an
 * optional promo balance. Partial payment and invoice selection return fixed values, and the
 * totals equal the plain amount and previews. After construction, the promo setters and
 * setPromoAmountUse_Checked adjust how much promo balance is drawn. The reference is also drawn as
 * a QR bitmap from a URI that buildPay5Ref builds and extractPay5Ref parses back.
 */
package bg.epay.app.data.epay;

import android.graphics.Bitmap;
import android.net.Uri;

import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.EpayUtils;
import bg.epay.app.utils.IndexedList;
import bg.epay.app.utils.Safe;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public class TermPay5
		implements PendingPayment
{
	public static final String KEY_ID = "ID";
	public static final String KEY_IDCODE = "IDCODE";
	public static final String KEY_REF = "REF";
	public static final String KEY_DATE = "DATE";
	public static final String KEY_AMOUNT = "AMOUNT";
	public static final String KEY_PAYMENT_INSTRUMENTS = "PAYMENT_INSTRUMENTS";
	public static final String KEY_REDIRECT_URL = "redirect_url";
	public static final String KEY_MERCHANT = "MERCHANT";
	public static final String KEY_MERCHANT_NAME = "MERCHANT_NAME";
	public static final String KEY_MERCHANT_PIC = "MERCHANT_PIC";
	public static final String KEY_INVOICE = "INVOICE";
	public static final String KEY_STATE = "STATE";
	public static final String KEY_STATE_TEXT = "STATE.TEXT";
	public static final String KEY_PROMO = "PROMO";
	public static final String KEY_PROMO_SCHEME = "SCHEME";
	public static final String KEY_PROMO_PAYMENT_INSTRUMENT = "PAYMENT_INSTRUMENT";
	public static final String KEY_PROMO_AMOUNT = "AMOUNT";
	public static final String KEY_PROMO_AMOUNT_USE = "AMOUNT_USE";
	public static final String KEY_PROMO_AMOUNT_GET = "AMOUNT_GET";
	public static final String KEY_RECV_ID = "id";
	public static final String KEY_RECV_PAYMENT = "payment";
	public static final String KEY_RECV_TRANSFER = "transfer";
	public static final String KEY_SEND_AMOUNT = "amount";
	
	public static final String KEY_SEND_CVC = "cvc";
	public static final String KEY_SEND_REF = "ref";
	public static final String KEY_SEND_AMOUNT_USE = "amount_use";
	public static final String KEY_SEND_PINS = "payins";
	
	private String mId;
	private String mIdCode;
	private String mRef;
	private long mDate;
	private int mAmount;
	private byte mState;
	private String mStateText;
	/**
	 * Null unless the item had PAYMENT_INSTRUMENTS; entries are looked up by the instrument id
	 * string.
	 */
	private IndexedList<PaymentInstrument.Preview> mPayInsPreviews;
	private String mRedirectUrl;
	private String mPromoScheme;
	private String mPromoPayIns;
	private int mPromoAmountUse;
	private int mPromoAmountGet;
	private int mPromoBalance;
	private Correspondent mMerchant;
	private String mInvoice;
	private boolean mIsOnTerminal;
	private PendingPayment.Permissions mPermissions;
	private String mCurr;
	
	
	public boolean isOnTerminal()
	{
		return mIsOnTerminal;
	}
	
	public void setOnTerminal(boolean status)
	{
		mIsOnTerminal = status;
	}
	
	
	@Deprecated
	private Bitmap _qrCode;
	
	public String getRef()
	{
		return mRef;
	}
	
	public String getIdCode()
	{
		return mIdCode;
	}
	
	public long getDate()
	{
		return mDate;
	}
	
	public String getInvoice()
	{
		return mInvoice;
	}
	
	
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
	
	@Override
	public int getAmount()
	{
		return mAmount;
	}
	
	@Override
	public Correspondent getCorrespondent()
	{
		return mMerchant;
	}
	
	/**
	 * Description and reason both return the invoice text.
	 */
	@Override
	public String getDescription()
	{
		return mInvoice;
	}
	
	@Override
	public String getReason()
	{
		return mInvoice;
	}
	
	@Override
	public String getName()
	{
		return Common.Formatting.format10d(mRef);
	}
	
	@Override
	public String getCurrency()
	{
		return mCurr;
	}
	
	@Override
	public PaymentInstrument.Preview getPayInsPreview(String payIns)
	{
		// A null id, or a payment without previews, gives null instead of a lookup.
		if ((mPayInsPreviews == null) || (payIns == null))
			return null;
		return mPayInsPreviews.get(payIns);
	}
	
	@Override
	public Permissions getPermissions()
	{
		return mPermissions;
	}
	
	@Override
	public String getPromoScheme()
	{
		return mPromoScheme;
	}
	
	@Override
	public String getPromoPayIns()
	{
		return mPromoPayIns;
	}
	
	@Override
	public int getPromoBalance()
	{
		return mPromoBalance;
	}
	
	@Override
	public int getPromoAmountUse()
	{
		return mPromoAmountUse;
	}
	
	@Override
	public int getPromoAmountGet()
	{
		return mPromoAmountGet;
	}
	
	@Override
	public void setPromoAmountUse(int amount)
	{
		mPromoAmountUse = amount;
	}
	
	@Override
	public void setPromoAmountGet(int amount)
	{
		mPromoAmountGet = amount;
	}
	
	/**
	 * Only whole payments exist here, so the total and its previews are the plain amount and
	 * previews.
	 */
	@Override
	public int getTotalAmount()
	{
		return getAmount();
	}
	
	@Override
	public PaymentInstrument.Preview getTotalPayInsPreview(String payIns)
	{
		return getPayInsPreview(payIns);
	}
	
	@Override
	public void setState(byte state)
	{
		mState = state;
	}
	
	@Override
	public void setStateText(String stateText)
	{
		mStateText = stateText;
	}
	
	@Override
	public void setRedirectUrl(String redirectUrl)
	{
		mRedirectUrl = redirectUrl;
	}
	
	public void setId(String id)
	{
		mId = id;
	}
	
	public void setIdCode(String idCode)
	{
		mIdCode = idCode;
	}
	
	public void setAmount(int amount)
	{
		mAmount = amount;
	}
	
	/**
	 * Caps the requested promo use first at the payment amount and then at the promo balance, and
	 * returns whether either cap applied. With amount 300 and balance 200, a request of 500
	 * becomes 300, then 200, is stored, and true is returned; a request of 150 is stored unchanged
	 * and false is returned.
	 */
	public boolean setPromoAmountUse_Checked(int amount)
	{
		boolean limited = false;
		if (amount > mAmount)
		{
			limited = true;
			amount = mAmount;
		}
		if (amount > mPromoBalance)
		{
			limited = true;
			amount = mPromoBalance;
		}
		mPromoAmountUse = amount;
		return limited;
	}
	
	public void setPromoPayIns(String promoPayIns)
	{
		mPromoPayIns = promoPayIns;
	}
	
	/**
	 * Sets the promo balance, which is the bound setPromoAmountUse_Checked caps against, not the
	 * amount used.
	 */
	public void setPromoAmount(int amount)
	{
		mPromoBalance = amount;
	}
	
	public void setInvoice(String invoice)
	{
		mInvoice = invoice;
	}
	
	
	/**
	 * There is no invoice list: null is returned and the passed result is not filled.
	 */
	@Override
	public List<Invoice> getInvoices(List<Invoice> result)
	{
		return null;
	}
	
	@Override
	public Set<String> getInvoicesEnabled(Set<String> result)
	{
		return null;
	}
	
	/**
	 * With no invoice selection, every id counts as enabled, and both setters return false.
	 */
	@Override
	public boolean isInvoiceEnabled(String id)
	{
		return true;
	}
	
	@Override
	public boolean setInvoiceEnabled(String id, boolean enable)
	{
		return false;
	}
	
	@Override
	public boolean setInvoicesEnabled(Collection<String> ids, boolean enable)
	{
		return false;
	}
	
	
	@Override
	public boolean isTotalPayment()
	{
		return true;
	}
	
	
	/**
	 * Partial amounts are not offered: the amount is 0, both bounds are -1 and setPartialAmount
	 * returns false.
	 */
	@Override
	public int getPartialAmount()
	{
		return 0;
	}
	
	@Override
	public int getPartialAmountMin()
	{
		return -1;
	}
	
	@Override
	public int getPartialAmountMax()
	{
		return -1;
	}
	
	@Override
	public boolean setPartialAmount(Integer amount)
	{
		return false;
	}
	
	
	public TermPay5(Safe.Hash item)
	{
		mId = item.R(KEY_ID, String.class);
		mRef = item.R(KEY_REF, String.class);
		mAmount = item.P(KEY_AMOUNT, Integer.class, 0);
		mDate = item.P(KEY_DATE, Long.class, (long) 0);
		mInvoice = item.R(KEY_INVOICE, String.class);
		final String merchantID = item.R(KEY_MERCHANT, String.class);
		// A Correspondent is built only when Common.asBool accepts the MERCHANT id, with phone and
		// email null; otherwise getCorrespondent returns null.
		if (Common.asBool(merchantID))
			mMerchant = new Correspondent(
					merchantID,
					null,
					item.R(KEY_MERCHANT_NAME, String.class),
					item.R(KEY_MERCHANT_PIC, String.class),
					null,
					null
			);
		Safe.Array payInsItems = item.R(KEY_PAYMENT_INSTRUMENTS, Safe.Array.class);
		if (payInsItems != null)
		{
			mPayInsPreviews = new IndexedList<>();
			PendingBill.init_PayInsPreviews(payInsItems, mPayInsPreviews);
		}
		Safe.Hash hItem = item.R(KEY_PROMO, Safe.Hash.class);
		if (hItem != null)
		{
			mPromoScheme = hItem.R(KEY_PROMO_SCHEME, String.class);
			mPromoPayIns = hItem.R(KEY_PROMO_PAYMENT_INSTRUMENT, String.class);
			mPromoBalance = hItem.P(KEY_PROMO_AMOUNT, Integer.class, 0);
			// PaymentInstrument.updateBalance receives the balance as read, before it is capped to
			// this payment: a balance of 1000 on an amount of 250 is passed on as 1000, while
			// mPromoBalance keeps 250.
			PaymentInstrument.updateBalance(mPromoPayIns, mPromoBalance, null);
			if (mPromoBalance > mAmount)
				mPromoBalance = mAmount;
		} else
		{
			// Without PROMO, the promo fields are reset so that no promo applies.
			mPromoScheme = null;
			mPromoPayIns = null;
			mPromoBalance = 0;
		}
		mState = item.P(KEY_STATE, Byte.class, (byte) 0);
		mStateText = item.R(KEY_STATE_TEXT, String.class);
		mIdCode = item.R(KEY_IDCODE, String.class);
		mIsOnTerminal = false;
	}
	
	
	public Bitmap getCodeQR(final int size)
	{
		// A cached bitmap is reused only when its width equals the requested size; any other size
		// redraws and replaces the cache.
		if ((_qrCode != null) && (_qrCode.getWidth() == size))
			return _qrCode;
		// Without a reference nothing is drawn and null is returned, even if an older bitmap is
		// cached.
		if (mRef == null)
			return null;
		final Uri ref = buildPay5Ref(mRef);
		if (ref != null)
			_qrCode = EpayUtils.encodeQR(ref.toString(), size, size);
		return _qrCode;
	}
	
	
	public static Uri buildPay5Ref(final String ref)
	{
		final String strRef =
				String.format("%s://%s?%s=%s",
						"epaybg", "pay5", "code", ref
				);
		EpayLog.debug(EpayLog.Head.DEFAULT, "generate pay5 code success - [%s][%s]", strRef, ref);
		return Uri.parse(strRef);
	}
	
	/**
	 * Reverses buildPay5Ref: the scheme must be exactly epaybg and the host exactly pay5, and the
	 * code query parameter is returned only when Common.Validation.is10DigitCode accepts it. Any
	 * other URI, including null, gives null.
	 */
	public static String extractPay5Ref(final Uri qr)
	{
		if (qr == null)
			return null;
		final String scheme = qr.getScheme();
		final String host = qr.getHost();
		if (
				(scheme == null) || (host == null) ||
						!scheme.contentEquals("epaybg") ||
						!host.contentEquals("pay5")
				)
		{
			return null;
		}
		final String code = qr.getQueryParameter("code");
		if (Common.Validation.is10DigitCode(code))
			return code;
		return null;
	}
}
