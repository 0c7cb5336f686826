package com.vs98.tsapp.bean;

/**
 * A Wi-Fi network used for a camera's setup, kept to be offered again.
 */
public class WlanAccountBean {
    private int id;
    private String ssid;
    private String pwd;

    /**
     * Null until set, since the bean has only the default constructor.
     */
    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }
}
