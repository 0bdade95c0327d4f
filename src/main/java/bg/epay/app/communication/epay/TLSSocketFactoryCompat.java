/*
 * Each createSocket overload gets a socket from the delegate and passes it through _enableTLS
 * before returning it. The cipher-suite queries go straight to the delegate. The only state is the
 * delegate, set once in the constructor, and the static PROTOCOLS array shared by every socket.
 */
package bg.epay.app.communication.epay;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for API levels below 22, where TLS 1.1 and 1.2 are supported but not enabled by
 * default. Sockets come from the platform's default SSLContext and get both versions enabled.
 */
public final class TLSSocketFactoryCompat extends SSLSocketFactory {

    /**
     * setEnabledProtocols replaces the whole enabled list, so each SSL socket ends up with exactly
     * these two versions and no others.
     */
    private static final String[] PROTOCOLS = {"TLSv1.1", "TLSv1.2"};

    private final SSLSocketFactory mDelegate;

    public TLSSocketFactoryCompat() throws NoSuchAlgorithmException {
        // SSLContext.getDefault throws NoSuchAlgorithmException when no default context exists,
        // and the constructor passes it on to the caller.
        mDelegate = SSLContext.getDefault().getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // This overload layers TLS over the existing socket s, and autoClose is passed through
        // unchanged.
        return _enableTLS(mDelegate.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return _enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return _enableTLS(mDelegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return _enableTLS(mDelegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return _enableTLS(mDelegate.createSocket(address, port, localAddress, localPort));
    }

    private static Socket _enableTLS(Socket socket) {
        // A socket that is not an SSLSocket is returned as it is.
        if (socket instanceof SSLSocket) {
            ((SSLSocket) socket).setEnabledProtocols(PROTOCOLS);
        }
        return socket;
    }
}
