/*
 * Static helpers that turn images, key-value tables and URIs into compact strings and back, plus
 * small byte, hex and rectangle conversions. encodeBitmap flattens a bitmap into an 8-byte
 * big-endian width and height header followed by one ARGB int per pixel, deflates it with compress
 * and writes URL-safe, unpadded, unwrapped Base64. decodeBitmap runs Base64, decompress and
 * conv_bytes2int in reverse, so both sides must keep the same layout. Hash tables take the same
 * deflate and Base64 path through a JSON form, and URIs are split and rebuilt by encodeUri,
 * decodeUri and the parameter helpers. The class holds no mutable state, and each method works
 * only on its arguments.
 */
package bg.epay.app.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;

import androidx.core.content.FileProvider;

import bg.epay.app.communication.EpayJsonParser;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONObject;

/**
 * utils helper class
 * contains:
 *      bitmap compression and encoding
 *      bytes <-> hex conversion
 *      qr encoding
 * more
 */
@SuppressWarnings("unused")
public final class EpayUtils {
    /**
     * Chunk size used by compress and decompress to drain the Deflater and Inflater; it limits
     * only the size of each write, not the total output.
     */
    public static final int MAX_BUFFER_SIZE = 8192;
    public static final float EPSILON = 0.001f;

    /**
     * Private so the class cannot be instantiated and serves only as a holder for static helpers.
     */
    private EpayUtils(){}

    /** setup file output for taking picture with camera */
    public static Uri initPicOutputFile(Context context) {
        try {
            // The directory is private to the app under its external files area, so the camera app
            // can only reach the file through the content Uri built below.
            File mediaStorageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            // Create a media file name
            String timeStamp = String.format(Locale.ENGLISH, "capture_%d", System.currentTimeMillis());
            // createTempFile adds a unique number between the prefix and the suffix, so two
            // captures in the same millisecond still get distinct files.
            File file = File.createTempFile(timeStamp, ".jpg", mediaStorageDir);
            file.deleteOnExit();

            // The FileProvider authority must match the provider declared for the app, otherwise
            // getUriForFile throws and the catch below returns null.
            Uri photoURI = FileProvider.getUriForFile(context, "bg.epay.app.fileprovider", file);
            EpayLog.debug(EpayLog.Head.DEFAULT, "local pic temp output file created [%s]", photoURI);
            return photoURI;
        } catch (Exception e) {
            EpayLog.error(EpayLog.Head.DEFAULT, "cannot create temp output file [%s]", e);
            // Callers get null on any failure and must check for it before starting a capture.
            return null;
        }
    }

