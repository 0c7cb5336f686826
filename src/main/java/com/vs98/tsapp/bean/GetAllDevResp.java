/*
 * Describes one record with five string fields (id, customer_id, camera_id, create_time and
 * email), with plain accessors and a toString.
 */
package com.vs98.tsapp.bean;

public class GetAllDevResp {

    /**
     * Even the ids are Strings here, unlike the int ids of CustomerBean and AddressesBean, so
     * comparing them with those needs an explicit conversion.
     */
    private String id;
    private String customer_id;
    private String camera_id;
    private String create_time;
    private String email;

    public String getCamera_id() {
        return camera_id;
    }

    public String getCreate_time() {
        return create_time;
    }

    public String getCustomer_id() {
        return customer_id;
    }

    public String getEmail() {
        return email;
    }

    public String getId() {
        return id;
    }

    public void setCamera_id(String camera_id) {
        this.camera_id = camera_id;
    }

    public void setCreate_time(String create_time) {
        this.create_time = create_time;
    }

    public void setCustomer_id(String customer_id) {
        this.customer_id = customer_id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        // Every field is a String, so each one prints in single quotes; an unset camera_id shows
        // as camera_id='null'.
        return "GetAllDevResp{" +
                "id='" + id + '\'' +
                ", customer_id='" + customer_id + '\'' +
                ", camera_id='" + camera_id + '\'' +
                ", create_time='" + create_time + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
