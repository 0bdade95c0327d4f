/*
 * Converts between URL query strings and Safe.Hash maps in both directions, using UTF-8
 * percent-encoding. parseString decodes a query into a hash, and parseHash encodes a hash into a
 * query that starts with '&'. buildUrl and destroyUrl use these two to add a query to a URL or
 * split one off it.
 */
package bg.epay.app.communication;

import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Map;

@Deprecated
public final class EpayHttpParser {

    private static final String CS = "UTF-8";

    /**
     * Returns null for a null or empty string even when result is given; otherwise fills result,
     * or a new hash, and returns it.
     */
    public static Safe.Hash parseString(String str, Safe.Hash result){

        if(str == null || str.isEmpty()) return null;
        if(result == null) result = new Safe.Hash();

        if(str.startsWith("?")) str = str.substring(1);
        String parts[] = str.split("&");

        // go through list
        for(String part : parts){

            if(part == null) continue;
            // A part without '=' gets a null value; in "a=b=c" only "a" and "b" are read.
            String entry[] = part.split("=");
            String k = null, v = null;

            // A bad escape makes decode throw and the pair is logged. If the key had already
            // decoded, it is still stored, with a null value.
            try {

                k = URLDecoder.decode(entry[0], CS);
                if(entry.length > 1) v = URLDecoder.decode(entry[1], CS);

            } catch (Exception err){
                EpayLog.error(EpayLog.Head.SYS, "cannot decode " + part);
            }

            if(k != null) result.W(k, v);
        }

        return result;
    }

    public static String parseHash(Safe.Hash people){
        if(people == null || people.isEmpty()) return null;
        StringBuilder url = new StringBuilder();
        for(Map.Entry<String, Object> pair : people){
            String k = pair.getKey();
            Object o = pair.getValue();
            try {
                // Every pair, including the first, is prefixed with '&', so {a=1, b=null} gives
                // "&a=1&b="; buildUrl depends on that leading '&'.
                url.append('&');
                url.append(URLEncoder.encode(k, CS));
                url.append('=');
                if(o != null) url.append(URLEncoder.encode(o.toString(), CS));
            } catch (Exception err){
                EpayLog.error(EpayLog.Head.SYS, "cannot encode %s - %s", k, o);
            }
        }

        return url.toString();
    }

    public static String buildUrl(String url, Safe.Hash people){

        if(people == null || people.isEmpty()) return url;

        String res = url + parseHash(people);
        int i = res.indexOf('?');
        if(i == -1) res = res.replaceFirst("&", "?");

        return res;
    }

    public static String destroyUrl(String url, Safe.Hash request){

        if(url == null) return null;
        int i = url.indexOf('?');
        if(i < 0) return url;

        int len = url.length();
        String res = url.substring(0, i);
        // The substring still holds the '?', which parseString strips; "/p?x=1" returns "/p" and
        // puts x=1 into request.
        if(request != null) parseString(url.substring(i, len), request);
        return res;
    }

    private EpayHttpParser(){}

}
