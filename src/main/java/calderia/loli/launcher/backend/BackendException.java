package calderia.loli.launcher.backend;

/**
 * An error the backend reported or a reply it should not have given. Unchecked, so parsing code
 * can throw it without a throws clause.
 */
public final class BackendException extends RuntimeException {
    private final int statusCode;

    public BackendException(String message) {
        this(message, 0);
    }

    private BackendException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public static BackendException ofStatus(String message, int statusCode) {
        return new BackendException(message, statusCode);
    }

    /**
     * The HTTP status of the reply, or 0 when the error came from no reply.
     */
    public int statusCode() {
        return statusCode;
    }
}
