/*
 * Converts org.json trees into Safe.Hash and Safe.Array trees and back, recursing through nested
 * objects and arrays. Reading turns every leaf value into its string form. Writing turns each Safe
 * scalar into a string, and drops hash entries whose value is null.
 */
package bg.epay.app.communication;

import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class EpayJsonParser {

    // ****** top level parser

    public static Safe.Hash parseHash(JSONObject json){
        if(json != null && json.length() > 0){
            Safe.Hash h = new Safe.Hash();
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String k = it.next();
                Object obj = json.opt(k);
                obj = _parseObject(obj);
                h.W(k, obj);
            }
            return h;
        }
        return null;
    }

    public static Safe.Array parseArray(JSONArray json){
        // Follows the same rules as for objects; each element is written at its own index, so
        // positions are kept.
        if(json != null && json.length() > 0){
            Safe.Array a = new Safe.Array();
            int len = json.length();
            for(int i = 0; i < len; i++){
                Object obj = json.opt(i);
                obj = _parseObject(obj);
                a.W(i, obj);
            }
            return a;
        }
        return null;
    }

    // internal utils

    private static Object _parseObject(Object obj){
        // JSON null arrives as JSONObject.NULL, not Java null, so both are mapped to null here.
        if(obj == null || obj == JSONObject.NULL) return null;
        if(obj instanceof JSONObject){
            return parseHash((JSONObject)obj);
        } else if(obj instanceof JSONArray){
            return parseArray((JSONArray)obj);
        } else {
            // Numbers and booleans lose their type: 1 becomes "1" and true becomes "true".
            obj = obj.toString();
            return obj;
        }
    }

    // structure

    public static JSONObject parseHash(Safe.Hash h){
        return (JSONObject) _parseStructure(h);
    }

    private static Object _parseStructure(Safe.Structure o){

        if(o == null) return null;

        if(o instanceof Safe.Hash){

            Safe.Hash h = (Safe.Hash) o;
            final JSONObject obj = new JSONObject();

            h.forEach(new Safe.MapIterator<String, Object>() {
                @Override
                public void run() {
                    // check for structure
                    if(value instanceof Safe.Structure){
                        value = _parseStructure((Safe.Structure) value);
                    }
                    try {
                        // putOpt skips a pair whose key or value is null, so null entries are
                        // dropped; a JSONException, such as one for a non-finite number, is logged
                        // and only that key is lost.
                        obj.putOpt(key, value);
                    } catch (JSONException e) {
                        EpayLog.error(EpayLog.Head.SYS, "_parseStructure fail - %s", e);
                    }
                }
            });

            return obj;
        }

        if(o instanceof Safe.Array){

            Safe.Array a = (Safe.Array)o;
            final JSONArray arr = new JSONArray();

            a.forEach(new Safe.ListIterator<Object>() {
                @Override
                public void run() {
                    // check for structure
                    if(item instanceof Safe.Structure){
                        item = _parseStructure((Safe.Structure) item);
                    }
                    // Unlike the hash branch, this keeps null items, so later positions do not
                    // shift.
                    arr.put(item);
                }
            });

            return arr;
        }

        if(o instanceof Safe.Scalar){
            Safe.Scalar s = (Safe.Scalar) o;
            Object obj = s.R();
            // An empty scalar becomes the four-letter string "null", not JSON null.
            return obj == null? "null" : obj.toString();
        }

        // Any other Structure subtype converts to null.
        return null;
    }

    private EpayJsonParser(){
        // disable constructor
    }
}
