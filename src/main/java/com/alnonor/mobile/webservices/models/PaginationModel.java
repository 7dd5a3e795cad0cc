/*
 * Paging details that each list response's Result inherits as its pagination field, next to that
 * response's own list.
 */
package com.alnonor.mobile.webservices.models;

public class PaginationModel {

    public Pagination pagination;

    public class Pagination
    {
        public int numItemsPerPage;
        public int startPage;
        public int endPage;
        public int totalCount;
        public int pageCount;
        public int next;
        public int previousCursor;
        public int nextCursor;
    }
}
