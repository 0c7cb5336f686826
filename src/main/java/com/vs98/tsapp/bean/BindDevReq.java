package com.vs98.tsapp.bean;

/**
 * Request of the cloud device binding, which has no fields in this app.
 */
public class BindDevReq {
}
