/*
 * Reads a paged list of resource entries. Each is a key and value tied to an account type and a
 * language, with those two also given as nested objects.
 */
package com.alnonor.mobile.webservices.models;

import java.util.List;

public class Resources {
    public Result result;

    public class Result extends PaginationModel
    {
        public List<ResourceList> Resource;

        public class ResourceList
        {
            public int id;
            public String resource_key;
            public int account_type_id;
            public String resource_value;
            public int language_id;
            public LanguageModel language;
            public AccountTypeModel account_type;

            public class LanguageModel
            {
                public int id;
                public String locale;
                public String language_name;
            }

            /**
             * A separate type from AccountModel.AccountTypeModel, though it has the same two
             * fields.
             */
            public class AccountTypeModel
            {
                public int id;
                public String account_type;
            }
        }
    }
}
