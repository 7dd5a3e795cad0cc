package com.alnonor.mobile.net.gcmquickstart;

/**
 * Constants to be used to store and retrieve shared preferences in the GCM Service
 */
public class QuickstartPreferences {

    /**
     * Keys for values in shared preferences. Renaming one leaves values already stored under the
     * old key unread.
     */
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";

}
