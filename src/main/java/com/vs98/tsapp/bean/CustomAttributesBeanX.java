/*
 * Has the same two string fields as CustomAttributesBean but is a separate type, used for
 * CustomerBean's custom attribute list, so neither can be assigned to the other.
 */
package com.vs98.tsapp.bean;

public class CustomAttributesBeanX {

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
        // Differs from the sibling class's output only in its class-name prefix.
        return "CustomAttributesBeanX{" +
                "attribute_code='" + attribute_code + '\'' +
                ", value='" + value + '\'' +
                '}';
    }
}
