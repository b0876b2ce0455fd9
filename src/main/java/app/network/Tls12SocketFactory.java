/*
 * Wraps another SSLSocketFactory. Each createSocket override here forwards to the wrapped factory
 * and passes the new socket through enableTls12, while cipher suite queries go straight to the
 * wrapped factory.
 */
package app.network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

// Delegating factory that restricts every created SSL socket to TLS 1.2
public class Tls12SocketFactory extends SSLSocketFactory {
	final SSLSocketFactory delegate;
	/**
	 * setEnabledProtocols turns off every protocol not listed, so older and newer TLS versions are
	 * both disabled.
	 */
	private static final String[] enabledProtocols = {"TLSv1.2"};

	public Tls12SocketFactory(SSLSocketFactory factory) {
		this.delegate = factory;
	}

	private Socket enableTls12(Socket socket) {
		// Non-SSL sockets come back unchanged. If the provider lacks TLSv1.2, setEnabledProtocols
		// throws IllegalArgumentException.
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(enabledProtocols);
		}

		return socket;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket, for example one through a proxy. autoClose
		// decides whether closing the SSL socket also closes the underlying one.
		return enableTls12(delegate.createSocket(socket, host, port, autoClose));
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		return enableTls12(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddr, int localPort) throws IOException, UnknownHostException {
		return enableTls12(delegate.createSocket(host, port, localAddr, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls12(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls12(delegate.createSocket(address, port, localAddress, localPort));
	}
}
