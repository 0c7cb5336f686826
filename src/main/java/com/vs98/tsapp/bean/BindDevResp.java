/*
 * Adds no members of its own; every field and method comes from BindDevReq.
 */
package com.vs98.tsapp.bean;

public class BindDevResp extends BindDevReq {
}
