package bg.epay.app.hardware.fiscal.datecs;

import bg.epay.app.utils.EpayLog;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Pack/unpack message into array of bytes.
 */
public final class Protocol {

    public static final byte CMD_DIAGNOSTIC = (byte) 0x5A;
    public static final byte CMD_FPRINT_BEGIN = (byte) 0x48;
    public static final byte CMD_FPRINT_ITEM = (byte) 0x49;
    public static final byte CMD_FPRINT_TOTAL = (byte) 0x53;
    public static final byte CMD_FPRINT_END = (byte) 0x56;

    public static final short MIN_SEQ = 32;

    private static final byte HEADER = 0x01;
    private static final byte FOOTER = 0x03;
    private static final byte SEP_STATUS = 0x04;
    private static final byte SEP_DATA = 0x05;
    private static final byte CHSUM_OFF = 0x30;

    private static final byte DATA_MIN = 0x20;
    private static final byte DATA_ESCAPE = 0x10;
    private static final byte DATA_ESCAPE_OFF = 0x40;

    /**
     * Encoded data limits are 218 bytes when a status is packed and 213 without one. The check
     * runs after escaping, so each escaped byte counts twice.
     */
    private static final int MAX_DATA = 255 - 32 - 5;
    private static final int MAX_DATA_HOST = MAX_DATA - 6 + 1; // 213

    private Protocol() {
    }

    /**
     * Packing into byte array
     * @param seq number of sequence
     * @param cmd command<code>byte</code>
     * @param data data {@link String}
     * @param status status {@link Long}
     */
    public static byte[] packMessage(
            final short seq,
            final byte cmd,
            final String data,
            final Long status) {


    	final boolean isStatus = status != null;

    	byte[] enc_data = null;
        if (data != null) {
			byte[] from = data.getBytes(StandardCharsets.US_ASCII);

			List<Byte> tmp = new ArrayList<>();
			for (int i = 0; i < from.length; i++) {
				// Bytes below 0x20 go out as 0x10 followed by the byte plus 0x40, e.g. 0x05
				// becomes 0x10 0x45. Characters that are not ASCII were already replaced by '?' in
				// getBytes.
				if (from[i] < DATA_MIN) {
					tmp.add(DATA_ESCAPE);
					tmp.add(( byte ) (from[i] + DATA_ESCAPE_OFF));
				} else {
					tmp.add(from[i]);
				}
			}


			enc_data = new byte[tmp.size()];
			for( int i = 0; i < tmp.size(); i++) {
				enc_data[i] = tmp.get(i);
			}
		}

        if (enc_data != null && enc_data.length > (isStatus ? MAX_DATA : MAX_DATA_HOST)) {
            throw new RuntimeException("data length too big " + enc_data.length );
        }

        int msgLength = 3;
        if (enc_data != null) { // data
            msgLength += enc_data.length;
        }
        if (isStatus) { // status
            msgLength += 6 + 1; //6 digits in status and 1 status separator
        }
        msgLength++; // checksum separator

        byte[] msg = new byte[msgLength + 6]; // header, 4 checksum digits and footer

        int ptr = 0;
        msg[ptr++] = HEADER;
        // The length byte carries msgLength offset by 0x20. Empty data with no status gives
        // msgLength 4, length byte 0x24 and a 10-byte message.
        msg[ptr++] = (byte) (msgLength + DATA_MIN);
        msg[ptr++] = (byte) seq;
        msg[ptr++] = cmd;

        if (enc_data != null) {
            System.arraycopy(enc_data, 0, msg, ptr, enc_data.length);
            ptr += enc_data.length;
        }

        if (isStatus) {
            msg[ptr++] = SEP_STATUS;

            // status bytes to msg
            for (int i = 0; i < 6; i++) {
                // Only the low 48 bits of status are sent, most significant byte first.
                msg[ptr++] = (byte) ((status >>> ((5-i)*8)) & 0xFF);
            }
        }

        msg[ptr++] = SEP_DATA;

        // The checksum covers everything after the header, up to and including the data separator.
        int chsum = 0;
        for (int i = 1; i < ptr; i++) {
            chsum += msg[i] & 0xFF;
        }

        encodeHex(msg, ptr, 4, chsum);
        ptr += 4;

        msg[ptr] = FOOTER;
        return msg;
    }

