/*
 * Wraps a single list of cloudid strings, which it stores and returns by reference.
 */
package com.vs98.tsapp.bean;

import java.util.List;

public class CheckBean {
    private List<String> cloudid;

    public List<String> getCloudid() {
        return cloudid;
    }

    public void setCloudid(List<String> cloudid) {
        this.cloudid = cloudid;
    }
}
