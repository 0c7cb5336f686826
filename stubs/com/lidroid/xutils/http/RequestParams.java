// Replacement for xUtils 2 (not served by any registry): written from the app's calls.
package com.lidroid.xutils.http;

import org.apache.http.HttpEntity;

/** What a request carries: here its body. */
public class RequestParams {
    private HttpEntity bodyEntity;

    public void setBodyEntity(HttpEntity bodyEntity) {
        this.bodyEntity = bodyEntity;
    }

    /**
     * Only the body set above is returned; xUtils' RequestParams also builds a body from added
     * form and file parameters.
     */
    public HttpEntity getEntity() {
        return bodyEntity;
    }
}
