package com.alnonor.mobile.webservices;

import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.utils.UrlHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Volley image request for a stored photo, decoded in full colour (ARGB_8888).
 */
public class ImageDownloadRequest extends ImageRequest {

    public ImageDownloadRequest(
            long photoId, int size, boolean isAnnotated,
            Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {

        // The size value is used for the URL and for both the maximum width and maximum height.
        super(
            UrlHelper.getImageUrl(photoId, size, isAnnotated),
            listener, size, size, Bitmap.Config.ARGB_8888,
            errorListener
        );
    }


    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Create a map.
        Map<String, String> headers = new HashMap<String, String>();

        // Put in parent headers.
        headers.putAll(super.getHeaders());

        // Put in defaults.
        headers.put("Accept", "image/jpeg");

        // Fetch the authorization token.
        String authToken = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getAuthToken();

        // Add the authorization token.
        headers.put("x-auth", authToken);

        return (headers);
    }

}
