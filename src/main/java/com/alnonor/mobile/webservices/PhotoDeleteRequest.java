package com.alnonor.mobile.webservices;

import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.utils.UrlHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * GET request that deletes a photo, or only its annotated version, on the server. Any 2xx status
 * is a success, with or without a body; the status is delivered after onResponse.
 */
public class PhotoDeleteRequest extends ImageRequestDelete {

    /**
     * Kept here because ImageRequest's own listener is private.
     */
    private final Response.Listener<Bitmap> mListener;

    /**
     * Set in parseNetworkResponse before delivery, so deliverResponse reads the status of the
     * response being delivered.
     */
    private int mStatusCode;

    public PhotoDeleteRequest(
            long photoId, boolean annotation,
            Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {

        super(UrlHelper.getImageDeleteUrl(photoId, annotation), listener, errorListener);
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Create a map.
        Map<String, String> headers = new HashMap<String, String>();

        // Put in parent headers.
        headers.putAll(super.getHeaders());

        // Fetch the authorization token.
        String authToken = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getAuthToken();

        // Add the authorization token.
        headers.put("x-auth", authToken);

        return (headers);
    }

    /**
     * Volley only parses 2xx responses, so every response that gets here is a success. The body
     * is not decoded: the delete answers with JSON or nothing, not with an image.
     */
    @Override
    protected Response<Bitmap> parseNetworkResponse(NetworkResponse response) {
        mStatusCode = response.statusCode;

        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(Bitmap response) {
        if (mListener != null) {
            mListener.onResponse(response);
            mListener.onResponseWithStatusCode(response, mStatusCode);
        }
    }
}
