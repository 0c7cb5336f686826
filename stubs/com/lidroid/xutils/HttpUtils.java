// Replacement for xUtils 2 (not served by any registry): written from the app's calls.
package com.lidroid.xutils;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest;

import org.apache.http.HttpEntity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** HTTP and HTTPS requests over HttpURLConnection. */
public class HttpUtils {
    private long cacheExpiry;

    public HttpUtils configCurrentHttpCacheExpiry(long expiryMs) {
        this.cacheExpiry = expiryMs;
        return this;
    }

    /** Sends the request and waits for the answer; any status but 2xx is an HttpException. */
    public ResponseStream sendSync(HttpRequest.HttpMethod method, String url, RequestParams params)
            throws HttpException {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            // Any expiry above 0 only switches on the platform's HTTP cache for GET here, and the
            // number itself is never applied, unlike xUtils, where it is how long a cached GET
            // result stays valid.
            conn.setUseCaches(cacheExpiry > 0 && method == HttpRequest.HttpMethod.GET);
            conn.setRequestMethod(method.name());
            HttpEntity entity = params == null ? null : params.getEntity();
            if (entity != null) {
                conn.setDoOutput(true);
                if (entity.getContentType() != null) {
                    conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
                }
                OutputStream out = conn.getOutputStream();
                entity.writeTo(out);
                out.close();
            }
            int status = conn.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new HttpException(status + " " + conn.getResponseMessage());
            }
            return new ResponseStream(conn.getInputStream());
        } catch (IOException e) {
            throw new HttpException(e);
        }
    }
}
