/*
 * Holds one customer-style record as a mutable bean. Each field has a getter and a setter that
 * read or replace it directly, and toString renders every field for logging or debugging. Nested
 * data is held by reference: one ExtensionAttributesBean and two lists of other bean types.
 * Nothing here checks, copies or converts values. Dates such as created_at and dob stay as text,
 * and ids and flags stay as raw ints, so any parsing or range check is left to callers.
 */
package com.vs98.tsapp.bean;

import java.util.List;

/**
 * Has only the implicit no-argument constructor, so a new instance starts with every int field at
 * 0 and every reference field null until its setter runs.
 */
public class ResponseBean {

    private int id;
    private int group_id;
    private String default_billing;
    private String default_shipping;
    private String confirmation;
    private String created_at;
    private String updated_at;
    private String created_in;
    private String dob;
    /**
     * Stored exactly as given; no format check is made here.
     */
    private String email;
    private String firstname;
    private String lastname;
    private String middlename;
    private String prefix;
    private String suffix;
    /**
     * Kept as a raw int with no value range enforced, and an unset gender reads as 0.
     */
    private int gender;
    private int store_id;
    private String taxvat;
    private int website_id;
    private int disable_auto_group_change;
    /**
     * Null until setExtension_attributes is called, and toString then prints
     * extension_attributes=null.
     */
    private ExtensionAttributesBean extension_attributes;
    /**
     * The list reference is stored and returned as is, so changes a caller makes to the list it
     * passed in or got back also show up in this bean.
     */
    private List<AddressesBean> addresses;
    private List<CustomAttributesBeanX> custom_attributes;

    public int getId() {
        return id;
    }

    public int getGroup_id() {
        return group_id;
    }

    public String getDefault_billing() {
        return default_billing;
    }

    public String getDefault_shipping() {
        return default_shipping;
    }

    public String getConfirmation() {
        return confirmation;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public String getCreated_in() {
        return created_in;
    }

    public String getDob() {
        return dob;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstname() {
        return firstname;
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

    public String getSuffix() {
        return suffix;
    }

    public int getGender() {
        return gender;
    }

    public int getStore_id() {
        return store_id;
    }

    public String getTaxvat() {
        return taxvat;
    }

    public int getWebsite_id() {
        return website_id;
    }

    public int getDisable_auto_group_change() {
        return disable_auto_group_change;
    }

    public ExtensionAttributesBean getExtension_attributes() {
        return extension_attributes;
    }

    public List<AddressesBean> getAddresses() {
        return addresses;
    }

    public List<CustomAttributesBeanX> getCustom_attributes() {
        return custom_attributes;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setGroup_id(int group_id) {
        this.group_id = group_id;
    }

    public void setDefault_billing(String default_billing) {
        this.default_billing = default_billing;
    }

    public void setDefault_shipping(String default_shipping) {
        this.default_shipping = default_shipping;
    }

    public void setConfirmation(String confirmation) {
        this.confirmation = confirmation;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setCreated_in(String created_in) {
        this.created_in = created_in;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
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

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public void setStore_id(int store_id) {
        this.store_id = store_id;
    }

    public void setTaxvat(String taxvat) {
        this.taxvat = taxvat;
    }

    public void setWebsite_id(int website_id) {
        this.website_id = website_id;
    }

    public void setDisable_auto_group_change(int disable_auto_group_change) {
        this.disable_auto_group_change = disable_auto_group_change;
    }

    public void setExtension_attributes(ExtensionAttributesBean extension_attributes) {
        this.extension_attributes = extension_attributes;
    }

    public void setAddresses(List<AddressesBean> addresses) {
        this.addresses = addresses;
    }

    public void setCustom_attributes(List<CustomAttributesBeanX> custom_attributes) {
        this.custom_attributes = custom_attributes;
    }

    @Override
    public String toString() {
        // Text fields are wrapped in single quotes and numbers are not. A null string prints as
        // 'null' and cannot be told apart from the literal text null. The nested bean and the
        // lists print through their own toString, for example addresses=[...] or addresses=null.
        return "ResponseBean{" +
                "id=" + id +
                ", group_id=" + group_id +
                ", default_billing='" + default_billing + '\'' +
                ", default_shipping='" + default_shipping + '\'' +
                ", confirmation='" + confirmation + '\'' +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", created_in='" + created_in + '\'' +
                ", dob='" + dob + '\'' +
                ", email='" + email + '\'' +
                ", firstname='" + firstname + '\'' +
                ", lastname='" + lastname + '\'' +
                ", middlename='" + middlename + '\'' +
                ", prefix='" + prefix + '\'' +
                ", suffix='" + suffix + '\'' +
                ", gender=" + gender +
                ", store_id=" + store_id +
                ", taxvat='" + taxvat + '\'' +
                ", website_id=" + website_id +
                ", disable_auto_group_change=" + disable_auto_group_change +
                ", extension_attributes=" + extension_attributes +
                ", addresses=" + addresses +
                ", custom_attributes=" + custom_attributes +
                '}';
    }

    /**
     * Static nested, so it can be created without an enclosing ResponseBean and filled on its own
     * before being passed to setExtension_attributes.
     */
    public static class ExtensionAttributesBean {

        /**
         * Defaults to false, so an instance whose setter never ran reports not subscribed.
         */
        private boolean is_subscribed;

        /**
         * The getter name keeps the field's is_ prefix after the usual is, giving isIs_subscribed.
         */
        public boolean isIs_subscribed() {
            return is_subscribed;
        }

        public void setIs_subscribed(boolean is_subscribed) {
            this.is_subscribed = is_subscribed;
        }

        @Override
        public String toString() {
            return "ExtensionAttributesBean{" +
                    "is_subscribed=" + is_subscribed +
                    '}';
        }
    }

}
