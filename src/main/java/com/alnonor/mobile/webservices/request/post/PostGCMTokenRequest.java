/*
 * Registers or deregisters this device's push token with the server, the constructor flag choosing
 * the URL and the Volley tag. The body carries device_type android and the token cached in
 * CacheManager at the moment the body is built. On a 201 reply initializeModel builds the model
 * from that same cached token, ignoring the new id and user id. insertToDatabase then writes the
 * token back to CacheManager on register, or clears it to null on deregister. mIsRegister, fixed
 * in the constructor, drives both the tag and what is cached.
 */
package com.alnonor.mobile.webservices.request.post;

import android.content.Context;
import android.util.Log;

import com.android.volley.Response;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.utils.UrlHelper;
import com.alnonor.mobile.webservices.models.PushNotificationModel;

public class PostGCMTokenRequest extends GenericPostRequest<PushNotificationModel> {

    /**
     * Inverse of the constructor's deregister argument; true means register.
     */
    final private boolean mIsRegister;


    public PostGCMTokenRequest(
            boolean deregister,
            Response.Listener<PushNotificationModel> pushNotificationModelListener,
            Response.ErrorListener errorListener)
    {
        // Both directions use POST; only the URL built from the flag differs.
        super(UrlHelper.postPushNotificationUrl(deregister),
                PushNotificationModel.class,
                pushNotificationModelListener,
                errorListener);

        mIsRegister = !deregister;

        if (mIsRegister) {
            setTag("post_gcm_register");
        } else {
            setTag("post_gcm_deregister");
        }
    }


    @Override
    protected String getBodyString() {
        // Read when the body is built, not at construction, so a token cached after the request
        // was created is the one sent.
        String regId = getGCMRegistrationID();

        Log.d("verified_sync", getUrl());
        Log.d("verified_sync", "Sending GCM token to server: (" + regId + ")");

        // For a token abc this yields
        // {"push_notification_device":{"device_type":"android","device_identifier":"abc"}}.
        return String.format(
                "{" +
                        "\"push_notification_device\":{" +
                            "\"device_type\":\"android\"," +
                            "\"device_identifier\":\"%1$s\"" +
                        "}" +
                "}",
                regId);
    }

    private String getGCMRegistrationID() {
        Context context = VerifiedMobileApplication.getContext();
        CacheManager cacheManager = CacheManager.getInstance(context);

        return cacheManager.getGCMRegistrationID();
    }

    @Override
    protected void insertToDatabase(PushNotificationModel model) {
        Context context = VerifiedMobileApplication.getContext();
        CacheManager cacheManager = CacheManager.getInstance(context);

        // On register the value stored is model.device_identifier, which initializeModel copied
        // from this same cache.
        if (mIsRegister) {
            cacheManager.setGCMRegistrationID(model.device_identifier);
        } else {
            cacheManager.setGCMRegistrationID(null);
        }
    }

    @Override
    protected PushNotificationModel initializeModel(int newId, int myUserId) {
        // newId and myUserId are not used; the model holds only the device type and cached token.
        PushNotificationModel pushNotificationModel = new PushNotificationModel();

        pushNotificationModel.device_type = "android";
        pushNotificationModel.device_identifier = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getGCMRegistrationID();

        return pushNotificationModel;
    }


}
