/*
 * Shared test infrastructure: a lazily started stub server whose address is published as a system
 * property, and a polling loop that drains the Robolectric main looper until a condition holds.
 */
package app;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * One stand-in backend per test JVM, on a free loopback port; the app's clients reach it through
 * the corq.api.url setting, which must be set before the first service is built.
 */
public final class TestBackend {
    private static StubServer server;

    private TestBackend() {
    }

    /**
     * Synchronized together with the null check, so concurrent callers share one server; later
     * calls return it without touching the property again.
     */
    public static synchronized StubServer start() {
        if (server == null) {
            try {
                // Port 0 lets the system pick a free port.
                server = StubServer.start(0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("corq.api.url", server.baseUrl());
        }
        return server;
    }

    /** Runs the main looper until done holds (background requests answer on it), for at most 15 s. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // The looper is idled before each check, so a condition met after one pass returns
            // without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            // The deadline is checked only after the condition, so a pass that finishes just past
            // 15 s can still succeed.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
