/*
 * Turns a user reply into a saved local Account and User. createUser makes a fresh User row and
 * passes it to populateUserData. That method resolves and saves the account first, then copies the
 * reply's user into the row and saves it. Both expect result and result.User to be set.
 */
package com.alnonor.mobile.webservices.models;

import com.alnonor.mobile.db.DBAccountHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.db.sugarorm.Account;

import java.util.List;

public class UserInfo {

    public Result result;

    private void populateUserData(com.alnonor.mobile.db.sugarorm.User newUser)
    {
        // The account comes from the reply's embedded account if present. Otherwise it is the
        // stored account for account_id when that id is above 0, or else a new blank Account. For
        // example, a null account with account_id 7 loads stored account 7, and account_id 0 gives
        // a blank one.
        Account account = null;
        if(result.User.account!=null) {
            account = new Account(result.User.account);
        } else if(result.User.account_id>0) {
            account = DBAccountHelper.getAccountById( result.User.account_id);
        } else {
            account = new Account();
        }
        // The photoset id is copied only when the embedded account carries one above 0. The work
        // order helper then receives it under the user's account_id.
        if( result.User.account!=null && result.User.account.misc_photoset_id>0 ) {
            account.misc_photoset_id = result.User.account.misc_photoset_id;
            DBWorkOrderHelper.setMiscPhotoSetForAccount( result.User.account_id, (int)account.misc_photoset_id );
        }
        account.save();
        newUser.copyProperties(result.User);
        newUser.save();
    }

    public com.alnonor.mobile.db.sugarorm.User createUser()
    {
        com.alnonor.mobile.db.sugarorm.User newUser = new com.alnonor.mobile.db.sugarorm.User();
        populateUserData( newUser );
        newUser.save();
        return newUser;
    }

    public class Result
    {
        public User User;

        public class User
        {
            public int id;
            public String username;
            public String firstname;
            public String lastname;
            public String auth_token;
            public int created_at;
            public int account_id;
            public AccountModel account;
            public List<Groups> groups;

            public class Groups
            {
                public int id;
                public String name;
                public List<GroupRoles> group_roles;
                public class GroupRoles
                {
                    public int id;
                    public String name;
                    public String description;
                }
            }
        }

    }
}
