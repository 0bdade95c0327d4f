/*
 * Holds one system message read from a Safe.Hash: a record id, a message id and its text.
 */
package bg.epay.app.data.epay;

import bg.epay.app.utils.Common;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.Safe;

public final class SystemMessage
{
	public static final String KEY_SYSMSG_ID = "ID";
	public static final String KEY_SYSMSG_MSGID = "MSGID";
	public static final String KEY_SYSMSG_MSGTEXT = "MSGTEXT";
	
	private String mId;
	private String mMsgId;
	private String mMsgText;
	
	public String getId()
	{
		return mId;
	}
	
	public String getMsgId()
	{
		return mMsgId;
	}
	
	public String getMsgText()
	{
		return mMsgText;
	}
	
	public SystemMessage(Safe.Hash item)
	{
		mId = item.R(KEY_SYSMSG_ID, String.class);
		mMsgId = item.R(KEY_SYSMSG_MSGID, String.class);
		mMsgText = item.R(KEY_SYSMSG_MSGTEXT, String.class);
		// When Common.asBool rejects the text, only bit 0 of Constants.testFlags decides whether
		// the message id replaces it; with the bit clear the text stays as read, possibly null.
		if (!Common.asBool(mMsgText))
		{
			// test flag: show the message id when the text is missing
			if ((Constants.testFlags & 1) != 0)
				mMsgText = mMsgId;
		}
	}
}
