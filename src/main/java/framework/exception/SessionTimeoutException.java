/*
 * Checked exception that signals a session timeout, with or without a message.
 */
package framework.exception;

public class SessionTimeoutException extends Exception {

    public SessionTimeoutException() {
    }

    public SessionTimeoutException(String msg) {
        super(msg);
    }

}
