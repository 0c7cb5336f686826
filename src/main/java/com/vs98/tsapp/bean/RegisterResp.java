/*
 * Holds a customer-like record made of int ids and settings, string timestamps and names, and an
 * addresses list whose element type is not specified. Its fields are a subset of CustomerBean's,
 * but the class is separate and lacks dob, gender, prefix, suffix, taxvat, custom attributes and
 * the extension object. Accessors store and return values with no checks, and toString prints
 * every field.
 */
package com.vs98.tsapp.bean;

import java.util.List;

public class RegisterResp {

    private int id;
    private int group_id;
    private String confirmation;
    private String created_at;
    private String updated_at;
    private String created_in;
    private String email;
    private String firstname;
    private String lastname;
    private int store_id;
    private int website_id;
    /**
     * Kept as an int, which reads 0 until set.
     */
    private int disable_auto_group_change;
    /**
     * The wildcard element type means getAddresses yields elements only as Object, so callers must
     * cast them to use them, and a List of any element type can be passed to setAddresses.
     */
    private List<?> addresses;

    public List<?> getAddresses() {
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

    public int getDisable_auto_group_change() {
        return disable_auto_group_change;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstname() {
        return firstname;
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

    public int getStore_id() {
        return store_id;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public int getWebsite_id() {
        return website_id;
    }

    /**
     * Stores the reference without copying it.
     */
    public void setAddresses(List<?> addresses) {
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

    public void setDisable_auto_group_change(int disable_auto_group_change) {
        this.disable_auto_group_change = disable_auto_group_change;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFirstname(String firstname) {
        this.firstname = firstname;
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

    public void setStore_id(int store_id) {
        this.store_id = store_id;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setWebsite_id(int website_id) {
        this.website_id = website_id;
    }

    @Override
    public String toString() {
        // Ints print bare and strings in quotes: id 12 with email unset gives RegisterResp{id=12,
        // group_id=0, confirmation='null', and later email='null'. The addresses field uses the
        // list's own toString, such as [] for an empty list.
        return "RegisterResp{" +
                "id=" + id +
                ", group_id=" + group_id +
                ", confirmation='" + confirmation + '\'' +
                ", created_at='" + created_at + '\'' +
                ", updated_at='" + updated_at + '\'' +
                ", created_in='" + created_in + '\'' +
                ", email='" + email + '\'' +
                ", firstname='" + firstname + '\'' +
                ", lastname='" + lastname + '\'' +
                ", store_id=" + store_id +
                ", website_id=" + website_id +
                ", disable_auto_group_change=" + disable_auto_group_change +
                ", addresses=" + addresses +
                '}';
    }
}
