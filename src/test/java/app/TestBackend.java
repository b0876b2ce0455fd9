package app;

import java.io.IOException;

import stubs.server.StubServer;

/**
 * One stand-in backend per test JVM, on a free loopback port; the app's clients reach it through
 * the corq.api.url setting, which must be set before the first service is built.
 */
public final class TestBackend {
    private static StubServer server;

    private TestBackend() {
    }

    public static synchronized StubServer start() {
        if (server == null) {
            try {
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("corq.api.url", server.baseUrl());
        }
        return server;
    }
}
