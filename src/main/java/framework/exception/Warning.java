/*
 * Unchecked exception that carries only a message text.
 */
package framework.exception;

public class Warning extends RuntimeException {

    private static final long serialVersionUID = 3050215158344673802L;

    public Warning(String message) {
        super(message);
    }

}
