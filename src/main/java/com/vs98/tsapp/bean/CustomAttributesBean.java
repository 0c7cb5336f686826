/*
 * Holds one attribute_code and value string pair; AddressesBean keeps a list of these.
 */
package com.vs98.tsapp.bean;

public class CustomAttributesBean {

    private String attribute_code;
    private String value;

    public String getAttribute_code() {
        return attribute_code;
    }

    public String getValue() {
        return value;
    }

    public void setAttribute_code(String attribute_code) {
        this.attribute_code = attribute_code;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Both fields print in single quotes, so unset ones appear as 'null'.
        return "CustomAttributesBean{" +
                "attribute_code='" + attribute_code + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
