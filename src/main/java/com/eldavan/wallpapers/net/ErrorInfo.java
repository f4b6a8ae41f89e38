/*
 * Checked exception that ImageLoader hands to onErrorResponse. It carries a NetworkResponse for
 * any non-200 status, so a caller can read a code such as 403, and null for I/O and decoding
 * failures.
 */
package com.eldavan.wallpapers.net;

/**
 * Why an image load failed. networkResponse is null when no HTTP answer came back (no connection,
 * unreadable image).
 */
public class ErrorInfo extends Exception {

    public final NetworkResponse networkResponse;

    public ErrorInfo(NetworkResponse networkResponse, String message) {
        super(message);
        this.networkResponse = networkResponse;
    }

    /**
     * The HTTP answer of a failed request.
     */
    public static final class NetworkResponse {
        public final int statusCode;

        public NetworkResponse(int statusCode) {
            this.statusCode = statusCode;
        }
    }
}
