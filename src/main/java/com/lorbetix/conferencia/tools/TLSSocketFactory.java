/*
 * Wraps the default TLS SSLSocketFactory: every createSocket overload delegates to it and passes
 * the new socket through enableTLS, while the cipher suite queries delegate unchanged. The tests
 * use it as the socket factory of their secure WebSocket clients.
 */
package com.lorbetix.conferencia.tools;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory of the default trust that enables TLSv1.2 and TLSv1.1, where supported, on every
 * socket it creates.
 */
public class TLSSocketFactory extends SSLSocketFactory {

    private SSLSocketFactory factory;

    public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers, trust managers and random source make the context use the platform
        // defaults.
        context.init(null, null, null);
        factory = context.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Even an unconnected socket has its protocols set here, before any handshake.
        return enableTLS(factory.createSocket());
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return enableTLS(factory.createSocket(s, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return enableTLS(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return enableTLS(factory.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return enableTLS(factory.createSocket(host, port));
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return enableTLS(factory.createSocket(address, port, localAddress, localPort));
    }

    /**
     * Replaces the socket's enabled protocols with those of TLSv1.2 and TLSv1.1 that it supports,
     * in that order; a socket supporting TLSv1, TLSv1.1 and TLSv1.2 ends with TLSv1.2 and TLSv1.1,
     * and one supporting neither ends with an empty set.
     */
    private Socket enableTLS(Socket socket) {
        // Sockets that are not SSLSocket instances are returned as they are.
        if (socket instanceof SSLSocket) {
            List<String> supported = Arrays.asList(((SSLSocket) socket).getSupportedProtocols());
            List<String> protocols = new ArrayList<>();
            for (String protocol : new String[]{"TLSv1.2", "TLSv1.1"}) {
                if (supported.contains(protocol)) {
                    protocols.add(protocol);
                }
            }
            ((SSLSocket) socket).setEnabledProtocols(protocols.toArray(new String[0]));
        }
        return socket;
    }
}