    public static Object[] unpackMessage(byte[] source) {
    	// Ten bytes is the shortest packed message: header, length, sequence, command, data
    	// separator, four checksum digits and footer.
    	if (source.length < 10 || source[0] != HEADER || source[source.length-1] !=FOOTER) {
            throw new RuntimeException("wrong format");
    	}


    	byte length = source[1];
    	byte seq = source[2];
    	byte cmd = source[3];

    	final int bodyLength = (length & 0xFF) - DATA_MIN;

    	int chsum = decodeHex(source, bodyLength+1, 4);

    	int chsum_real = 0;

    	for (int i = 1; i <= bodyLength; i++) {
    		chsum_real += source[i] & 0xFF;
    	}
    	if (chsum != chsum_real) {
            throw new RuntimeException("wrong checksum");
    	}

    	Long status = null;
    	String data = null;

		if (bodyLength > 3) {

			int dataLength = bodyLength - 4;
			// A status is taken only when the byte seven places before the data separator is the
			// status separator. Its six bytes follow that separator directly.
			if (bodyLength - 3 >= 7 && source[bodyLength - 7] == SEP_STATUS) {
				dataLength -= 7;
				status = 0L;
				for (int i = 0; i < 6; i++) {
					status = ( status << 8 ) | ( long ) ((source[bodyLength - 6 + i] & 0xFF));
				}
			}

			Charset asciiCharset = StandardCharsets.US_ASCII;

			List<Byte> tmp = new ArrayList<>();
			byte b0, b1;
			for (int i = 4; i < 4 + dataLength; i++) {
				b0= source[i];
				// An escape byte is decoded only if another byte follows within the data range. A
				// trailing escape is kept as is.
				if (b0 == DATA_ESCAPE && i + 1 < 4 + dataLength) {
					b1 = source[++i];
					tmp.add(( byte ) (b1 - DATA_ESCAPE_OFF));
				} else {
					tmp.add(b0);
				}
			}


			byte[] enc_data = new byte[tmp.size()];
			for( int i = 0; i < tmp.size(); i++) {
				enc_data[i] = tmp.get(i);
			}

			data = new String(enc_data, asciiCharset);
		}

		// The result has three elements, or four when a status was found: sequence as Short,
		// command as Byte, data (null for a body of three bytes or less) and status as Long.
		if (status != null) {
			return new Object[] {(short) seq, cmd, data, status};
		} else {
			return new Object[] {(short) seq, cmd, data};
		}
	}



    /**
     * Encoding number to byte buffer hex foramat.
     * @param buffer byte buffer to store number.
     * @param offset offset in byte buffer to store number.
     * @param digits number of digits.
     * @param number number to encode.
     */
    public static void encodeHex(
            final byte[] buffer,
            final int offset,
            final int digits,
            final int number) {

        for (int i = 0; i < digits; i++) {
            // Each nibble is offset from '0', so 10 to 15 come out as ':' to '?', not 'A' to 'F'.
            // For example, 0x01AF with 4 digits gives "01:?". Bits above 4 * digits are dropped.
            int value = (number >>> (4 * (digits - 1 - i))) & 0x0F;
            buffer[offset + i] = (byte) (value + '0');
        }
    }

    /**
     * Decoding number from byte buffer hex foramat.
     * @param buffer byte buffer to read number from.
     * @param offset offset in byte buffer to read number from.
     * @param digits number of digits.
     * @return decoded number.
     */
    public static int decodeHex(
            final byte[] buffer,
            final int offset,
            final int digits) {

        int count = 0;
        for (int i = 0; i < digits; i++) {

            count <<= 4;
            // This is the inverse of encodeHex: subtracting '0' maps ':' to '?' back to 10 to 15.
            count |= ((buffer[offset + i] - '0') & 0x0F);

        }
        return count;
    }

    /**
     * Message (read) from the stream {@link InputStream}.
     * @param stream {@link InputStream}
     * @return message
     * @throws IOException Any system IOException
     */
    public static byte[] readMessage(
            final InputStream stream)
            throws IOException {

        byte[] message;
        int msglen;

        // skip until header
        int b;
        while ((b = stream.read()) != HEADER) {
            if (b < 0) {
                throw new EOFException("end of stream before header");
            }
        }


        // msglen is the length byte less its 0x20 offset. The buffer holds the header, that byte
        // and msglen + 4 further bytes.
        msglen = stream.read() - DATA_MIN;
        message = new byte[msglen + 5 + 1];

        message[0] = HEADER;
        message[1] = (byte) (msglen + DATA_MIN);
        for (int read = 0; read < msglen + 4; ) {
            int r = stream.read(message, 2 + read, msglen + 4 - read);
            // On an early end of stream the rest of the buffer stays zero, so the last byte is not
            // FOOTER and unpackMessage rejects it.
            if (r < 0) {
            	EpayLog.warning(EpayLog.Head.SYS_SERVICE, "reading message returns end of stream before provided length is reached %s/%s", read, (msglen + 4));
            	return message;
            }
            read += r;
        }

        return message;
    }

    /**
     * Message (write) to the stream {@link OutputStream}.
     * @param stream {@link OutputStream}
     * @param data message
     * @throws IOException Any system IOException
     */
    public static void writeMessage(
            final OutputStream stream,
            final byte[] data)
            throws IOException {
        stream.write(data);
    }

}
