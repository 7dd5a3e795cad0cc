/*
 * A Volley request that decodes the response body as JSON into the given model class with Gson,
 * then passes the model and the HTTP status code to the listener. When the caller supplies header
 * or parameter maps, they replace Volley's defaults. The header map also gets a User-Agent added
 * if it has none. The status code is recorded in parseNetworkResponse and read later in
 * deliverResponse, because Volley hands deliverResponse only the parsed model.
 */
package com.alnonor.mobile.webservices;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class GsonRequest<M> extends Request<M> {

    public static final String USER_AGENT = "User-Agent";

    protected final Gson gson = new Gson();	
    protected final Class<M> mGsonModelClass;

    protected final Map<String, String> mHeaders;
    protected final Map<String, String> mParameters;
    protected final Response.Listener<M> mListener;


    /**
     * Make a POST or GET request and return a parsed object from JSON.
     */
    public GsonRequest(int method, String url, Class<M> model_class, final Map<String, String> headers, final Map<String, String> parameters, Response.Listener<M> listener, Response.ErrorListener error_listener) {
        super(method, url, error_listener);
        mHeaders = headers;
        // The caller's map is changed in place, so it must be mutable. A User-Agent the caller
        // already set is kept.
        if (mHeaders != null && !mHeaders.containsKey(USER_AGENT)) {
            mHeaders.put(USER_AGENT, NetworkManager.embedUserNameAndVersionInUserAgent());
        }
        mParameters = parameters;
        mGsonModelClass = model_class;
        mListener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return (mHeaders == null) ? super.getHeaders() : mHeaders;
    }

    @Override
    public Map<String, String> getParams() throws AuthFailureError {
        return (mParameters == null) ? super.getParams() : mParameters;
    }

    @Override
    public String getCacheKey() {
        // The parameter map's string form is appended to the URL, so requests to the same URL with
        // different parameters get separate cache entries.
        return (mParameters == null) ? getUrl() : (getUrl() + mParameters);
    }

    @Override
    protected Response<M> parseNetworkResponse(NetworkResponse response) {
        Response<M> result = null;
        // Kept in a field because deliverResponse receives only the model, not the network
        // response.
        mStatusCode = response.statusCode;

        try {
            String json_string = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

            // A body that is not valid JSON for the model throws JsonSyntaxException, and an
            // unknown charset throws UnsupportedEncodingException. Both become a ParseError, which
            // Volley routes to the error listener instead of deliverResponse.
            M result_model = gson.fromJson(json_string, mGsonModelClass);

            //Return GSON object if parsing was a success.
            result = Response.success(result_model, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            result = Response.error(new ParseError(e));
        } catch (JsonSyntaxException je) {
            result = Response.error(new ParseError(je));
        }

        return (result);
    }

    /**
     * Written on Volley's parsing path and read on delivery for the same request.
     */
    int mStatusCode;

    @Override
    protected void deliverResponse(M response) {
        // The listener is notified twice in this order: first with the model alone, then with the
        // model and the status code.
        mListener.onResponse(response);
        mListener.onResponseWithStatusCode(response, mStatusCode);
    }

}
