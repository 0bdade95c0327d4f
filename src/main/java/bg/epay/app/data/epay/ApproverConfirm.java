/*
 * Holds one approval request parsed from a Safe.Hash: an id, a message and an optional list of
 * challenge strings, plus the key names used to read it and to send a reply.
 */
package bg.epay.app.data.epay;

import bg.epay.app.utils.Safe;

public class ApproverConfirm
{
	public static final String KEY_RECV_ID = "id";
	public static final String KEY_RECV_MSG = "msg";
	public static final String KEY_RECV_CHALLENGE = "challenge";
	public static final String KEY_RECV_PENDING = "pending";

	/**
	 * Keys for the outgoing reply. They share names with the incoming id and challenge keys.
	 */
	public static final String KEY_SEND_ID = "id";
	public static final String KEY_SEND_CHALLENGE = "challenge";

	private String mId;
	private String mMsg;
	private String[] mChallenge;


	public String getId()
	{
		return mId;
	}


	public String getMessage()
	{
		return mMsg;
	}


	public String[] getChallenges()
	{
		return mChallenge;
	}


	public ApproverConfirm(Safe.Hash confirm)
	{
		mId = confirm.R(KEY_RECV_ID, String.class);
		mMsg = confirm.R(KEY_RECV_MSG, String.class);
		Safe.Array challenges = confirm.R(KEY_RECV_CHALLENGE, Safe.Array.class);
		// A missing or empty challenge array leaves mChallenge null, so getChallenges can return
		// null.
		if (challenges != null && challenges.isEmpty() == false)
		{
			mChallenge = new String[challenges.size()];
			for (int i = 0; i < mChallenge.length; ++i)
			{
				mChallenge[i] = challenges.R(i, String.class);
			}
		}
	}
}
