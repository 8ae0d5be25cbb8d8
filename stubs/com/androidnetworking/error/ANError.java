/*
 * Small replacement of the Fast Android Networking library (no registry serves it), written
 * from this app's calls only: getMessage and getErrorBody.
 */
package com.androidnetworking.error;

/**
 * A failed request. For an HTTP error status the message is null and the error body holds the
 * response body; for a connection or parse failure the message is the cause's toString(), for
 * example "java.net.ConnectException: Connection refused".
 */
public class ANError extends Exception {

    /**
     * Only the body is kept, while the library's ANError also records the HTTP status as an error
     * code and a detail string.
     */
    private String errorBody;

    public ANError() {
        super();
    }

    public ANError(Throwable cause) {
        super(cause);
    }

    public String getErrorBody() {
        return errorBody;
    }

    public void setErrorBody(String errorBody) {
        this.errorBody = errorBody;
    }
}
