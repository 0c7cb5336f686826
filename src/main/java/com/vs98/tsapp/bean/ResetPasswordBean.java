/*
 * Groups an email, an int websiteId and a template string with plain accessors; websiteId uses
 * camelCase, unlike the snake_case fields of the other classes, and reads 0 until set.
 */
package com.vs98.tsapp.bean;

public class ResetPasswordBean {

    private String email;
    private int websiteId;
    private String template;

    public String getEmail() {
        return email;
    }

    public String getTemplate() {
        return template;
    }

    public int getWebsiteId() {
        return websiteId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setWebsiteId(int websiteId) {
        this.websiteId = websiteId;
    }
}
