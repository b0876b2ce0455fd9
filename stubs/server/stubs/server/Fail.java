// Stand-in for the app's backend (see StubServer): an HTTP error reply with a message.
package stubs.server;

final class Fail extends RuntimeException {
    final int status;

    Fail(int status, String message) {
        super(message);
        this.status = status;
    }
}
