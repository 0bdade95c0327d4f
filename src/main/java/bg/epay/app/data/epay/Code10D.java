/*
 * Models a payment made with a 10-digit code. It parses a Safe.Hash into state, amount, recipient,
 * timestamps, payment-instrument previews and promo data. Static helpers build a link for a code
 * and pull a valid code back out of a link. As a PendingPayment it always counts as a total
 * payment, and its partial-amount and invoice methods return fixed values without keeping any
 * state.
 */
package bg.epay.app.data.epay;

import android.net.Uri;

import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.IndexedList;
import bg.epay.app.utils.Safe;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public final class Code10D
	implements
	PendingPayment
{
	/**
	 * Keys for outgoing requests, kept apart from the response keys below.
	 */
	public static final String KEY_SEND_CODE = "code";
	public static final String KEY_SEND_PROMO_USE = "promo_use";
	public static final String KEY_SEND_CVC = "cvc";

	// json keys
	public static final String KEY_ID = "ID";
	public static final String KEY_STATE = "STATE";
	public static final String KEY_STATE_TEXT = "STATE.TEXT";
	public static final String KEY_AMOUNT = "AMOUNT";
	public static final String KEY_DESCR = "DESCR";
	public static final String KEY_REASON = "REASON";
	public static final String KEY_RCPT = "RCPT";
	public static final String KEY_VALID = "VALID";
	public static final String KEY_CURR = "CURR";
	public static final String KEY_RTIME = "RTIME";
	public static final String KEY_PTIME = "PTIME";
	public static final String KEY_ACODE = "ACODE";
	public static final String KEY_NO = "NO";

	public static final String KEY_RCPT_KIN = "RCPT_KIN";
	public static final String KEY_RCPT_NAME = "RCPT_NAME";
	public static final String KEY_RCPT_PIC = "RCPT_PIC";
	public static final String KEY_RCPT_PHONE = "RCPT_PHONE";
	public static final String KEY_RCPT_EMAIL = "RCPT_EMAIL";

	public static final String KEY_PROMO = "PROMO";
	public static final String KEY_PROMO_SCHEME = "SCHEME";
	public static final String KEY_PROMO_PAYMENT_INSTRUMENT = "PAYMENT_INSTRUMENT";
	public static final String KEY_PROMO_AMOUNT = "AMOUNT";
	public static final String KEY_PROMO_AMOUNT_USE = "AMOUNT_USE";
	public static final String KEY_PROMO_AMOUNT_GET = "AMOUNT_GET";

	public static final String KEY_PAYMENT_INSTRUMENTS = "PAYMENT_INSTRUMENTS";

	public static final String KEY_REDIRECT_URL = "redirect_url";

	public static final String KEY_RECV_PAYMENT = "payment";


	/**
	 * The four deprecated partial-amount members are fixed: amount 0, min and max -1, and setting
	 * always fails.
	 */
	@Override
	@Deprecated
	public int getPartialAmount()
	{
		return 0;
	}


	@Override
	@Deprecated
	public int getPartialAmountMin()
	{
		return -1;
	}


	@Override
	@Deprecated
	public int getPartialAmountMax()
	{
		return -1;
	}


	@Override
	@Deprecated
	public boolean setPartialAmount(Integer amount)
	{
		return false;
	}


	public static Uri build10Digits(String code, boolean appAuthority)
	{
		if (code == null || !Common.Validation.is10DigitCode(code))
		{
			EpayLog.error(EpayLog.Head.DEFAULT, "generate 10digits fails - [%s,%s]",
				code, appAuthority);
			return null;
		}

		String uri_builder;
		if (appAuthority)
		{
			uri_builder = String.format("%s://%s?%s=%s", "paymentsapp", "paymentcode", KEY_SEND_CODE, code);
		}
		else
		{
			uri_builder = String.format("%s/%s?%s=%s", Constants.ENV.apiBase, "paymentcode", KEY_SEND_CODE, code);
		}

		EpayLog.debug(EpayLog.Head.DEFAULT, "generate 10digits success - [%s][%s,%s]",
			uri_builder, code, appAuthority);
		return Uri.parse(uri_builder);
	}


	/**
	 * Accepts either the app scheme with host "paymentcode", or https with a host containing
	 * "payments.example" and a path containing "paymentcode". Because && binds tighter than ||,
	 * the path test applies only to the https case. A code that fails the 10-digit check gives
	 * null.
	 */
	public static String extract10Digits(Uri uri)
	{
		if (uri == null)
		{
			return null;
		}

		String scheme = uri.getScheme();
		String authority = uri.getHost();
		if (scheme == null || authority == null)
		{
			return null;
		}

		String path = uri.getPath();
		if (scheme.contentEquals("paymentsapp") && authority.contentEquals("paymentcode") ||
			scheme.contentEquals("https") && authority.contains("payments.example") && path != null && path.contains("paymentcode"))
		{
			String code = uri.getQueryParameter(KEY_SEND_CODE);
			if (Common.Validation.is10DigitCode(code) == true)
			{
				return code;
			}
			return null;
		}
		return null;
	}


	private String mId;
	private byte mState;
	private String mStateText;
	private String mRedirectUrl;
	private int mAmount;
	private String mDescr;
	private String mReason;
	private Correspondent mCorr;
	private String mRcpt;
	private long mValidStamp;
	private String mCurr;
	private long mGeneratedStamp;
	private long mPaymentStamp;
	private String mAcode;
	private String mNo;

	private IndexedList<PaymentInstrument.Preview> mPayInsPreviews;
	private String mPromoScheme;
	private String mPromoPayIns;
	private int mPromoBalance;
	private int mPromoAmountUse;
	private int mPromoAmountGet;

	private PendingPayment.Permissions mPermissions;

	/**
	 * The raw code given to the constructor, not read from the JSON, and the source of getName.
	 */
	@Deprecated
	private String _mCode;


	public String getId()
	{
		return mId;
	}


	public byte getState()
	{
		return mState;
	}


	public String getStateText()
	{
		return mStateText;
	}


	public String getRedirectUrl()
	{
		return mRedirectUrl;
	}


	public int getAmount()
	{
		return mAmount;
	}


	public String getDescription()
	{
		return mDescr;
	}


	public String getReason()
	{
		return mReason;
	}


	public Correspondent getCorrespondent()
	{
		return mCorr;
	}


	public String getRcpt()
	{
		return mRcpt;
	}


	public long getValidStamp()
	{
		return mValidStamp;
	}


	public String getCurrency()
	{
		return mCurr;
	}


	public long getGeneratedStamp()
	{
		return mGeneratedStamp;
	}


	public long getPaymentStamp()
	{
		return mPaymentStamp;
	}


	public String getAcode()
	{
		return mAcode;
	}


	public String getNo()
	{
		return mNo;
	}


	public String getName()
	{
		return Common.Formatting.format10d(_mCode);
	}


	public PendingPayment.Permissions getPermissions()
	{
		return mPermissions;
	}


	public String _getCode()
	{
		return _mCode;
	}


	/**
	 * Instantiate [Code 10 Digits] from json data
	 */
	public Code10D(Safe.Hash json, String code)
	{
		mId = json.R(KEY_ID, String.class);
		mState = json.P(KEY_STATE, Byte.class, (byte) 0).byteValue();
		mStateText = json.R(KEY_STATE_TEXT, String.class);
		mAmount = json.P(KEY_AMOUNT, Integer.class, 0).intValue();
		mDescr = json.R(KEY_DESCR, String.class);
		mReason = json.R(KEY_REASON, String.class);
		mCorr = new Correspondent(null,
			json.R(KEY_RCPT_KIN, String.class),
			json.R(KEY_RCPT_NAME, String.class),
			json.R(KEY_RCPT_PIC, String.class),
			json.R(KEY_RCPT_PHONE, String.class),
			json.R(KEY_RCPT_EMAIL, String.class));
		mRcpt = json.R(KEY_RCPT, String.class);
		mValidStamp = json.P(KEY_VALID, Long.class, 0L);
		mCurr = json.R(KEY_CURR, String.class);
		mGeneratedStamp = json.P(KEY_RTIME, Long.class, 0L).longValue();
		mPaymentStamp = json.P(KEY_PTIME, Long.class, 0L).longValue();
		mAcode = json.R(KEY_ACODE, String.class);
		mNo = json.R(KEY_NO, String.class);
		Safe.Array arr = json.R(KEY_PAYMENT_INSTRUMENTS, Safe.Array.class);
		// Without a PAYMENT_INSTRUMENTS array the preview list stays null, and getPayInsPreview
		// then returns null for every id.
		if (arr != null)
		{
			mPayInsPreviews = new IndexedList<>();
			PendingBill.init_PayInsPreviews(arr, mPayInsPreviews);
		}
		Safe.Hash pro = json.R(KEY_PROMO, Safe.Hash.class);
		if (pro != null)
		{
			mPromoScheme = pro.R(KEY_PROMO_SCHEME, String.class);
			mPromoPayIns = pro.R(KEY_PROMO_PAYMENT_INSTRUMENT, String.class);
			mPromoBalance = pro.P(KEY_PROMO_AMOUNT, Integer.class, 0).intValue();
			// The instrument gets the promo amount as received, before the clamp below.
			PaymentInstrument.updateBalance(mPromoPayIns, mPromoBalance, null);
			// Limits the usable promo balance to the payment amount: with amount 500 and promo
			// 800, mPromoBalance becomes 500 while the instrument was updated with 800.
			if (mPromoBalance > mAmount)
			{
				mPromoBalance = mAmount;
			}
		}
		else
		{
			mPromoScheme = null;
			mPromoPayIns = null;
			mPromoBalance = 0;
		}
		_mCode = code;
	}


	public void setState(byte state)
	{
		mState = state;
	}


	public void setStateText(String stateText)
	{
		mStateText = stateText;
	}


	public void setRedirectUrl(String redirectUrl)
	{
		mRedirectUrl = redirectUrl;
	}


	/**
	 * The deprecated invoice methods keep no state: they return null for the lists, true for
	 * "enabled" and false for every change.
	 */
	@Deprecated
	public List<Invoice> getInvoices(List<Invoice> outInvoices)
	{
		return null;
	}


	@Deprecated
	public boolean isInvoiceEnabled(String invoiceId)
	{
		return true;
	}


	@Deprecated
	public Set<String> getInvoicesEnabled(Set<String> outInvoicesEnabled)
	{
		return null;
	}


	@Deprecated
	public boolean setInvoiceEnabled(String invoiceId, boolean enabled)
	{
		return false;
	}


	@Deprecated
	public boolean setInvoicesEnabled(Collection<String> invoices_enabled, boolean enabled)
	{
		return false;
	}


	public PaymentInstrument.Preview getPayInsPreview(String id)
	{
		return mPayInsPreviews != null && id != null ? mPayInsPreviews.get(id) : null;
	}


	public String getPromoScheme()
	{
		return mPromoScheme;
	}


	public String getPromoPayIns()
	{
		return mPromoPayIns;
	}


	public int getPromoBalance()
	{
		return mPromoBalance;
	}


	public int getPromoAmountUse()
	{
		return mPromoAmountUse;
	}


	public int getPromoAmountGet()
	{
		return mPromoAmountGet;
	}


	/**
	 * The promo use and get amounts are not read from the JSON, so they stay 0 until these setters
	 * run.
	 */
	public void setPromoAmountUse(int amount)
	{
		mPromoAmountUse = amount;
	}


	public void setPromoAmountGet(int amount)
	{
		mPromoAmountGet = amount;
	}


	/**
	 * A code payment always counts as a total payment: its total is the full amount, and total
	 * previews are the normal previews.
	 */
	@Override
	public boolean isTotalPayment()
	{
		return true;
	}


	@Override
	public int getTotalAmount()
	{
		return getAmount();
	}


	@Override
	public PaymentInstrument.Preview getTotalPayInsPreview(String id)
	{
		return getPayInsPreview(id);
	}
}
