package bg.epay.app.utils.external;

/**
 * RFC 4648 Base32 decoding of Dpass secrets, handed on to commons-codec.
 */
public final class Base32 {

    private Base32() {}

    public static byte[] decode(String s) {
        return new org.apache.commons.codec.binary.Base32().decode(s);
    }
}
