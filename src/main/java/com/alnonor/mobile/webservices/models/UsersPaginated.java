/*
 * Reads a paged list of user log entries. Each names the object class, acting account and user,
 * action, time and version, and carries the user as a PhotoContactModel in object.
 */
package com.alnonor.mobile.webservices.models;

import java.util.List;

public class UsersPaginated {

    public Result result;

    public class Result extends PaginationModel
    {
        public List<LoggableClass> Loggable;

        public class LoggableClass
        {
            public int id;
            public ObjectClass object_class;
            public int object_id;
            public PhotoContactModel object;
            public int account_id;
            public int user_id;
            public String action;
            public int logged_at;
            public int version;

            public class ObjectClass
            {
                public int id;
                public String object_class;
            }
        }

    }
}
