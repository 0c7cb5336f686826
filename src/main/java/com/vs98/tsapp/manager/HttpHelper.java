/*
 * Fetches a URL with a GET and returns the body as text decoded in the given charset, with every
 * line ending in the platform line separator. Any status other than 200 throws IOException, and
 * the client's connection manager is shut down on every exit.
 */
package com.vs98.tsapp.manager;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HttpHelper {

    /**
     * Blocking call: it waits up to 1 s for a pooled connection, 5 s to connect and 5 s between
     * reads, so it must not run on the Android main thread.
     */
    public static String fetchText(String url, String charset) throws IOException, URISyntaxException {
        BufferedReader reader = null;
        HttpClient httpClient = null;

        try {
            HttpParams httpParams = new BasicHttpParams();
            ConnManagerParams.setTimeout(httpParams, 1000); // timeout waiting for connection manger
            HttpConnectionParams.setConnectionTimeout(httpParams, 5000); // connect timeout
            HttpConnectionParams.setSoTimeout(httpParams, 5000); // read timeout

            httpClient = new DefaultHttpClient(httpParams);
            httpClient.getParams().setParameter("http.useragent", "android");
            HttpGet httpGet = new HttpGet();
            httpGet.setHeader("Content-Type", "text/plain; charset=utf-8");
            httpGet.setURI(new URI(url));
            HttpResponse httpResp = httpClient.execute(httpGet);

            // The request is aborted so its connection is released before the exception leaves.
            if (httpResp.getStatusLine().getStatusCode() != 200) {
                httpGet.abort();
                throw new IOException("HTTP " + httpResp.getStatusLine().getStatusCode() + ": " + url);
            }

            reader = new BufferedReader(new InputStreamReader(httpResp.getEntity().getContent(), charset));
            StringBuffer sbResp = new StringBuffer("");
            String line = "";
            String rn = System.getProperty("line.separator");
            // readLine strips line endings, so a body of "a\nb" comes back as a, separator, b,
            // separator; a last line without a newline still gets one.
            while ((line = reader.readLine()) != null) {
                sbResp.append(line + rn);
            }
            reader.close();

            return sbResp.toString();
        }
        finally {
            // This second close covers exceptions thrown after the reader was created; closing an
            // already closed reader has no further effect.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e("NetHelper", e.toString());
                }
            }
            if (httpClient != null)
                httpClient.getConnectionManager().shutdown();
        }
    }

}
