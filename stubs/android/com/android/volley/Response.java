/*
 * Stand-in for Volley 1.2.1's com.android.volley.Response, compiled into the app in place of the
 * library's class. It keeps the library's shape, which Volley's own classes use, and adds the
 * listener callback onResponseWithStatusCode(T, int) that the app implements and calls: requests
 * that know the HTTP status deliver it there after onResponse.
 */
package com.android.volley;

public class Response<T> {

    /** Callback interface for delivering parsed responses. */
    public interface Listener<T> {
        void onResponse(T response);

        /** Called after onResponse by requests that record the HTTP status of the response. */
        default void onResponseWithStatusCode(T response, int statusCode) {
        }
    }

    /** Callback interface for delivering error responses. */
    public interface ErrorListener {
        void onErrorResponse(VolleyError error);
    }

    public static <T> Response<T> success(T result, Cache.Entry cacheEntry) {
        return new Response<>(result, cacheEntry);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<>(error);
    }

    public final T result;

    public final Cache.Entry cacheEntry;

    public final VolleyError error;

    /** True if this response is a soft-expired one and a second one MAY be coming. */
    public boolean intermediate = false;

    public boolean isSuccess() {
        return error == null;
    }

    private Response(T result, Cache.Entry cacheEntry) {
        this.result = result;
        this.cacheEntry = cacheEntry;
        this.error = null;
    }

    private Response(VolleyError error) {
        this.result = null;
        this.cacheEntry = null;
        this.error = error;
    }
}