    /** loads a bitmap from uri with built in resizing down to max width/height if not negative */
    public static Bitmap loadPicFromUri(Context context, Uri uri, int max_width, int max_height) {
        EpayLog.debug(EpayLog.Head.DEFAULT, "local pic about to load from [%s]", uri);
        try {
            InputStream is = context.getContentResolver().openInputStream(uri);
            if (is == null) {
                throw new FileNotFoundException("is is null");
            }

            // scale images
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            // First pass reads only the header into bfo.outWidth and outHeight without allocating
            // pixel memory.
            bfo.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, bfo);

            int width = bfo.outWidth;
            int height = bfo.outHeight;

            // A negative limit means no limit on that axis, so it is replaced by the image's own
            // size and never forces a sample size.
            if (max_width < 0) max_width = width;
            if (max_height < 0) max_height = height;

            if (width > max_width || height > max_height) {
                int half_width = width / 2;
                int half_height = height / 2;

                int div = 1;
                // Doubles the divisor while both halved sides still exceed their limits, giving a
                // power-of-two inSampleSize. Example: 4000x3000 with limits 1000x1000 gives halves
                // 2000 and 1500; div 1 passes, div 2 gives 1000, which is not above 1000, so
                // inSampleSize is 2 and the decoded image is about 2000x1500.
                while (half_width / div > max_width && half_height / div > max_height) {
                    div *= 2;
                }
                bfo.inSampleSize = div;
            }
            // The bounds pass has consumed the stream, so it is closed and the Uri is opened again
            // for the real decode.
            is.close();

            is = context.getContentResolver().openInputStream(uri);
            bfo.inJustDecodeBounds = false;
            try {
                // Returns null if the decoder cannot read the data; exceptions, including a null
                // stream on the reopen, are logged and also give null.
                return BitmapFactory.decodeStream(is, null, bfo);
            } finally {
                if (is != null) is.close();
            }

        } catch (Exception e) {
            EpayLog.error(EpayLog.Head.DEFAULT, "bitmap stream failed to decode [%s]", e);
            return null;
        }
    }

    public static byte[] compress(byte[] data) {
        if (data == null) return null;
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        // finish() must come before the loop, otherwise finished() never turns true and deflate
        // keeps returning zero bytes.
        deflater.finish();

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[MAX_BUFFER_SIZE];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            outputStream.write(buffer, 0, count);
        }
        // end() frees the native zlib memory held by the Deflater, which the garbage collector
        // would otherwise release only later.
        deflater.end();
        return outputStream.toByteArray();
    }

    public static byte[] decompress(byte[] data) {
        if (data == null) return null;
        try {
            Inflater inflater = new Inflater();
            inflater.setInput(data, 0, data.length);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[MAX_BUFFER_SIZE];
            // Inflates until every input byte is consumed; corrupt data makes inflate throw
            // DataFormatException, which is logged and turned into null.
            while (inflater.getRemaining() > 0) {
                int count = inflater.inflate(buffer);
                outputStream.write(buffer, 0, count);
            }
            inflater.end();
            return outputStream.toByteArray();
        } catch (Exception e) {
            EpayLog.error(EpayLog.Head.SYS, "decompression failed %s", e);
            return null;
        }
    }

    /** encodes bitmap into txt and compressed data */
    public static String encodeBitmap(Bitmap bitmap) {
        // A maximum dimension of 0 skips resizing, so the bitmap is encoded at its full size.
        return encodeBitmap(bitmap, 0);
    }

    /** encodes bitmap into txt and compressed data if changed resize will be done to max size dimension if positive */
    public static String encodeBitmap(Bitmap bitmapView, int max_size_dimension) {
        if (bitmapView == null) return null;
        int width = bitmapView.getWidth();
        int height = bitmapView.getHeight();
        Bitmap bitmap = bitmapView;

        if (max_size_dimension > 0) {
            // Scale factor that fits the longer side to the limit. Example: 800x600 with a limit
            // of 400 gives pp 0.5 and 400x300. If pp is 1 or more, the width and height stay
            // unchanged, but a scaled copy of the same size is still created.
            float pp = (float)max_size_dimension / Math.max(width, height);
            if (pp < 1.0f) {
                width = (int) (width * pp);
                height = (int) (height * pp);
            }
            bitmap = Bitmap.createScaledBitmap(bitmapView, width, height, false);
        }
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        // Buffer layout: width at offset 0, height at offset 4, then width*height big-endian ARGB
        // ints in row-major order. A 400x300 image needs 480008 bytes before compression.
        byte[] data = new byte[width * height * 4 + 8];

        conv_int2bytes(width, data, 0);
        conv_int2bytes(height, data, 4);

        int pos = 8;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = bitmap.getPixel(x, y);
                conv_int2bytes(color, data, pos);
                pos += 4;
            }
        }

        try {
            data = compress(data);
            if (data == null) return null;
            return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            EpayLog.error(EpayLog.Head.SYS, "encoding failed %s", e);
            return null;
        }
    }

    /** decodes bitmap previously encoded */
    public static Bitmap decodeBitmap(String bitmap) {
        if (bitmap == null) return null;
        byte[] data = null;

        try {
            // Flags must match those used by encodeBitmap, or decoding fails and the method
            // returns null.
            data = Base64.decode(bitmap, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            data = decompress(data);
        } catch (Exception e) {
            EpayLog.error(EpayLog.Head.SYS, "decoding failed %s", e);
        }
        if (data == null) return null;

        try {
            // Reads back the header written by encodeBitmap. A short or inconsistent buffer throws
            // ArrayIndexOutOfBoundsException in the pixel loop, which is logged and gives null.
            int width = conv_bytes2int(data, 0);
            int height = conv_bytes2int(data, 4);
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int pos = 8;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    result.setPixel(x, y, conv_bytes2int(data, pos));
                    pos += 4;
                }
            }
            return result;
        } catch (Exception e) {
            EpayLog.error(EpayLog.Head.SYS, "bitmap expand failed %s", e);
        }
        return null;
    }

    /** encodes a hash into zipped and encoded JSON */
    public static String encodeHash(Safe.Hash hash) {
        if (hash == null) return null;
        try {
            JSONObject parsed = EpayJsonParser.parseHash(hash);
            // The JSON text is UTF-8 encoded, deflated and Base64-encoded with URL-safe flags, so
            // the result can travel inside a URI parameter. decodeHash reverses each step.
            byte[] data = parsed.toString().getBytes(Charset.forName("UTF-8"));
            data = compress(data);
            if (data == null) return null;
            return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        }
        catch (Exception e) {
            EpayLog.error(EpayLog.Head.SYS, "Error encoding a hash %s", e);
            return null;
        }
    }

    /** decodes previously encoded json hash */
    public static Safe.Hash decodeHash(String data) {
        if (data == null) return null;
        try {
            byte[] content = Base64.decode(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            content = decompress(content);
            // If decompress returns null, the String constructor throws, and the catch below turns
            // that into null as well.
            return EpayJsonParser.parseHash(new JSONObject(new String(content, Charset.forName("UTF-8"))));
        }
        catch (Exception e) {
            EpayLog.error(EpayLog.Head.SYS, "Error decoding a hash %s", e);
            return null;
        }
    }

    /** encodes data into QR code and then bitmap */
    public static Bitmap encodeQR(String data, Integer width, Integer height) {
        if (data == null) return null;

        QRCodeWriter writer = new QRCodeWriter();
        BitMatrix bm = null;
        try {
            // Requesting a width and height of 0 lets the writer return the matrix at its natural
            // size of one cell per module, including the quiet zone. The scaling to pixels is done
            // below.
            bm = writer.encode(data, BarcodeFormat.QR_CODE, 0, 0);
        } catch (Exception e) {
            EpayLog.error(EpayLog.Head.SYS, "Error encoding qr %s", e);
        }
        if (bm == null) return null;

        int bm_w = bm.getWidth();
        int bm_h = bm.getHeight();
        EpayLog.debug(EpayLog.Head.SYS, "Encoded qr with sizes [%d,%d] data [%s]", bm_w, bm_h, data);
        if (bm_w == 0 || bm_h == 0) return null;

        float pp_x = 1;
        if (width == null) {
            width = bm_w;
        }
        else {
            // Pixels per module on each axis. Example: a 29-module matrix drawn at width 290 gives
            // pp_x 10, so each module becomes a 10-pixel-wide block. A null size keeps 1 pixel per
            // module.
            pp_x = (float)width / bm_w;
        }

        float pp_y = 1;
        if (height == null) {
            height = bm_h;
        }
        else {
            pp_y = (float)height / bm_h;
        }

        EpayLog.debug(EpayLog.Head.SYS, "Drawing qr with sizes [%d,%d] - (%.2f,%.2f) pp", width, height, pp_x, pp_y);
        // RGB_565 is enough because the image holds only black and white pixels, and it uses half
        // the memory of ARGB_8888.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint bg = new Paint();
        bg.setColor(Color.BLACK);

        // x1 and x2 span the current module horizontally and y1 and y2 span the current row;
        // floats keep fractional scales from adding up rounding drift across the code.
        float x1 = 0, y1 = 0, x2 = 0, y2 = pp_y;
        for (int y = 0; y < bm_h; y++) {
            // every row starts from the left edge
            x2 = 0;
            for (int x = 0; x < bm_w; x++) {
                x1 = x2; x2 = x1 + pp_x;
                if (bm.get(x, y)) {
                    canvas.drawRect(x1, y1, x2, y2, bg);
                }
            }

            // Advances the vertical span by one module height after each row.
            y1 = y2; y2 = y1 + pp_y;
        }

        return bitmap;
    }

    /** returns rotated bitmap by angle */
    public static Bitmap rotateBitmap(Bitmap bitmap, float angle) {
        if (bitmap == null) return null;
        Matrix matrix = new Matrix();
        matrix.setRotate(angle);
        // Returns a new bitmap; for angles that are not multiples of 90 the bounds grow to fit the
        // rotated content.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    /** return bitmap clipped to provided borders */
    public static Bitmap clipBitmap(Bitmap bitmap, Rect border) {
        if (bitmap == null) return null;
        if (border != null) {
            Rect source_bounds = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            Rect intersect = new Rect();
            // setIntersect returns false when the border lies fully outside the bitmap; in that
            // case the original bitmap is returned unclipped.
            if (intersect.setIntersect(border, source_bounds)) {
                return Bitmap.createBitmap(bitmap, intersect.left, intersect.top, intersect.width(), intersect.height());
            }
        }
        return bitmap;
    }

    /** scales given bitmap if enlarging in accordance with param */
    public static Bitmap scaleBitmap(Bitmap bitmap, int length_px, Boolean is_enlarging) {
        Bitmap result = null;
        if (bitmap == null) return null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (length_px > 0) {
            float pp = (float) length_px / Math.max(width, height);
            // A null is_enlarging scales in either direction; true scales only when the result is
            // larger and false only when it is smaller. Example: 200x100 with length 400 gives pp
            // 2 and 400x200 for true or null, while false returns the input.
            if (is_enlarging == null || (is_enlarging && pp > 1.0f) || (!is_enlarging && pp < 1.0f))
                result = Bitmap.createScaledBitmap(bitmap, (int) (width * pp), (int) (height * pp), false);
        }

        if (result == null) {
            // Either no scaling applied or length_px was not positive, so the caller gets the same
            // instance it passed in.
            return bitmap;
        }
        return result;
    }

    /** extract a param value from provided list of parameters from given uri */
    public static String getUriParam(Uri uri, String... params) {
        String result;
        if (params == null || params.length <= 0) return null;
        // Parameters are tried in order and the first one present wins, so aliases of the same key
        // can be passed by priority.
        for (String param : params) {
            result = uri.getQueryParameter(param);
            if (result != null) return result;
        }
        return null;
    }

    /** constructs a uri from given protocol, host and parameters hash */
    public static String encodeUri(String protocol, String host, Safe.Hash params) {
        // encodeUriParams already starts its output with '?', which the four-argument form keeps
        // as it is.
        return encodeUri(protocol, host, null, encodeUriParams(params));
    }

    /*protocol - optional
    host - required
    path - optional
    params - optional, a leading '&' is dropped and '?' is added if missing */
    public static String encodeUri(String protocol, String host, String path, String params) {
        if (host==null) return null;
        StringBuilder result = new StringBuilder();

        if (protocol!=null) {
            result.append(protocol).append("://");
        }

        result.append(host);
        if (path!=null) {
            if (path.startsWith("/")) result.append(path);
            else result.append('/').append(path);
        }
        if (params != null) {
            if (params.startsWith("&")) params = params.substring(1);
            if (params.startsWith("?")) result.append(params);
            else result.append('?').append(params);
        }
        return result.toString();
    }

    /** returns a string array containing decoded pieces of a uri String
     * 0 - protocol
     * 1 - host
     * 2 - path
     * 3 - params (without the leading '?')
     */
    public static String[] decodeUri(String uri, String[] result) {
        if (uri == null) return null;
        if (result == null) result = new String[4];

        int len = uri.length();
        int protocol_end_idx = uri.indexOf("://");
        int start = protocol_end_idx < 0 ? 0 : protocol_end_idx + 3;
        String protocol = protocol_end_idx < 0 ? null : uri.substring(0, protocol_end_idx);
        // The first '?' in the whole string separates the query. A '?' as the last character
        // leaves params null rather than empty.
        int path_start_idx = uri.indexOf("?");
        String part = path_start_idx < 0 ? uri.substring(start, len) : uri.substring(start, path_start_idx);
        path_start_idx = path_start_idx < 0 ? -1 : path_start_idx+1;
        String params = path_start_idx < 0 || path_start_idx >= len ? null : uri.substring(path_start_idx, len);

        int host_end_idx = part.indexOf('/');
        result[0] = protocol;
        result[1] = host_end_idx < 0 ? part : part.substring(0, host_end_idx);
        result[2] = host_end_idx < 0 ? null : part.substring(host_end_idx+1);
        result[3] = params;

        return result;
    }

    /** encode parameters hash to uri params string */
    public static String encodeUriParams(Safe.Hash hash) {
        if (hash == null || hash.isEmpty()) return null;
        StringBuilder result = new StringBuilder();
        Object obj;
        for (Map.Entry<String, Object> e : hash) {
            String key = e.getKey();
            // Entries with null keys are skipped, and a null value writes the key with an empty
            // value, for example "b=".
            if (key == null) continue;
            obj = e.getValue();
            result.append("&").
                    append(Uri.encode(key)).
                    append("=");
                    if (obj != null) result.append(Uri.encode(obj.toString()));
        }
        if (result.length() > 0) {
            // Swaps the leading '&' for '?'. Example: a=1 and b=null produce "?a=1&b=". If every
            // key was null, the result is an empty string, not null.
            result.replace(0, 1, "?");
        }
        return result.toString();
    }

    /** attempt to decode uri params string into given hash - if hash = null - new hash will be created */
    public static Safe.Hash decodeUriParams(String params, Safe.Hash hash) {
        if (params==null) return null;
        if (hash==null) hash = new Safe.Hash();
        if (params.startsWith("?")) params = params.substring(1);
        for (String item : params.split("&")) {
            if (item==null) continue;
            // Only the text between the first and second '=' is kept as the value. A piece with no
            // '=' stores its key with a null value, so "?a=1&b" gives a="1" and b=null.
            String[] s = item.split("=");
            s[0] = Uri.decode(s[0]);
            if (s.length > 1) {
                s[1] = Uri.decode(s[1]);
            }
            if (s[0]!=null) {
                hash.W(s[0], s.length > 1 ? s[1] : null);
            }
        }
        return hash;
    }

    /** number to bytes array conversion
    * i - integer value to be written
    * buffer - byte array to write into
    * pos - offset in the array to write */
    public static void conv_int2bytes(int i, byte[] buffer, int pos) {
        // Big-endian order: 0x12345678 is written as 12 34 56 78 starting at pos, and the caller
        // must leave four bytes of room.
        buffer[pos] = (byte) ((i >> 24) & 0xff);
        buffer[pos+1] = (byte) ((i >> 16) & 0xff);
        buffer[pos+2] = (byte) ((i >> 8) & 0xff);
        buffer[pos+3] = (byte) (i & 0xff);
    }

    /** read a good old integer from an array of bytes */
    public static int conv_bytes2int(byte[] buffer, int pos) {
        // Masks cancel Java's sign extension of negative bytes. Example: FF 00 00 01 reads back as
        // 0xFF000001, the exact inverse of conv_int2bytes.
        return ((buffer[pos] << 24) & 0xFF000000)
                | ((buffer[pos+1] << 16) & 0xFF0000)
                | ((buffer[pos+2] << 8) & 0xFF00)
                | ((buffer[pos+3]) & 0xFF);
    }

    /** number to bytes array conversion
    * l - long value to be written
    * buffer - byte array to write into
    * pos - offset in the array to write */
    public static void conv_long2bytes(long l, byte[] buffer, int pos) {
        for (int i=0; i<8; i++) {
            // The unsigned shift writes eight big-endian bytes, most significant first.
            buffer[pos+i] = (byte) ((l >>> (56-i*8)) & 255);
        }
    }

    /**
     * bytes to hex conversion aid
     *
     * @param split_bytes should the result contain spaces between hex values of bytes
     */
    public static String conv_bytes2hex(byte[] data, int start, int len, boolean split_bytes) {
        StringBuilder vs = new StringBuilder();

        // len acts as the exclusive end index, so bytes from start up to len-1 are written, and a
        // zero or negative len means the end of the array. With split_bytes, {0x0a, 0xff} gives
        // "0a ff " including a trailing space.
        if (len <= 0) len = data.length;
        for (int i = start; i < len; i++) {
            vs.append(String.format(Locale.ENGLISH, "%02x", data[i]&0xFF));
            if (split_bytes) vs.append(' ');
        }

        return vs.toString();
    }

    /**
     * hex string to byte array
     *
     * @param hexdata data in hex format - expected alphabet = [0-9a-fA-F]
     * @param dest    destination buffer
     * @param pos     offset to put data from
     */
    public static void conv_hex2bytes(String hexdata, byte[] dest, int pos) {
        // Lowercasing lets the switch handle 'A'-'F' as well. dest must have room for one byte per
        // hex pair starting at pos.
        char[] data = hexdata.toLowerCase().toCharArray();

        int byte_value = 0;
        boolean upper = false;
        for (int i = 0; i < data.length; i++) {
            int char_value = -1;
            switch (data[i]) {
                case '0': char_value = 0x0; break;
                case '1': char_value = 0x1; break;
                case '2': char_value = 0x2; break;
                case '3': char_value = 0x3; break;
                case '4': char_value = 0x4; break;
                case '5': char_value = 0x5; break;
                case '6': char_value = 0x6; break;
                case '7': char_value = 0x7; break;
                case '8': char_value = 0x8; break;
                case '9': char_value = 0x9; break;
                case 'a': char_value = 0xa; break;
                case 'b': char_value = 0xb; break;
                case 'c': char_value = 0xc; break;
                case 'd': char_value = 0xd; break;
                case 'e': char_value = 0xe; break;
                case 'f': char_value = 0xf; break;
            }
            if (char_value < 0) {
                // Any non-hex character ends the current byte: a single pending nibble is written
                // as that byte's value. Example: "a:b" writes 0x0a at ':', while the final 'b' has
                // no partner and is never written.
                if (upper) {
                    dest[pos++] = (byte) byte_value;
                    byte_value = 0;
                    upper = false;
                }
                continue;
            }

            if (!upper) {
                byte_value = char_value;
                upper = true;
            }
            else {
                // Second nibble completes the byte. Example: 'f' then 'f' gives 0xff.
                byte_value = (byte_value << 4) | char_value;
                dest[pos++] = (byte) byte_value;
                byte_value = 0;
                upper = false;
            }
        }
    }

    /*****************************************************************************************
     *                                            ROTATION
     ****************************************************************************************/

    /**
     * rectRotate by angle - returns result in out if provided
     */
    public static Rect rectRotate(Rect rect, int rotation, int width_max, int height_max, Rect out) {
        int left, top, right, bottom;

        // The result's coordinates are expressed in the frame of the rotated image; width_max and
        // height_max are the sizes of the unrotated frame. Example for 90 with width_max 100:
        // (10,20,30,40) becomes (20,70,40,90). For 270 with height_max 100, the same rect becomes
        // (60,10,80,30).
        switch (rotation) {
            case 0:
                left = rect.left;
                top = rect.top;
                right = rect.right;
                bottom = rect.bottom;
                break;
            case 90:
                left = rect.top;
                top = width_max - rect.right;
                right = rect.bottom;
                bottom = width_max - rect.left;
                break;
            case 180:
                left = width_max - rect.right;
                top = height_max - rect.bottom;
                right = width_max - rect.left;
                bottom = height_max - rect.top;
                break;
            case 270:
                left = height_max - rect.bottom;
                top = rect.left;
                right = height_max - rect.top;
                bottom = rect.right;
                break;
            default:
                // Unsupported angles are logged and the rect is copied unchanged.
                EpayLog.warning(EpayLog.Head.SYS, "rect rotate by wrong rotation %s", rotation);
                left = rect.left;
                top = rect.top;
                right = rect.right;
                bottom = rect.bottom;
                break;
        }

        // Reusing out avoids allocating a new Rect; out may be the same object as rect, because
        // all four values are read before any are written.
        if (out == null) out = new Rect();
        out.left = left;
        out.top = top;
        out.right = right;
        out.bottom = bottom;
        return out;
    }
}
