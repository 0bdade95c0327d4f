/*
 * Extracts a paylogin request from a deep link and holds it as a Serializable value: an encoded
 * payload with its checksum, plus optional success and cancel URLs.
 */
package bg.epay.app.data.epay;

import android.net.Uri;

import bg.epay.app.utils.Common;
import bg.epay.app.utils.EpayUtils;

import java.io.Serializable;

public final class Paylogin implements Serializable
{
	public static final long serialVersionUID = 5792044102407645550L;

	public static final String KEY_ENCODED		= "ENCODED";
	public static final String KEY_CHECKSUM		= "CHECKSUM";
	public static final String KEY_URL_OK		= "URL_OK";
	public static final String KEY_URL_CANCEL	= "URL_CANCEL";

	private String mEncoded;
	private String mChecksum;
	private String mUrlOk;
	private String mUrlCancel;

	public static Paylogin extractPaylogin(Uri uri)
	{
		if(uri==null) return null;

		final String scheme = uri.getScheme();
		final String auth = uri.getHost();
		if(scheme==null || auth==null) return null;
		final String path = uri.getPath();

		// Two link forms are accepted: scheme epaybg with host plg, or scheme https whose host is
		// epay.bg or ends in .epay.bg (such as a www subdomain) and whose path contains plg.
		// Anything else returns null.
		if(!(scheme.contentEquals("epaybg") && auth.contentEquals("plg"))
				&& !(scheme.contentEquals("https") && (auth.contentEquals("epay.bg") || auth.endsWith(".epay.bg")) && path!=null && path.contains("plg"))) return null;

		// Each parameter is looked up under both a lowercase and an uppercase name. Encoded and
		// checksum are required, while the two URLs are passed on unchecked.
		String encoded = EpayUtils.getUriParam(uri, "encoded", KEY_ENCODED);
		String checksum = EpayUtils.getUriParam(uri, "checksum", KEY_CHECKSUM);
		if(!Common.asBool(encoded) || !Common.asBool(checksum)) return null;

		String urlOk = EpayUtils.getUriParam(uri, "url_ok", KEY_URL_OK);
		String urlCancel = EpayUtils.getUriParam(uri, "url_cancel", KEY_URL_CANCEL);
		return new Paylogin(encoded, checksum, urlOk, urlCancel);
	}

	public String getEncoded() {
		return mEncoded;
	}
	public String getChecksum() {
		return mChecksum;
	}
	public String getUrlOk() {
		return mUrlOk;
	}
	public String getUrlCancel() {
		return mUrlCancel;
	}

	public Paylogin(String encoded, String checksum, String urlOk, String urlCancel)
	{
		mEncoded = encoded;
		mChecksum = checksum;
		mUrlOk = urlOk;
		mUrlCancel = urlCancel;
	}
}
