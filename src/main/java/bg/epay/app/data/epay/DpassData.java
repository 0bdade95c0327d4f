/*
 * Stores a one-time-password profile (name, issuer and secret) built either from an otpauth key
 * URI or from a saved Safe.Hash. toHash writes back the same three keys that parse(Safe.Hash)
 * reads. Both parse methods return null when name or secret fails Common.asBool, and the private
 * constructor allows no other way in.
 */
package bg.epay.app.data.epay;

import android.net.Uri;

import bg.epay.app.utils.Common;
import bg.epay.app.utils.Dpass;
import bg.epay.app.utils.Safe;

import java.io.Serializable;

public final class DpassData implements Safe.Hashable, Serializable
{
	public static final long serialVersionUID = 4931548740453687668L;

	public static final String	PREF_KEY_NAME		= "profileName";
	public static final String	PREF_KEY_ISSUER		= "issuer";
	public static final String	PREF_KEY_SECRET		= "secretKey";
	
	private String				mName;			// AliasName
	private String				mIssuer;		// IssuerName
	private String				mSecretKey;		// SecretKey

	public String getName()
	{
		return mName;
	}
	public String getIssuer()
	{
		return mIssuer;
	}
	/**
	 * The code is computed afresh on each call from the secret and the current time, with 0 as the
	 * third argument to Dpass.getCode.
	 */
	public Dpass.Code getCode()
	{
		return Dpass.getCode(mSecretKey, Common.Date.now(), 0);
	}

	@Override
	public boolean equals(Object obj)
	{
		// Only the secret key decides equality; name and issuer are ignored.
		if(obj==null || !(obj instanceof DpassData)) return false;
		if(mSecretKey!=null && mSecretKey.contentEquals(((DpassData) obj).mSecretKey)) return true;
		return false;
	}

	@Override
	public Safe.Hash toHash()
	{
		Safe.Hash hash = new Safe.Hash();
		hash.W(PREF_KEY_NAME, mName);
		hash.W(PREF_KEY_ISSUER, mIssuer);
		hash.W(PREF_KEY_SECRET, mSecretKey);
		return hash;
	}

	public static DpassData parse(Uri uri)
	{
		final String scheme = uri.getScheme();
		final String auth = uri.getHost();
		final String path = uri.getPath();

		if(scheme==null || auth==null || path==null || path.isEmpty() || !scheme.contentEquals("otpauth") || !auth.contentEquals("totp")) return null;

		// The leading slash is dropped and the label is split on colons. "/Bank:alice" gives
		// issuer Bank (unless an issuer query parameter is set) and name alice. "/alice" gives
		// name alice, with the issuer taken only from the query. "/:" splits to an empty array and
		// returns null.
		final String[] paths = path.substring(1).split(":");
		if(paths==null || paths.length==0) return null;
		String issuer = uri.getQueryParameter("issuer");
		final String secret = uri.getQueryParameter("secret");
		final String name;

		if(paths.length > 1)
		{
			if(!Common.asBool(issuer)) issuer = paths[0];
			name = paths[1];
		}
		else
		{
			name = paths[0];
		}
		if(!Common.asBool(name) || !Common.asBool(secret)) return null;

		return new DpassData(name, issuer, secret);
	}

	public static DpassData parse(Safe.Hash hash)
	{
		if(hash==null) return null;

		final String name = hash.R(PREF_KEY_NAME, String.class);
		final String issuer = hash.R(PREF_KEY_ISSUER, String.class);
		final String secret = hash.R(PREF_KEY_SECRET, String.class);
		return (!Common.asBool(name) || !Common.asBool(secret)) ? null : new DpassData(name, issuer, secret);
	}

	private DpassData(String name, String issuer, String secretKey)
	{
		mName = name;
		mIssuer = issuer;
		mSecretKey = secretKey;
	}
}
