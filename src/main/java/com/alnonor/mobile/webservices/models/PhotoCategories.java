/*
 * Reads a paged list of category log entries. Each names an account, user, action, time and
 * version, and carries the category itself in object.
 */
package com.alnonor.mobile.webservices.models;

import java.util.List;

public class PhotoCategories {
    public Result result;

    public class Result extends PaginationModel
    {
        public List<LoggableClass> Loggable;

        public class LoggableClass
        {
            public int id;
            public int object_id;
            public int account_id;
            public int user_id;
            public String action;
            public int logged_at;
            public int version;

            public PhotoCategoryModel object;
        }
    }
}
