/*
 * Extends Correspondent with a merchant's company details, an optional category and an
 * input-validation regex, all read from a Safe.Hash. The hash constructor passes id, web name,
 * picture, phone and email up to Correspondent, with null in the second position. It then compiles
 * IDN_RE into a Pattern and builds a Category only when one is named. The copy constructor
 * duplicates the Category and shares the Pattern and strings.
 */
package bg.epay.app.data.epay;

import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;

import java.util.regex.Pattern;

public final class Merchant extends Correspondent
{	
	public static final String KEY_ID				= "ID";
	public static final String KEY_WEB_NAME			= "WEB_NAME";
	public static final String KEY_MOL				= "MOL";
	public static final String KEY_BULSTAT			= "BULSTAT";
	public static final String KEY_ADDRESS			= "ADDRESS";
	public static final String KEY_CUSTOMER_PHONE	= "CUSTOMER_PHONE";
	public static final String KEY_CUSTOMER_EMAIL	= "CUSTOMER_EMAIL";
	public static final String KEY_SITE_URL			= "SITE_URL";
	public static final String KEY_PIC				= "PIC";
	public static final String KEY_SHORT_DESC		= "SHORT_DESC";
	public static final String KEY_LONG_DESC		= "LONG_DESC";
	public static final String KEY_IDN_RE			= "IDN_RE";
	public static final String KEY_IDN_RE_HELP		= "IDN_RE_HELP";
	public static final String KEY_CLIENT_DATA		= "CLIENT_DATA";
	public static final String KEY_CATEGORY			= "CATEGORY";
	public static final String KEY_CATEGORY_NAME	= "CATEGORY_NAME";
	public static final String KEY_CATEGORY_PRIO	= "CATEGORY_PRIO";

	/**
	 * Read-only id, name and priority of the merchant's category; its constructors are private, so
	 * instances come only from Merchant.
	 */
	public static final class Category
	{
		private String 			mId;
		private String 			mName;
		private int				mPrio;
		
		public String getId()
		{
			return mId;
		}
		public String getName()
		{
			return mName;
		}
		public int getPrio()
		{
			return mPrio;
		}
		
		private Category(Category src)
		{
			this(src.mId, src.mName, src.mPrio);
		}
		private Category(String id, String name, int prio)
		{
			mId = id;
			mName = name;
			mPrio = prio;
		}
	}
	
	private String 			mMol;
	private String			mBulstat;
	private String			mAddress;
	private String 			mSiteUrl;
	private String 			mShortDesc;
	private String			mLongDesc;
	private Pattern			mIDNRegex;
	private String			mIDNHelp;
	private Category		mCategory;
	private String			mClientData;
	
	public String getMOL()
	{
		return mMol;
	}
	public String getBULSTAT()
	{
		return mBulstat;
	}
	public String getAddress()
	{
		return mAddress;
	}
	public String getSiteUrl()
	{
		return mSiteUrl;
	}
	public String getShortDesc()
	{
		return mShortDesc;
	}
	public String getLongDesc()
	{
		return mLongDesc;
	}
	/**
	 * May be null when IDN_RE was missing or did not compile.
	 */
	public Pattern getIDNRegex()
	{
		return mIDNRegex;
	}
	public String getIDNHelp()
	{
		return mIDNHelp;
	}
	public String getClientData()
	{
		return mClientData;
	}
	public Category getCategory()
	{
		return mCategory;
	}
	public Merchant(Merchant from)
	{
		super(from);
		mMol = from.mMol;
		mBulstat = from.mBulstat;
		mAddress = from.mAddress;
		mSiteUrl = from.mSiteUrl;
		mShortDesc = from.mShortDesc;
		mLongDesc = from.mLongDesc;
		mIDNRegex = from.mIDNRegex;
		mIDNHelp = from.mIDNHelp;
		// A fresh Category is made so the copy holds its own instance; Pattern and String are
		// immutable and are shared as references.
		mCategory = from.mCategory==null ? null : new Category(from.mCategory);
		mClientData = from.mClientData;
	}
	public Merchant(Safe.Hash hash)
	{
		super(hash.R(KEY_ID, String.class), 
				null,
				hash.R(KEY_WEB_NAME, String.class), 
				hash.R(KEY_PIC, String.class), 
				hash.R(KEY_CUSTOMER_PHONE, String.class), 
				hash.R(KEY_CUSTOMER_EMAIL, String.class));
		
		mMol = hash.R(KEY_MOL, String.class);
		mBulstat = hash.R(KEY_BULSTAT, String.class);
		mAddress = hash.R(KEY_ADDRESS, String.class);
		mSiteUrl = hash.R(KEY_SITE_URL, String.class); 
		mShortDesc = hash.R(KEY_SHORT_DESC, String.class);
		mLongDesc = hash.R(KEY_LONG_DESC, String.class);

		String source = hash.R(KEY_IDN_RE, String.class);
		// Any exception from compiling, including the one Pattern.compile throws for a null source
		// when IDN_RE is absent, is logged. It leaves mIDNRegex null instead of failing the whole
		// merchant.
		try
		{
			mIDNRegex = Pattern.compile(source);
		}
		catch(Exception e)
		{
			EpayLog.error(EpayLog.Head.DEFAULT, "merchant regex compile failed [%s]", source);
		}
		
		mIDNHelp = hash.R(KEY_IDN_RE_HELP, String.class);
		mClientData = hash.R(KEY_CLIENT_DATA, String.class);
		
		source = hash.R(KEY_CATEGORY, String.class);
		// A category is created only for a non-blank id, so "  " gives none; its priority falls
		// back to 0 through P and its name may be null.
		if(source!=null && !source.trim().isEmpty())
			mCategory = new Category(source, hash.R(KEY_CATEGORY_NAME, String.class), hash.P(KEY_CATEGORY_PRIO, Integer.class, 0));
	}
}
