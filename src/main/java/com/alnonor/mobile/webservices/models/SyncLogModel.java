/*
 * Reads a paged list of log entries with the same fields as PhotoTagsModel's, but with the logged
 * object read into a nested id and tag_name pair.
 */
package com.alnonor.mobile.webservices.models;

import java.util.List;

public class SyncLogModel {
    public Result result;

    public class Result extends PaginationModel
    {
        public List<LoggableClass> Loggable;

        public class LoggableClass
        {
            public int id;
            public ObjectClass object_class;
            public int object_id;
            public Object object;
            public int account_id;
            public int user_id;
            public String action;
            public int logged_at;
            public int version;

            /**
             * Inside LoggableClass this nested class hides java.lang.Object, so the object field
             * and any unqualified Object there mean this type.
             */
            public class Object
            {
                public int id;
                public String tag_name;
            }

            public class ObjectClass
            {
                public int id;
                public String object_class;
            }
        }

    }
}
