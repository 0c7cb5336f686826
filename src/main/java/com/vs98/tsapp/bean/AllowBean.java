/*
 * Carries an int result, a msg string and a list of strings named illegal, with plain getters and
 * setters and a toString that quotes only msg.
 */
package com.vs98.tsapp.bean;

import java.util.List;

public class AllowBean {

    private int result;
    private String msg;
    private List<String> illegal;

    public List<String> getIllegal() {
        return illegal;
    }

    public String getMsg() {
        return msg;
    }

    public int getResult() {
        return result;
    }

    /**
     * The list reference is stored without copying, so later changes to the caller's list stay
     * visible here.
     */
    public void setIllegal(List<String> illegal) {
        this.illegal = illegal;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setResult(int result) {
        this.result = result;
    }

    @Override
    public String toString() {
        return "AllowBean{" +
                "result=" + result +
                ", msg='" + msg + '\'' +
                ", illegal=" + illegal +
                '}';
    }
}
