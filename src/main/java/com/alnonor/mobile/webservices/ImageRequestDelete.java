/*
 * A Volley image request built from just a URL, with zero maximum width and height (no scaling)
 * and a null decode config.
 */
package com.alnonor.mobile.webservices;

import android.graphics.Bitmap;

import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

public class ImageRequestDelete extends ImageRequest {

    public ImageRequestDelete(String url, Response.Listener<Bitmap> listener, Response.ErrorListener errorListener) {
        super(url, listener, 0, 0, null, errorListener);
    }

}
