/*
 * Carries a device's identifier and type, both as strings.
 */
package com.alnonor.mobile.webservices.models;

public class PushNotificationModel {
    public String device_identifier;
    public String device_type;
}
