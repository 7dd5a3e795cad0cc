/*
 * Base for POST requests that send a JSON body written by a subclass, with an Accept header and an
 * x-auth token read from CacheManager. getBody turns getBodyString into bytes. A 201 Created reply
 * is not parsed from the server's body: the new id is taken from the Location header and the user
 * id from CacheManager. initializeModel then builds the model from those ids, insertToDatabase
 * stores it, and the model's Gson JSON is parsed by GsonRequest as if it were the reply. Any other
 * status is passed straight to the parent parser.
 */
package com.alnonor.mobile.webservices.request.post;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.webservices.GsonRequest;

import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.Hashtable;
import java.util.Map;

public abstract class GenericPostRequest<T> extends GsonRequest<T> {

    public GenericPostRequest(
            String url,
            Class<T> gsonModelClass,
            Response.Listener<T> tListener,
            Response.ErrorListener errorListener)
    {
        // Null listeners are swapped for empty ones, so the parent always gets a listener object
        // and a caller may pass null to ignore the result or the error.
        super(Request.Method.POST, url, gsonModelClass, new Hashtable<String, String>(), new Hashtable<String, String>(),
                ((tListener != null) ? tListener : new Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                    }
                    @Override
                    public void onResponseWithStatusCode(T response, int statusCode) {}
                }),
                ((errorListener != null) ? errorListener : new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }));
    }



    /**
     * Must return the complete JSON document; getBody calls it each time the body is requested.
     */
    protected abstract String getBodyString();
    /**
     * Called only after a 201 reply, with the model initializeModel just built, before the
     * listener gets the result.
     */
    protected abstract void insertToDatabase(T model);
    /**
     * newId comes from the Location header and myUserId from CacheManager; subclasses are free to
     * ignore either.
     */
    protected abstract T initializeModel(int newId, int myUserId);

    // escapes a value for use inside a quoted JSON string
    protected static String escapeJson(String value) {
        if (value == null) {
            return null;
        }
        // JSONObject.quote wraps the escaped text in double quotes, and the substring strips them
        // so callers can put the text inside their own quotes, e.g. a"b becomes "a\"b" and then
        // a\"b. A null value stays null, and formatting it with %s writes the text null.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }



    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // Adds to the parent's header map; put replaces any Accept or x-auth value already there.
        Map<String, String> headers = super.getHeaders();
        headers.put("Accept", "application/json");
        // The token is read on every call, so a retry sends whatever token is cached at that
        // moment.
        String authToken = CacheManager.getInstance(VerifiedMobileApplication.getContext())
                .getAuthToken();
        headers.put("x-auth", authToken);
        return headers;
    }


    @Override
    public byte[] getBody() throws AuthFailureError {
        return getBodyString().getBytes();
    }

    @Override
    public String getBodyContentType() {
        return "application/json";
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        Response<T> parsedResponse;

        // Only 201 Created gets the local model path; 200 and every other code are parsed as
        // received.
        switch (response.statusCode) {
        case HttpURLConnection.HTTP_CREATED: {
            // get the identifier for the location header
            String locationHeaderValue = response.headers.get("Location");
            // The last path segment must be a number, e.g. a Location ending in /tags/57 gives 57;
            // anything else makes Integer.valueOf throw NumberFormatException.
            int newId = Integer.valueOf(Uri.parse(locationHeaderValue).getLastPathSegment());

            // get the user ID
            Context context = VerifiedMobileApplication.getContext();
            CacheManager cacheManager = CacheManager.getInstance(context);
            int myUserId = cacheManager.getUserID();

            // create a new model with appropriate IDs and insert into the db
            T model = initializeModel(newId, myUserId);
            insertToDatabase(model);

            // replace response data with json_data
            Gson gson = new Gson();
            // The server's body is dropped here; the listener sees only this serialized local
            // model.
            byte[] json_data = gson.toJson(model).getBytes();

            // Keeps the original status, headers and notModified flag, so only the body differs
            // from the real reply.
            NetworkResponse parseMe = new NetworkResponse(response.statusCode,
                    json_data,
                    response.headers,
                    response.notModified);

            // parse override definition of this method
            parsedResponse = super.parseNetworkResponse(parseMe);
            break;
        }
        default:
            parsedResponse = super.parseNetworkResponse(response);
            break;
        }

        return parsedResponse;
    }

}
