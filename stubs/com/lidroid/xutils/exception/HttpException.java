// Replacement for xUtils 2 (not served by any registry): written from the app's calls.
package com.lidroid.xutils.exception;

/** A failed HTTP request. */
public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }

    public HttpException(Throwable cause) {
        super(cause);
    }
}
