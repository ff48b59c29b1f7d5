package io.seltatro.runtime;

/**
 * An error in serving a request, carrying the HTTP status to answer with.
 */
public class ApiException extends Exception {

    /**
     * Exception is Serializable, and a fixed UID keeps the serialized form stable.
     */
    private static final long serialVersionUID = 1L;

    public ApiException(int status, String message) {
        this(status, message, null);
    }

    /**
     * The status is stored as given; nothing checks that it is a valid HTTP code.
     */
    public ApiException(int status, String message, Throwable cause) {
        super(message, cause);
        m_status = status;
    }

    /** A malformed value in the request (thrown by the generated JSON parsers): status 400 */
    public ApiException(String message) {
        this(400, message, null);
    }

    /** The HTTP status */
    public int getStatus() {
        return m_status;
    }

    private final int m_status;
}
