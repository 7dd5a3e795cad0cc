/*
 * Holds one photo category with its owner account, parent category id and two timestamps.
 */
package com.alnonor.mobile.webservices.models;

public class PhotoCategoryModel {
    public int id;
    public int account_id;
    public int parent_category_id;
    public String category_name;
    public long date_created;
    public long date_updated;

    public AccountModel account;
}
