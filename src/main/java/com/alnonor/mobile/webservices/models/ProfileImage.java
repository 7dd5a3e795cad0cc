/*
 * Reads a reply whose result holds a user with only a profile_picture string.
 */
package com.alnonor.mobile.webservices.models;

public class ProfileImage {

    public Result result;

    public class Result
    {
        public User User;

        public class User
        {
            public String profile_picture;
        }

    }
}
