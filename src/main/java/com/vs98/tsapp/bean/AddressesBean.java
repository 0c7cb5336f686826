/*
 * Holds one address record as plain mutable state: each getter returns its field and each setter
 * overwrites it with no check, conversion or copy, and toString renders every field on one line.
 * It nests a RegionBean, a list of street lines, a list of CustomAttributesBean pairs and an
 * ExtensionAttributesBeanX, so a full address is built by creating those objects separately and
 * handing them in. Until set, int fields read 0, booleans false and object fields null.
 */
package com.vs98.tsapp.bean;

import java.util.List;

public class AddressesBean {

    private int id;
    private int customer_id;
    /**
     * The region object and region_id below are stored independently; setting one leaves the other
     * untouched, so a caller that needs both to agree must set both.
     */
    private RegionBean region;
    private int region_id;
    /**
     * Unlike region_id, this identifier is a String, so no numeric parsing happens here.
     */
    private String country_id;
    private String company;
    private String telephone;
    private String fax;
    private String postcode;
    private String city;
    private String firstname;
    private String lastname;
    private String middlename;
    private String prefix;
    private String suffix;
    private String vat_id;
    /**
     * Both default flags start false on a new instance and change only through their setters.
     */
    private boolean default_shipping;
    private boolean default_billing;
    /**
     * The declared type has no members, so this field carries only whether an object is present or
     * null.
     */
    private ExtensionAttributesBeanX extension_attributes;
    /**
     * Each element is one street line; the list passed to setStreet is kept as is, so later
     * changes to it by the caller show through getStreet.
     */
    private List<String> street;
    private List<CustomAttributesBean> custom_attributes;

    public String getCity() {
        return city;
    }

    public String getCompany() {
        return company;
    }

    public String getCountry_id() {
        return country_id;
    }

    public List<CustomAttributesBean> getCustom_attributes() {
        return custom_attributes;
    }

    public int getCustomer_id() {
        return customer_id;
    }

    public ExtensionAttributesBeanX getExtension_attributes() {
        return extension_attributes;
    }

    public String getFax() {
        return fax;
    }

    public String getFirstname() {
        return firstname;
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

    public String getPostcode() {
        return postcode;
    }

    public String getPrefix() {
        return prefix;
    }

    public RegionBean getRegion() {
        return region;
    }

    public int getRegion_id() {
        return region_id;
    }

    public List<String> getStreet() {
        return street;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getTelephone() {
        return telephone;
    }

    public String getVat_id() {
        return vat_id;
    }

    public boolean isDefault_billing() {
        return default_billing;
    }

    public boolean isDefault_shipping() {
        return default_shipping;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setCountry_id(String country_id) {
        this.country_id = country_id;
    }

    /**
     * Stores the caller's list reference; null is accepted and is later printed as null by
     * toString.
     */
    public void setCustom_attributes(List<CustomAttributesBean> custom_attributes) {
        this.custom_attributes = custom_attributes;
    }

    public void setCustomer_id(int customer_id) {
        this.customer_id = customer_id;
    }

    public void setDefault_billing(boolean default_billing) {
        this.default_billing = default_billing;
    }

    public void setDefault_shipping(boolean default_shipping) {
        this.default_shipping = default_shipping;
    }

    public void setExtension_attributes(ExtensionAttributesBeanX extension_attributes) {
        this.extension_attributes = extension_attributes;
    }

    public void setFax(String fax) {
        this.fax = fax;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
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

    public void setPostcode(String postcode) {
        this.postcode = postcode;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setRegion(RegionBean region) {
        this.region = region;
    }

    public void setRegion_id(int region_id) {
        this.region_id = region_id;
    }

    public void setStreet(List<String> street) {
        this.street = street;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public void setTelephone(String telephone) {
        this.telephone = telephone;
    }

    public void setVat_id(String vat_id) {
        this.vat_id = vat_id;
    }

    @Override
    public String toString() {
        // Strings are wrapped in single quotes, but ints, booleans, nested beans and lists are
        // not, so a null string prints as 'null'. For a fresh bean where only setId(7) was called,
        // the output starts AddressesBean{id=7, customer_id=0, region=null, region_id=0,
        // country_id='null', and so on. A non-null extension_attributes prints in Object's default
        // class-name-and-hash form, because its type does not override toString.
        return "AddressesBean{" +
                "id=" + id +
                ", customer_id=" + customer_id +
                ", region=" + region +
                ", region_id=" + region_id +
                ", country_id='" + country_id + '\'' +
                ", company='" + company + '\'' +
                ", telephone='" + telephone + '\'' +
                ", fax='" + fax + '\'' +
                ", postcode='" + postcode + '\'' +
                ", city='" + city + '\'' +
                ", firstname='" + firstname + '\'' +
                ", lastname='" + lastname + '\'' +
                ", middlename='" + middlename + '\'' +
                ", prefix='" + prefix + '\'' +
                ", suffix='" + suffix + '\'' +
                ", vat_id='" + vat_id + '\'' +
                ", default_shipping=" + default_shipping +
                ", default_billing=" + default_billing +
                ", extension_attributes=" + extension_attributes +
                ", street=" + street +
                ", custom_attributes=" + custom_attributes +
                '}';
    }
}
