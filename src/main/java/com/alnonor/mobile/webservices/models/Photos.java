/*
 * Reads a paged list of photos under the result's Photo field.
 */
package com.alnonor.mobile.webservices.models;

import java.util.List;

public class Photos {
    public Result result;

    public class Result extends PaginationModel {
        public List<PhotoModel> Photo;
    }
}
