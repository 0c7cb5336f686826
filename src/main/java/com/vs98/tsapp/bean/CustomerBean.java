/*
 * Holds one customer record as mutable fields, each with a getter and a setter and no validation.
 * It owns a list of AddressesBean entries, a list of CustomAttributesBeanX pairs and a nested
 * ExtensionAttributesBean that carries one subscription flag, all stored by reference. Timestamps
 * and date of birth are kept as raw strings with no parsing. There is no toString override, so
 * printing an instance gives Object's default form.
 */
package com.vs98.tsapp.bean;

import java.util.List;

public class CustomerBean {

    private int id;
    private int group_id;
    private String confirmation;
    private String created_at;
    private String updated_at;
    private String created_in;
    private String dob;
    private String email;
    private String firstname;
    private String lastname;
    /**
     * Reads 0 until set; this class attaches no meaning to any particular value.
     */
    private int gender;
    private int store_id;
    private String prefix;
    private String suffix;
    private String taxvat;
    private int website_id;
    /**
     * Kept as an int rather than a boolean, so any int value is accepted.
     */
    private int disable_auto_group_change;
    /**
     * Both defaults here are Strings, whereas AddressesBean keeps default_billing and
     * default_shipping as booleans; nothing in this class converts one form into the other.
     */
    private String default_billing;
    private String default_shipping;
    private ExtensionAttributesBean extension_attributes;
    /**
     * Each element is an AddressesBean, whose own customer_id is not checked against this bean's
     * id.
     */
    private List<AddressesBean> addresses;
    private List<CustomAttributesBeanX> custom_attributes;

    public List<AddressesBean> getAddresses() {
        return addresses;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getCreated_in() {
        return created_in;
    }

    /**
     * The element type is CustomAttributesBeanX, not the CustomAttributesBean that AddressesBean
     * uses.
     */
    public List<CustomAttributesBeanX> getCustom_attributes() {
        return custom_attributes;
    }

    public String getDefault_billing() {
        return default_billing;
    }

    public String getDefault_shipping() {
        return default_shipping;
    }

    public int getDisable_auto_group_change() {
        return disable_auto_group_change;
    }

    public String getDob() {
        return dob;
    }

    public String getEmail() {
        return email;
    }

    public ExtensionAttributesBean getExtension_attributes() {
        return extension_attributes;
    }

    public String getFirstname() {
        return firstname;
    }

    public int getGender() {
        return gender;
    }

    public int getGroup_id() {
        return group_id;
    }

    public int getId() {
        return id;
    }

    public String getLastname() {
        return lastname;
    }

    public String getMiddlename() {
        return middlename;
    }

    public String getPrefix() {
        return prefix;
    }

    public int getStore_id() {
        return store_id;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getTaxvat() {
        return taxvat;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public int getWebsite_id() {
        return website_id;
    }

    /**
     * Stores the reference, so changes the caller makes to the list after this call are visible
     * through getAddresses.
     */
    public void setAddresses(List<AddressesBean> addresses) {
        this.addresses = addresses;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setCreated_in(String created_in) {
        this.created_in = created_in;
    }

    public void setCustom_attributes(List<CustomAttributesBeanX> custom_attributes) {
        this.custom_attributes = custom_attributes;
    }

    public void setDefault_billing(String default_billing) {
        this.default_billing = default_billing;
    }

    public void setDefault_shipping(String default_shipping) {
        this.default_shipping = default_shipping;
    }

    public void setDisable_auto_group_change(int disable_auto_group_change) {
        this.disable_auto_group_change = disable_auto_group_change;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setExtension_attributes(ExtensionAttributesBean extension_attributes) {
        this.extension_attributes = extension_attributes;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLastname(String lastname) {
        this.lastname = lastname;
    }

    public void setMiddlename(String middlename) {
        this.middlename = middlename;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setStore_id(int store_id) {
        this.store_id = store_id;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setTaxvat(String taxvat) {
        this.taxvat = taxvat;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setWebsite_id(int website_id) {
        this.website_id = website_id;
    }

    /**
     * Declared after the accessors but behaves like every other field: it is null until
     * setMiddlename is called.
     */
    private String middlename;

    /**
     * Used only as the type of extension_attributes; on a new instance is_subscribed is false
     * until setIs_subscribed changes it.
     */
    public static class ExtensionAttributesBean {

        private boolean is_subscribed;

        public boolean is_subscribed() {
            return is_subscribed;
        }

        public void setIs_subscribed(boolean is_subscribed) {
            this.is_subscribed = is_subscribed;
        }
    }
}
