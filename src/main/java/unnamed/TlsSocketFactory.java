/*
 * Supplies TLS sockets to Apache HttpClient for the https scheme. Each factory instance lazily
 * creates one SSLContext with the platform's default key managers, trust managers and random
 * source, then reuses it. Both ways of getting a connected socket, connecting a new one or
 * layering TLS over an existing plain socket, check the certificate against the host name with the
 * browser-compatible verifier before returning it.
 */
package unnamed;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements LayeredSocketFactory {
    private static final X509HostnameVerifier HOSTNAME_VERIFIER =
            SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

    private SSLContext sslContext = null;

    /**
     * Passing null to init selects the default providers; any failure is rethrown as IOException
     * with the original message.
     */
    private static SSLContext createSslContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            return context;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }

    }

    private SSLContext getSslContext() throws IOException {
        if (sslContext == null) {
            sslContext = createSslContext();
        }
        return sslContext;
    }

    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    /**
     * Connects with the connection timeout from params, then applies the read timeout, then
     * verifies the host. If verification fails, the socket is closed before the exception is
     * rethrown.
     */
    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);

        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        SSLSocket sslsock = (SSLSocket) ((socket != null) ? socket : createSocket());

        // Binds only when a local address or a positive local port is requested; with a null
        // address and port 0, the local endpoint is left to connect.
        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0) {
                localPort = 0; // indicates "any"
            }
            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslsock.bind(isa);
        }

        sslsock.connect(remoteAddress, connTimeout);
        sslsock.setSoTimeout(soTimeout);
        try {
            HOSTNAME_VERIFIER.verify(host, sslsock);
        } catch (IOException e) {
            try {
                sslsock.close();
            } catch (Exception ignored) {
            }
            throw e;
        }
        return sslsock;
    }

    /**
     * Every socket from this factory is TLS, so this always reports true.
     */
    @Override
    public boolean isSecure(Socket socket) {
        return true;
    }

    /**
     * Wraps an already connected socket in TLS, as when tunnelling through a proxy, and verifies
     * the host before returning it.
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
        HOSTNAME_VERIFIER.verify(host, sslSocket);
        return sslSocket;
    }

    /**
     * All instances are interchangeable: equals compares only the class, and hashCode agrees with
     * it.
     */
    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass().equals(TlsSocketFactory.class);
    }

    @Override
    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }

}
