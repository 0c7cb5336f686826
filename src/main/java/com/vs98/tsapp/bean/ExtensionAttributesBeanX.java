/*
 * Declares no fields or methods; AddressesBean uses it as the type of its extension_attributes.
 */
package com.vs98.tsapp.bean;

public class ExtensionAttributesBeanX {
}
