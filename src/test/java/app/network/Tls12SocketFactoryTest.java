/*
 * Layers a TLS socket over a plain loopback connection through Tls12SocketFactory and checks that
 * only TLSv1.2 is enabled on it. The server never accepts; the connection just waits in its
 * backlog of 1, which is enough because no handshake runs.
 */
package app.network;

import static org.junit.Assert.assertArrayEquals;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class Tls12SocketFactoryTest {

    @Test
    public void layeredSocketsSpeakOnlyTls12() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket plain = new Socket(server.getInetAddress(), server.getLocalPort())) {
            Tls12SocketFactory factory = new Tls12SocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
            // autoClose true ties the plain socket to the layered one.
            SSLSocket socket = (SSLSocket) factory.createSocket(plain, "localhost", server.getLocalPort(), true);
            assertArrayEquals(new String[] {"TLSv1.2"}, socket.getEnabledProtocols());
        }
    }
}
