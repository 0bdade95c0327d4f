/*
 * Describes a party to a payment by six string fields that are fixed after construction, except
 * the picture, which a subclass can replace. Permission extends it with one allow or block entry
 * parsed from JSON, holding its type, time and reason.
 */
package bg.epay.app.data.epay;

import bg.epay.app.utils.Safe;

public class Correspondent
{
	private String mId;
	private String mKin;
	private String mName;
	private String mEmail;
	private String mPhone;
	private String mPic;


	public final String getId()
	{
		return mId;
	}


	public final String getKIN()
	{
		return mKin;
	}


	public final String getPic()
	{
		return mPic;
	}


	public final String getName()
	{
		return mName;
	}


	public final String getPhone()
	{
		return mPhone;
	}


	public final String getEmail()
	{
		return mEmail;
	}


	protected final void setPic(String pic)
	{
		this.mPic = pic;
	}


	/**
	 * Copies field by field. The argument order matches the six-field constructor, which takes pic
	 * before phone.
	 */
	protected Correspondent(Correspondent correspondent)
	{
		this(correspondent.mId, correspondent.mKin, correspondent.mName,
			correspondent.mPic, correspondent.mPhone, correspondent.mEmail);
	}


	protected Correspondent(String id, String kin, String name, String pic, String phone, String email)
	{
		mId = id;
		mKin = kin;
		mName = name;
		mPic = pic;
		mPhone = phone;
		mEmail = email;
	}


	public static final class Permission
		extends
		Correspondent
	{
		public static final byte TYPE_BLOCK = 0;
		public static final byte TYPE_ALLOW = 1;

		public static final String KEY_TIMEALLOWED = "TIMEALLOWED";
		public static final String KEY_TIMEBLOCKED = "TIMEBLOCKED";
		public static final String KEY_REASON = "REASON";

		public static final String KEY_KIN = "KIN";
		public static final String KEY_REAL_NAME = "REAL_NAME";
		public static final String KEY_PIC = "PIC";
		public static final String KEY_PHONE = "PHONE";
		public static final String KEY_EMAIL = "EMAIL";

		private byte mType;
		private long mTime;
		private String mReason;


		public Permission(Safe.Hash json)
		{
			// Both the id and the KIN come from the KIN key.
			super(json.R(KEY_KIN, String.class),
				json.R(KEY_KIN, String.class),
				json.R(KEY_REAL_NAME, String.class),
				json.R(KEY_PIC, String.class),
				json.R(KEY_PHONE, String.class),
				json.R(KEY_EMAIL, String.class));
			// A positive TIMEBLOCKED makes this a block entry. Otherwise it is an allow entry
			// timed by TIMEALLOWED: for example, no TIMEBLOCKED and TIMEALLOWED 1700 give
			// TYPE_ALLOW with time 1700, and if both are missing the result is TYPE_ALLOW with
			// time 0.
			mTime = json.P(KEY_TIMEBLOCKED, Long.class, 0L);
			if (mTime > 0)
			{
				mType = TYPE_BLOCK;
			}
			else
			{
				mTime = json.P(KEY_TIMEALLOWED, Long.class, 0L).longValue();
				mType = TYPE_ALLOW;
			}
			mReason = json.R(KEY_REASON, String.class);
		}


		public byte getType()
		{
			return mType;
		}


		public long getTime()
		{
			return mTime;
		}


		public String getReason()
		{
			return mReason;
		}
	}
}
