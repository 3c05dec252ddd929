/*
 * Adapts a javax.net.ssl SSLContext to Apache HttpClient's SSLSocketFactory, so both plain and
 * layered socket creation come from that context's socket factory.
 */
package com.garlerex;

import org.apache.http.conn.ssl.SSLSocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;

/**
 * Apache HttpClient socket factory whose TLS sockets come from the given SSLContext.
 */
public class ExSSLSocketFactory extends SSLSocketFactory {
    private SSLContext sslContext;

    public ExSSLSocketFactory(SSLContext context) throws KeyManagementException,
            NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException {
        // The parent builds its own setup from a null trust store, but both overrides bypass it.
        super((KeyStore) null);
        sslContext = context;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an existing connected socket, for example one opened through a proxy.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }
}
