/*
 * Small replacement of the Fast Android Networking library (no registry serves it), written
 * from this app's calls only: isSuccess, getResult and getError.
 */
package com.androidnetworking.common;

import com.androidnetworking.error.ANError;

/**
 * Outcome of a synchronous request: either a result or an error.
 */
public class ANResponse<T> {

    private final T result;
    private final ANError error;

    ANResponse(T result) {
        this.result = result;
        this.error = null;
    }

    ANResponse(ANError error) {
        this.result = null;
        this.error = error;
    }

    public boolean isSuccess() {
        return error == null;
    }

    public T getResult() {
        return result;
    }

    public ANError getError() {
        return error;
    }
}
