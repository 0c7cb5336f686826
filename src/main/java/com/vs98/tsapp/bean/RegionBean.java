/*
 * Holds a region's string code, string name and int id, plus an extension_attributes object whose
 * nested type declares no members.
 */
package com.vs98.tsapp.bean;

public class RegionBean {

    private String region_code;
    private String region;
    /**
     * This id is independent of AddressesBean.region_id; setting one never updates the other.
     */
    private int region_id;
    private ExtensionAttributesBean extension_attributes;

    public ExtensionAttributesBean getExtension_attributes() {
        return extension_attributes;
    }

    public String getRegion() {
        return region;
    }

    public String getRegion_code() {
        return region_code;
    }

    public int getRegion_id() {
        return region_id;
    }

    public void setExtension_attributes(ExtensionAttributesBean extension_attributes) {
        this.extension_attributes = extension_attributes;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setRegion_code(String region_code) {
        this.region_code = region_code;
    }

    public void setRegion_id(int region_id) {
        this.region_id = region_id;
    }

    @Override
    public String toString() {
        // The nested ExtensionAttributesBean has no toString, so a non-null value prints in
        // Object's default class-name-and-hash form, while null prints as null.
        return "RegionBean{" +
                "region_code='" + region_code + '\'' +
                ", region='" + region + '\'' +
                ", region_id=" + region_id +
                ", extension_attributes=" + extension_attributes +
                '}';
    }

    public static class ExtensionAttributesBean {
    }
}
