/*
 * Wraps the reply to a photo batch creation, whose result carries the new batch.
 */
package com.alnonor.mobile.webservices.models;

public class CreatePhotoBatchResponse {

    public Result result;

    public class Result
    {
       public PhotoBatchModel PhotoBatch;
    }
}
