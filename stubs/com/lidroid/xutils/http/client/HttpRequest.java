// Replacement for xUtils 2 (not served by any registry): written from the app's calls.
package com.lidroid.xutils.http.client;

public class HttpRequest {
    /**
     * Only GET and POST here; the xUtils enum also names PUT, DELETE, HEAD and other methods.
     */
    public enum HttpMethod {
        GET, POST
    }
}
