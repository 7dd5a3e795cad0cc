/*
 * Holds one photo tag: its id, name and two timestamps.
 */
package com.alnonor.mobile.webservices.models;

public class PhotoTagModel {
    public int id;
    public String tag_name;
    public long date_created;
    public long date_updated;
}
