/*
 * Country record read once in the constructor from the ID, CODE and NAME keys of a Safe.Hash. It
 * has no setters.
 */
package bg.epay.app.data.epay;

import bg.epay.app.utils.Safe;

public final class Country
{
	public static final String KEY_ID = "ID";
	public static final String KEY_CODE = "CODE";
	public static final String KEY_NAME = "NAME";

	private String mId;
	private String mCode;
	private String mName;


	public String getId()
	{
		return mId;
	}


	public String getCode()
	{
		return mCode;
	}


	public String getName()
	{
		return mName;
	}


	public Country(Safe.Hash json)
	{
		mId = json.R(KEY_ID, String.class);
		mCode = json.R(KEY_CODE, String.class);
		mName = json.R(KEY_NAME, String.class);
	}
}
