/*
 * Holds only the id of a photo batch, as read from CreatePhotoBatchResponse.
 */
package com.alnonor.mobile.webservices.models;

public class PhotoBatchModel {
    public int id;
}
