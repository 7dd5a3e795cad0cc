/*
 * Wraps one Volley request queue in a process-wide singleton and turns each server call into a
 * queued request: it builds the headers, adds the cached auth token, picks a URL, timeout and
 * retry policy, sets a tag and adds the request to the queue. Headers come from the static
 * generateHeaders, which reads a username and password held in static fields that loginRequest
 * sets, so a login changes the Authorization header of every request built after it. Results come
 * back through small handler classes or anonymous listeners that forward to caller callbacks, many
 * of them held only through weak references, so a collected screen just gets no callback.
 * Paginated fetches also report page info to a PaginationListener, keyed by a SyncLogObjectType.
 * Static helpers check connectivity and read Wi-Fi link speed and signal.
 */
package com.alnonor.mobile.webservices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.screens.dashboard.ProfileImageListener;
import com.alnonor.mobile.screens.login.LoginListener;
import com.alnonor.mobile.screens.uploadmanager.PhotoUploadListener;
import com.alnonor.mobile.screens.uploadmanager.PhotoUploadRequest;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.utils.PaginationListener;
import com.alnonor.mobile.utils.UrlHelper;
import com.alnonor.mobile.webservices.models.CreatePhotoBatchResponse;
import com.alnonor.mobile.webservices.models.PhotoBatchModel;
import com.alnonor.mobile.webservices.models.PhotoCategories;
import com.alnonor.mobile.webservices.models.PhotoCategoryModel;
import com.alnonor.mobile.webservices.models.PhotoCommentModel;
import com.alnonor.mobile.webservices.models.PhotoComments;
import com.alnonor.mobile.webservices.models.PhotoTagModel;
import com.alnonor.mobile.webservices.models.PhotoTagsModel;
import com.alnonor.mobile.webservices.models.Photos;
import com.alnonor.mobile.webservices.models.ProfileImage;
import com.alnonor.mobile.webservices.models.Resources;
import com.alnonor.mobile.webservices.models.SyncLogModel;
import com.alnonor.mobile.webservices.models.UserInfo;
import com.alnonor.mobile.webservices.models.UsersPaginated;
import com.alnonor.mobile.webservices.models.WorkOrder;
import com.alnonor.mobile.webservices.models.WorkOrderModel;
import com.alnonor.mobile.webservices.request.post.PostGCMTokenRequest;
import com.alnonor.mobile.webservices.request.post.PostPhotoCategoryRequest;
import com.alnonor.mobile.webservices.request.post.PostPhotoCommentRequest;
import com.alnonor.mobile.webservices.request.post.PostPhotoSetRequest;
import com.alnonor.mobile.webservices.request.post.PostPhotoTagRequest;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkManager {

	/**
	 * Header name and value that generateHeaders puts into every map it builds; the password reset
	 * request does not use that map, so it is sent without this header.
	 */
	private static final String HEADER_VERSION = "Version";
	private static final String RESOURCE_REQUEST_VERSION = "2.0";

	/**
	 * Log tag for most messages here; the upload error path also passes it to VolleyLog.wtf.
	 */
	public static final String TAG = NetworkManager.class.getSimpleName();

	/**
	 * Initial timeouts in milliseconds for DefaultRetryPolicy. Volley grows the timeout on each
	 * retry by adding timeout × multiplier, so 5000 with one retry and multiplier 1.0 means a
	 * first try of 5000 ms and a retry of 10000 ms. Photo comments, photos, image download and
	 * photo delete reuse the resources value, and requestProfileImage uses the upload value.
	 */
	private static final int INITIAL_TIMEOUT_MS_CATEGORIES = 5000;
	private static final int INITIAL_TIMEOUT_MS_POST_COMMENT = 10000;
	private static final int INITIAL_TIMEOUT_MS_SYNCLOGS = 5000;
	private static final int INITIAL_TIMEOUT_MS_WORKORDERS = 5000;
	private static final int INITIAL_TIMEOUT_MS_UPLOAD_PHOTO = 40000;
	private static final int INITIAL_TIMEOUT_TAGS = 5000;
	private static final int INITIAL_TIMEOUT_MS_USERS = 5000;
	private static final int INITIAL_TIMEOUT_MS_RESOURCES = 5000;
	public static final int INITIAL_TIMEOUT_MS_PROFILE_IMAGE = 10000;

	

	/**
	 * Shared by all calls: loginRequest writes both, and generateHeaders reads them for the Basic
	 * Authorization header and the User-Agent. They stay null until a login runs in this process.
	 */
	private static String mUsername;
	private static String mPassword;
	/**
	 * Set once by getInstance and kept for the life of the process.
	 */
	private static NetworkManager sInstance;
	/**
	 * The single queue every request goes to; cancelQueueTag cancels on this same queue.
	 */
	private final RequestQueue mRequestQueue;
    /**
     * Application context, used for CacheManager lookups of the auth token.
     */
    private final Context mAppContext;

	/**
	 * Header names shared with the request classes; x-auth carries the token from CacheManager and
	 * is added per request on top of the generated map.
	 */
	public static final String HEADER_AUTHORIZATION = "Authorization";
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String HEADER_X_AUTH = "x-auth";
	public static final String HEADER_ACCEPT = "Accept";
	public static final String HEADER_VALUE_APPLICATION_JSON = "application/json";

	/**
	 * Thresholds in the units WifiManager reports, RSSI in dBm and link speed in Mbps, the same
	 * units as the two values debug_wifi_getSpeedAndStrength returns.
	 */
	public static final int MINIMUM_WIFI_SIGNAL_STRENGTH_RSSI = -80;
	public static final int MINIMUM_WIFI_LINK_SPEED_MBPS = 1;


    /**
     * Values passed to setTag. cancelQueueTag hands one to RequestQueue.cancelAll, which matches a
     * request's tag by reference, so pass these constants rather than strings built at run time.
     */
    public interface QueueTags {
		String Login = "login_queue";
        String RESET_PASS = "reset_pass_queue";
		String PHOTO_SETS = "photo_sets";
		String PHOTOS = "photos";
		String PHOTO_UPLOAD = "photo_upload";
		String PHOTO_COMMENTS = "photo_comments";
		String PHOTO_CATEGORIES = "photo_categories";
		String POST_CATEGORY = "post_category";
		String PHOTO_TAGS = "photo_tags";
		String SYNC_LOGS = "sync_logs";
		String USERS = "users";
		String PHOTO_BATCHES = "photo_batches";
		String RESOURCES = "resources";
		String POST_GCM_REGISTER = "post_gcm_register";
		String POST_GCM_DEREGISTER = "post_gcm_deregister";
		String USER_AVATAR = "user_avatar";
		String CREATE_BATCH = "create_photo_batch";
		String CLOSE_BATCH = "close_photo_batch";
		String POST_PHOTO_COMMENT = "post_photo_comment";
		String POST_WORKORDER = "post_workorder";
	}

	/**
	 * Constants for convenience to use all the http status codes
	 */

	public interface HttpStatusCode {
		int HTTP_OK = 200;
		/**
		 * In photoUploadRequest only 201 and 202 count as a successful upload; every other status
		 * that reaches that listener, 200 included, is reported as a failure.
		 */
		int HTTP_CREATED = 201;
		int HTTP_ACCEPTED = 202;
		int HTTP_NOT_AUTHORITATIVE = 203;
		int HTTP_NO_CONTENT = 204;
		int HTTP_RESET = 205;
		int HTTP_PARTIAL = 206;
		int HTTP_MULT_CHOICE = 300;
		int HTTP_MOVED_PERM = 301;
		int HTTP_MOVED_TEMP = 302;
		int HTTP_SEE_OTHER = 303;
		int HTTP_NOT_MODIFIED = 304;
		int HTTP_USE_PROXY = 305;
		int HTTP_BAD_REQUEST = 400;
		/**
		 * LoginErrorHandler reports login failures with this code both for Volley auth failures
		 * and for an explicit 401 response.
		 */
		int HTTP_UNAUTHORIZED = 401;
		int HTTP_PAYMENT_REQUIRED = 402;
		int HTTP_FORBIDDEN = 403;
		int HTTP_NOT_FOUND = 404;
		int HTTP_BAD_METHOD = 405;
		int HTTP_NOT_ACCEPTABLE = 406;
		int HTTP_PROXY_AUTH = 407;
		int HTTP_CLIENT_TIMEOUT = 408;
		int HTTP_CONFLICT = 409;
		int HTTP_GONE = 410;
		int HTTP_LENGTH_REQUIRED = 411;
		int HTTP_PRECON_FAILED = 412;
		int HTTP_ENTITY_TOO_LARGE = 413;
		int HTTP_REQ_TOO_LONG = 414;
		/**
		 * imageRequest treats a download failing with this status as a signal to delete the local
		 * photo row.
		 */
		int HTTP_UNSUPPORTED_TYPE = 415;
		int HTTP_INTERNAL_ERROR = 500;
		int HTTP_NOT_IMPLEMENTED = 501;
		int HTTP_BAD_GATEWAY = 502;
		int HTTP_UNAVAILABLE = 503;
		int HTTP_GATEWAY_TIMEOUT = 504;
		int HTTP_VERSION = 505;
	}

    /**
     * Action names; DELETE carries the value "remove", so code comparing against the string must
     * use that value, not "delete".
     */
    public interface LoggableAction {
        String CREATE = "create";
        String UPDATE = "update";
        String DELETE = "remove";
    }

    /**
     * Takes the user name from CacheManager; generateHeaders uses the same source when
     * loginRequest has not yet set the static name.
     */
    public static String embedUserNameAndVersionInUserAgent()
    {
        String userName = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getUserName();
        return embedUserNameAndVersionInUserAgent(userName);
    }

    /**
     * Example: for Dalvik/2.1.0 (Linux; U; Android 9) and user bob the first group is "Linux; U;
     * Android 9" and the result is Dalvik/2.1.0 (Linux; U; Android
     * 9;Username/bob;Version/playstorepreprod(204)). When the agent has no parentheses, the result
     * is only the user-name and version clause, without the platform text.
     */
    public static String embedUserNameAndVersionInUserAgent(String userName)
    {
        //Adds a clause of type: Username/myusername;Version/<flavor><build type>(<version code>)
        //inside the parentheses of the system user agent
        
        String userAgent = System.getProperty("http.agent");
        // The lazy .*? stops at the first closing parenthesis, so only the first parenthesised
        // group gets the clause even when the agent has several.
        Pattern uaRegex = Pattern.compile("\\((.*?)\\)");
        Matcher uaMatcher = uaRegex.matcher(userAgent);

        String userNameString = "Username/" + userName;
        // Flavor, build type and the number in the version clause are fixed literals here, not
        // read from the build at run time.
        String configString = "playstore" + "preprod";
        
        String versionString = "Version/"+configString + "(" + 204 +")";
        String userNameVersionString = userNameString + ";" + versionString;
        String newUserAgent = "";
        if(uaMatcher.find()) {
            //Is found so insert our user name and version
            String newString = uaMatcher.group(1);
            if(TextUtils.isEmpty(newString)){
                //User agent was empty, so just use the username
                newString = userNameString;
            }
            else{
                newString = newString + ";" + userNameVersionString;
            }
            // String.replace swaps every occurrence of the group text in the agent, not only the
            // one inside the parentheses.
            newUserAgent = userAgent.replace(uaMatcher.group(1), newString);
        }
        else {
            newUserAgent = userNameVersionString;
        }

        return newUserAgent;
    }

	/**
	 * Builds a new mutable map on each call, so callers can add x-auth or other headers without
	 * affecting other requests. Authorization is Basic with the static credentials, User-Agent is
	 * built from the static user name, and Accept and Content-Type are both JSON.
	 */
	public static Map<String,String> generateHeaders() {

		Map<String,String> headers = new HashMap<String,String>(4);
		headers.put(HEADER_ACCEPT, HEADER_VALUE_APPLICATION_JSON);
		headers.put(HEADER_CONTENT_TYPE, HEADER_VALUE_APPLICATION_JSON);
		headers.put(HEADER_AUTHORIZATION, getUserLoginAuthorization(mUsername, mPassword));
        // The static user name stays null until loginRequest runs in this process, so the
        // User-Agent then falls back to the name CacheManager has stored.
        if(mUsername==null)
        {
            String username = CacheManager.getInstance(VerifiedMobileApplication.getContext()).getUserName();
            headers.put("User-Agent", embedUserNameAndVersionInUserAgent(username));
        }
        else
        {
            headers.put("User-Agent", embedUserNameAndVersionInUserAgent(mUsername));
        }

		headers.put(HEADER_VERSION, RESOURCE_REQUEST_VERSION);
		return headers;
	}
	
	/**
	 * Sends a GET to the close URL for batchId with the auth token. Both handlers share one weak
	 * reference, so if the listener is collected neither success nor failure is reported. The
	 * success handler keeps batchId because it reports that id, not anything read from the reply.
	 */
	public void closePhotoBatch(String QueueTag, PhotoBatchListener listener, long batchId) {
		WeakReference<PhotoBatchListener> batchListenerWeakReference = new WeakReference<PhotoBatchListener>(listener);
		String url = UrlHelper.closePhotoBatchUrl(batchId);
		
		Map<String,String> headers = NetworkManager.generateHeaders();
        headers.put(HEADER_X_AUTH, CacheManager.getInstance(
        		VerifiedMobileApplication.getContext()).getAuthToken());
        
        
		GsonRequest<PhotoBatchModel> gsonPhotoBatchRequest = new GsonRequest<PhotoBatchModel>(
				Request.Method.GET, url,
				PhotoBatchModel.class, headers, null, new PhotoBatchCloseResponseHandler(batchListenerWeakReference, batchId), 
				new PhotoBatchCloseErrorHandler(batchListenerWeakReference));

		gsonPhotoBatchRequest.setTag(QueueTag);
		// 10000 ms first try, one retry, multiplier 1: the retry gets 10000 + 10000 × 1 = 20000
		// ms.
		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 1, 1);
		gsonPhotoBatchRequest.setRetryPolicy(retryPolicy);
		mRequestQueue.add(gsonPhotoBatchRequest);
	}

    /**
	 * Send the GCM info to verified
	 */
	public void sendGCMIdentifierToVerified() {
		CacheManager cm = CacheManager
				.getInstance(VerifiedMobileApplication.getContext());
		// Nothing is sent when no registration ID is cached, so calling this before registration
		// has finished does nothing.
		String regId = cm.getGCMRegistrationID();
		
		if(!TextUtils.isEmpty(regId)) {
			// The flag is false here and true in the deregistration call. No listeners are passed,
			// so the outcome reaches no caller, and no tag is set, so cancelQueueTag cannot cancel
			// it.
			PostGCMTokenRequest request = new PostGCMTokenRequest(false, null, null);
			mRequestQueue.add(request);
		}

    }

	/**
	 * Send the GCM deregistration to verified
	 */
	public void sendGCMDeregistrationToVerified() {
		// Unlike registration, this is sent without checking for a cached registration ID.
		PostGCMTokenRequest request = new PostGCMTokenRequest(true, null, null);
		mRequestQueue.add(request);
    }

	/**
	 * Same GET shape, headers and retry policy as closePhotoBatch; the new batch id comes back
	 * through onBatchCreated.
	 */
	public void createPhotoBatch(String QueueTag, PhotoBatchListener listener) {
		WeakReference<PhotoBatchListener> batchListenerWeakReference = new WeakReference<PhotoBatchListener>(listener);
		String url = UrlHelper.createPhotoBatchUrl();
		
		Map<String,String> headers = NetworkManager.generateHeaders();
        headers.put(HEADER_X_AUTH, CacheManager.getInstance(
        		VerifiedMobileApplication.getContext()).getAuthToken());
        
        
		GsonRequest<CreatePhotoBatchResponse> gsonPhotoBatchRequest = new GsonRequest<CreatePhotoBatchResponse>(
				Request.Method.GET, url,
				CreatePhotoBatchResponse.class, headers, null, new PhotoBatchCreateResponseHandler(batchListenerWeakReference), new PhotoBatchCreateErrorHandler(batchListenerWeakReference));

		gsonPhotoBatchRequest.setTag(QueueTag);
		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(10000, 1, 1);
		gsonPhotoBatchRequest.setRetryPolicy(retryPolicy);
		mRequestQueue.add(gsonPhotoBatchRequest);
	}


    /**
     * Creates the singleton on the first call; later calls ignore the context argument. Only the
     * application context is kept, so an Activity passed in is not held by the instance.
     */
    public static NetworkManager getInstance(Context context) {
        if (null == sInstance) {
            sInstance = new NetworkManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Volley.newRequestQueue creates and starts the queue's worker threads, which then live as
     * long as the singleton.
     */
    private NetworkManager(Context appContext) {
        mAppContext = appContext;
        mRequestQueue = Volley.newRequestQueue(appContext);
    }

	

	
	/**
	 * Full-size avatar; unlike the thumbnail call, an exception thrown while building the request
	 * reaches the caller.
	 */
	final public void profileImageRequest(String QueueTag, int userId, ProfileImageListener profileImageListener) {
		requestProfileImage(false, QueueTag, userId, profileImageListener);
	}
	
	final public void profileThumbnailRequest(String QueueTag, int userId, ProfileImageListener profileImageListener) {
		// Any exception thrown while building or queueing the request becomes the listener's
		// failure callback, so such errors are reported the same way as a failed response.
		try {
			requestProfileImage(true, QueueTag, userId, profileImageListener);
		} catch (Exception cause) {
			profileImageListener.profileImageLoadingFailed(userId);
		}
	}
	
	/**
	 * Builds the full-image URL, then swaps in the thumbnail URL when asked. Either way the JSON
	 * reply is parsed into ProfileImage, and both handlers get userId so the listener can tell
	 * which avatar the result belongs to.
	 */
	final public void requestProfileImage(boolean isThumbnail, String QueueTag, int userId, ProfileImageListener profileImageListener) {
		WeakReference<ProfileImageListener> imageListenerWeakReference = new WeakReference<ProfileImageListener>(profileImageListener);
		String url = UrlHelper.getProfileImageUrl(userId);
		
		if (isThumbnail) {
			url = UrlHelper.getProfileThumbnailUrl(userId);
		}

		Log.d("verified_sync", url);
		Map<String,String> headers = NetworkManager.generateHeaders();
        headers.put(HEADER_X_AUTH, CacheManager.getInstance(mAppContext).getAuthToken());
        
        
		GsonRequest<ProfileImage> gsonUserProfileImageRequest = new GsonRequest<ProfileImage>(
				Request.Method.GET, url,
				ProfileImage.class, headers, null, new ProfileImageResponseHandler(imageListenerWeakReference, userId), new ProfileImageErrorHandler(imageListenerWeakReference, userId));

		gsonUserProfileImageRequest.setTag(QueueTag);
		// Same policy as photo uploads: 40000 ms first, up to 10 retries, each adding 1.2 × the
		// current timeout, so the first retry waits 40000 + 48000 = 88000 ms.
		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(INITIAL_TIMEOUT_MS_UPLOAD_PHOTO, 10, 1.2f);
		gsonUserProfileImageRequest.setRetryPolicy(retryPolicy);
		mRequestQueue.add(gsonUserProfileImageRequest);
		
	}
	
    /**
     * Stores the credentials in the static fields before building headers, so this request's
     * Authorization header carries them, and so does every later generateHeaders call, even if
     * this login fails. No x-auth header is added and no retry policy is set, so Volley's default
     * applies. The password goes to the success handler so it can be handed back with the user
     * info.
     */
    final public void loginRequest(final String QueueTag, final String userName, final String password, final LoginListener listener) {
    	WeakReference<LoginListener> loginListenerWeakReference = new WeakReference<LoginListener>(listener);
    	
    	String url = UrlHelper.getUserLoginUrl();
    	mUsername = userName;
    	mPassword = password;
    	
	    Map<String,String> headers = NetworkManager.generateHeaders();
	    
		GsonRequest<UserInfo> gsonUserAuthRequest = new GsonRequest<UserInfo>(
				Request.Method.GET, url,
				UserInfo.class, headers, null, new LoginResponseHandler(loginListenerWeakReference, password), new LoginErrorHandler(loginListenerWeakReference));

		gsonUserAuthRequest.setTag(QueueTag);
		mRequestQueue.add(gsonUserAuthRequest);
    }

    /**
     * Pulls the text of a "message" field from the raw error body by regex instead of parsing
     * JSON. Example: {"message":"Invalid login"} matches "message":"Invalid login", stripping
     * quotes gives message:Invalid login, and splitting on the colon gives Invalid login. With no
     * message field the result is an empty string.
     */
    private static String getMessageFromErrorResponse(String errorResponse){
        Pattern msgRegex = Pattern.compile("\"message\":\"(.+)\"");
        Matcher msgMatcher = msgRegex.matcher(errorResponse);
        String errorMessage = "";
        if(msgMatcher.find() && msgMatcher.groupCount() != 0) {
            //is found so return the error message
            String errorVal = msgMatcher.group(0);
            errorVal = doublequoteRegex.matcher(errorVal).replaceAll("");
            String[] errorValSplit = errorVal.split(":");
            errorMessage = errorValSplit[1];
        }
        return errorMessage;
    }

    /**
     * Compiled once and shared; getMessageFromErrorResponse uses it to remove every double quote
     * from the match. Declaring it after that method is fine because static fields are set when
     * the class loads, before any method runs.
     */
    private static final Pattern doublequoteRegex = Pattern.compile("\"");

    /**
     * Posts a JSON body holding the email under "user" to the reset URL; the outcome reaches the
     * LoginListener through onPassResetSuccess or onPassResetFailed.
     */
    final public void passwordResetRequest(final String QueueTag, String email, final LoginListener listener) {

    	WeakReference<LoginListener> loginListenerWeakReference = new WeakReference<LoginListener>(listener);
    	
    	String url = UrlHelper.getPasswordResetUrl();
    	
    	JSONObject json = null;
    	try {
			json = new JSONObject();
			// String.valueOf turns a null email into the text null, so the key is always present
			// in the body.
			json.put("user", String.valueOf(email));
		} catch (JSONException cause) {
			Log.e(QueueTag, "passwordResetRequest", cause);
			return;
		}
    	
        // A JsonObjectRequest: none of the headers from generateHeaders, including auth and
        // the version header, are sent. It keeps the status code and hands it to the handler,
        // whose success is reported only through onResponseWithStatusCode.
        final PasswordResetResponseHandler resetHandler = new PasswordResetResponseHandler(loginListenerWeakReference);
        JsonObjectRequest resetPassRequest = new JsonObjectRequest(Request.Method.POST, url, json, resetHandler, new PasswordResetErrorHandler(loginListenerWeakReference)) {
            // Carries the status from the parse step, which Volley runs on a network thread, to
            // deliverResponse, which runs later on the delivery thread.
            private int mStatusCode;

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Recorded before calling super because the parsed Response object does not carry
                // the status code.
                mStatusCode = response.statusCode;
                return super.parseNetworkResponse(response);
            }

            @Override
            protected void deliverResponse(JSONObject response) {
                super.deliverResponse(response);
                resetHandler.onResponseWithStatusCode(response, mStatusCode);
            }
        };
		resetPassRequest.setTag(QueueTag);
		mRequestQueue.add(resetPassRequest);
    }
    
	/**
	 * Cancels every queued or in-flight request whose tag is this same object; Volley delivers
	 * neither response nor error for a cancelled request.
	 */
	final public void cancelQueueTag(String cancelTag) {
		mRequestQueue.cancelAll(cancelTag);
	}
	
	/**
	 * The handler holds the data listener strongly, but the pagination listener only weakly, so
	 * paging stops without notice once its owner is collected. Pagination is reported from
	 * onResponseWithStatusCode, not from onResponse.
	 */
	final public void workordersRequest(final String QueueTag, String paginatedUrl, Response.Listener<WorkOrder> photoSetsListener, PaginationListener paginationListener, Response.ErrorListener errorListener) {
		final WeakReference<PaginationListener> paginationListenerWeakReference = new WeakReference<PaginationListener>(paginationListener);

        Map<String,String> headers = NetworkManager.generateHeaders();
        headers.put(HEADER_X_AUTH, CacheManager.getInstance(mAppContext).getAuthToken());
        
        
		GsonRequest<WorkOrder> workOrderGsonRequest = new GsonRequest<WorkOrder>(
				Request.Method.GET, paginatedUrl,
				WorkOrder.class, headers, null, new WorkOrderResponseHandler(photoSetsListener, paginationListenerWeakReference), new WorkorderErrorHandler(errorListener));

		// 5000 ms first try and one retry at 5000 + 5000 × 1.0 = 10000 ms; the other paginated
		// fetches use the same shape.
		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(INITIAL_TIMEOUT_MS_WORKORDERS, 1, 1.0f);
		workOrderGsonRequest.setRetryPolicy(retryPolicy);
		workOrderGsonRequest.setTag(QueueTag);
		mRequestQueue.add(workOrderGsonRequest);
	}

	/**
	 * Same flow as workordersRequest, except pagination is reported from onResponse and only when
	 * the reply has page info.
	 */
	public final void photoCategoriesRequest(final String QueueTag, String paginatedUrl, Response.Listener<PhotoCategories> listener, PaginationListener paginationListener, Response.ErrorListener errorListener) {
		final WeakReference<PaginationListener> paginationListenerWeakReference = new WeakReference<PaginationListener>(paginationListener);

		Map<String,String> headers = NetworkManager.generateHeaders();
        headers.put(HEADER_X_AUTH, CacheManager.getInstance(mAppContext).getAuthToken());
        
        
		GsonRequest<PhotoCategories> photoCategoriesGsonRequest = new GsonRequest<PhotoCategories>(
				Request.Method.GET, paginatedUrl,
				PhotoCategories.class, headers, null, new PhotoCategoriesResponseHandler(listener, paginationListenerWeakReference), new PhotoCategoriesErrorHandler(errorListener));

		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(INITIAL_TIMEOUT_MS_CATEGORIES, 1, 1.0f);
		photoCategoriesGsonRequest.setRetryPolicy(retryPolicy);
		photoCategoriesGsonRequest.setTag(QueueTag);
		mRequestQueue.add(photoCategoriesGsonRequest);
	}

	/**
	 * Like categories, and unlike users, resources, comments and photos, this skips the pagination
	 * callback when the reply has no pagination block, so for tags the PaginationListener never
	 * receives null.
	 */
	public final void photoTagsRequest(final String QueueTag, String paginatedUrl, final Response.Listener<PhotoTagsModel> listener, PaginationListener paginationListener, final Response.ErrorListener errorListener) {
		final WeakReference<PaginationListener> paginationListenerWeakReference = new WeakReference<PaginationListener>(paginationListener);

        Map<String,String> headers = NetworkManager.generateHeaders();
        headers.put(HEADER_X_AUTH, CacheManager.getInstance(mAppContext).getAuthToken());
        
        
		GsonRequest<PhotoTagsModel> photoTagsGsonRequest = new GsonRequest<PhotoTagsModel>(
				Request.Method.GET, paginatedUrl,
				PhotoTagsModel.class, headers, null, new Response.Listener<PhotoTagsModel>() {
					@Override
					public void onResponse(PhotoTagsModel response) {
						if (response != null && response.result != null) {
							listener.onResponse(response);
							Log.d(TAG, "PhotoTagsModel response received");
							
							if (response.result.pagination != null) {
								PaginationListener paginationListener = paginationListenerWeakReference.get();
								if (paginationListener != null) {
									paginationListener.paginationResponse(SyncLogObjectType.PhotoTag, response.result.pagination);
								}
							}
						} else {
							Log.d(TAG, "Error getting PhotoTagsModel: empty response");
						}
					}

					@Override
					public void onResponseWithStatusCode(PhotoTagsModel response,
							int statusCode) {
						// The status callback forwards the response without a null check, unlike
						// onResponse.
						listener.onResponseWithStatusCode(response, statusCode);
						Log.d(TAG, "Status Code for PhotoTagsModel Success Response: " + statusCode);
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG, "Error getting PhotoTagsModel");
						if (errorListener != null) {
							errorListener.onErrorResponse(error);
						}
					}
				});

		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(INITIAL_TIMEOUT_TAGS, 1, 1.0f);
		photoTagsGsonRequest.setRetryPolicy(retryPolicy);
		photoTagsGsonRequest.setTag(QueueTag);
		mRequestQueue.add(photoTagsGsonRequest);
	}

	/**
	 * Everything happens in onResponseWithStatusCode; onResponse is empty. When the listener is
	 * still alive it always gets a pagination call, with null when the result or its page info is
	 * missing.
	 */
	public final void syncLogRequest(String QueueTag, String paginatedUrl, Response.Listener<SyncLogModel> listener, PaginationListener paginationListener, final Response.ErrorListener errorListener) {
		final WeakReference<PaginationListener> paginationListenerWeakReference = new WeakReference<PaginationListener>(paginationListener);

        Map<String,String> headers = NetworkManager.generateHeaders();
        headers.put(HEADER_X_AUTH, CacheManager.getInstance(mAppContext).getAuthToken());
        
        
		GsonRequest<SyncLogModel> syncLogsGsonRequest = new GsonRequest<SyncLogModel>(
				Request.Method.GET, paginatedUrl,
				SyncLogModel.class, headers, null, new Response.Listener<SyncLogModel>() {
					@Override
					public void onResponse(SyncLogModel response) {
					}

					@Override
					public void onResponseWithStatusCode(SyncLogModel response,
							int statusCode) {
						// The data listener runs before the pagination listener, so the page is
						// handled before the next step of paging is reported.
						listener.onResponseWithStatusCode(response,
								statusCode);
						Log.d(TAG, "Status Code for SyncLogs Success Response: " + statusCode);
						PaginationListener paginationListener = paginationListenerWeakReference.get();
						if (paginationListener != null) {
							if (response.result != null && response.result.pagination != null) {
								paginationListener.paginationResponse(SyncLogObjectType.SyncLog, response.result.pagination);
							} else {
								paginationListener.paginationResponse(SyncLogObjectType.SyncLog, null);
							}
						}
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG, "Error getting PhotoTagsModel");
						if (errorListener != null) {
							errorListener.onErrorResponse(error);
						}
					}
				});

		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(INITIAL_TIMEOUT_MS_SYNCLOGS, 1, 1.0f);
		syncLogsGsonRequest.setRetryPolicy(retryPolicy);
		syncLogsGsonRequest.setTag(QueueTag);
		mRequestQueue.add(syncLogsGsonRequest);
	}

	/**
	 * Pagination is reported only after a non-null result has been passed on; a missing pagination
	 * block is reported as null, so the listener still hears about this page.
	 */
	public void usersRequest(String QueueTag, String paginatedUrl, final Response.Listener<UsersPaginated> listener, PaginationListener paginationListener, final Response.ErrorListener errorListener) {
		final WeakReference<PaginationListener> paginationListenerWeakReference = new WeakReference<PaginationListener>(paginationListener);

        Map<String,String> headers = NetworkManager.generateHeaders();
        headers.put(HEADER_X_AUTH, CacheManager.getInstance(mAppContext).getAuthToken());
        
		GsonRequest<UsersPaginated> allUsersGsonRequest = new GsonRequest<UsersPaginated>(
				Request.Method.GET, paginatedUrl,
				UsersPaginated.class, headers, null, new Response.Listener<UsersPaginated>() {
					@Override
					public void onResponse(UsersPaginated response) {
						if (response != null && response.result != null) {
							listener.onResponse(response);
							Log.d(TAG, "UsersPaginated response received");
							
							PaginationListener paginationListener = paginationListenerWeakReference.get();
							if (paginationListener != null) {
								if (response.result.pagination != null) {
									paginationListener.paginationResponse(SyncLogObjectType.User, response.result.pagination);
								} else {
									paginationListener.paginationResponse(SyncLogObjectType.User, null);
								}
							}
						} else {
							Log.d(TAG, "Error getting UsersPaginated: empty response");
						}
					}

					@Override
					public void onResponseWithStatusCode(UsersPaginated response,
							int statusCode) {
						listener.onResponseWithStatusCode(response, statusCode);
						Log.d(TAG, "Status Code for UsersPaginated Success Response: " + statusCode);
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG, "Error getting UsersPaginated");
						if (errorListener != null) {
							errorListener.onErrorResponse(error);
						}
					}
				});

		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(INITIAL_TIMEOUT_MS_USERS, 1, 1.0f);
		allUsersGsonRequest.setRetryPolicy(retryPolicy);
		allUsersGsonRequest.setTag(QueueTag);
		mRequestQueue.add(allUsersGsonRequest);
	}

	/**
	 * Same flow as usersRequest, with pagination keyed as Resource and the 5000 ms, one-retry
	 * policy.
	 */
	public void resourcesRequest(String QueueTag, String paginatedUrl, final Response.Listener<Resources> resourcesListener, PaginationListener paginationListener, final Response.ErrorListener errorListener) {
		final WeakReference<PaginationListener> paginationListenerWeakReference = new WeakReference<PaginationListener>(paginationListener);

        Map<String,String> headers = NetworkManager.generateHeaders();
        headers.put(HEADER_X_AUTH, CacheManager.getInstance(mAppContext).getAuthToken());

		GsonRequest<Resources> resourcesGsonRequest = new GsonRequest<Resources>(Request.Method.GET, 
				paginatedUrl,
				Resources.class, headers, null, new Listener<Resources>() {

					@Override
					public void onResponse(Resources response) {
						if (response != null && response.result != null) {
							resourcesListener.onResponse(response);

							PaginationListener paginationListener = paginationListenerWeakReference.get();
							if (paginationListener != null) {
								if (response.result != null && response.result.pagination != null) {
									paginationListener.paginationResponse(SyncLogObjectType.Resource, response.result.pagination);
								} else {
									paginationListener.paginationResponse(SyncLogObjectType.Resource, null);
								}
							}

						} else {
							Log.d(TAG, "Error getting Resources: empty response");
						}
					}

					@Override
					public void onResponseWithStatusCode(Resources response,
							int statusCode) {
						resourcesListener.onResponseWithStatusCode(response, statusCode);
						Log.d(TAG, "Status Code for Resources Success Response: " + statusCode);
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG, "Error getting Resources");
						if (errorListener != null) {
							errorListener.onErrorResponse(error);
						}
					}
				});		

		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(INITIAL_TIMEOUT_MS_RESOURCES, 1, 1.0f);
		resourcesGsonRequest.setRetryPolicy(retryPolicy);
		resourcesGsonRequest.setTag(QueueTag);
		mRequestQueue.add(resourcesGsonRequest);
	}

	/**
	 * Same flow as resourcesRequest, with pagination keyed as PhotoComments and the same 5000 ms,
	 * one-retry policy.
	 */
	public void photoCommentsRequest(String QueueTag, String paginatedUrl, final Response.Listener<PhotoComments> photoCommentsListener, PaginationListener paginationListener, final Response.ErrorListener errorListener) {
		final WeakReference<PaginationListener> paginationListenerWeakReference = new WeakReference<PaginationListener>(paginationListener);

		Map<String,String> headers = NetworkManager.generateHeaders();
        headers.put(HEADER_CONTENT_TYPE, HEADER_VALUE_APPLICATION_JSON);
        headers.put(HEADER_X_AUTH, CacheManager.getInstance(mAppContext).getAuthToken());
        
		GsonRequest<PhotoComments> photoCommentsGsonRequest = new GsonRequest<PhotoComments>(Request.Method.GET, 
				paginatedUrl,
				PhotoComments.class, headers, null, new Listener<PhotoComments>() {

					@Override
					public void onResponse(PhotoComments response) {
						if (response != null && response.result != null) {
							photoCommentsListener.onResponse(response);

							PaginationListener paginationListener = paginationListenerWeakReference.get();
							if (paginationListener != null) {
								if (response.result != null && response.result.pagination != null) {
									paginationListener.paginationResponse(SyncLogObjectType.PhotoComments, response.result.pagination);
								} else {
									paginationListener.paginationResponse(SyncLogObjectType.PhotoComments, null);
								}
							}

						} else {
							Log.d(TAG, "Error getting Photo Comments: empty response");
						}
					}

					@Override
					public void onResponseWithStatusCode(PhotoComments response,
							int statusCode) {
						photoCommentsListener.onResponseWithStatusCode(response, statusCode);
						Log.d(TAG, "Status Code for Photo Comments Success Response: " + statusCode);
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG, "Error getting Photo Comments");
						if (errorListener != null) {
							errorListener.onErrorResponse(error);
						}
					}
				});		

		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(INITIAL_TIMEOUT_MS_RESOURCES, 1, 1.0f);
		photoCommentsGsonRequest.setRetryPolicy(retryPolicy);
		photoCommentsGsonRequest.setTag(QueueTag);
		mRequestQueue.add(photoCommentsGsonRequest);
	}

	/**
	 * The request classes used here and in the next three methods supply their own URL, headers
	 * and body. No tag is set, so cancelQueueTag cannot reach them, and no retry policy is set
	 * here.
	 */
	public void postAlbumRequest(String albumName, Listener<WorkOrderModel> listener, ErrorListener errorListener) {
		PostPhotoSetRequest request = new PostPhotoSetRequest(albumName, listener, errorListener);
		mRequestQueue.add(request);
	}

	/**
	 * Creates a category under parentCategoryId; postPhotoCategoryRequest uses the overload
	 * without a parent.
	 */
	public void postPhotoSubcategoryRequest(String categoryName, int parentCategoryId, Listener<PhotoCategoryModel> listener, ErrorListener errorListener) {
		PostPhotoCategoryRequest request = new PostPhotoCategoryRequest(categoryName, parentCategoryId, listener, errorListener);
		mRequestQueue.add(request);
	}

	public void postPhotoCategoryRequest(String categoryName, Listener<PhotoCategoryModel> listener, ErrorListener errorListener) {
		PostPhotoCategoryRequest request = new PostPhotoCategoryRequest(categoryName, listener, errorListener);
		mRequestQueue.add(request);
	}

	public void postPhotoTagRequest(String tagName, Listener<PhotoTagModel> listener, ErrorListener errorListener) {
		PostPhotoTagRequest request = new PostPhotoTagRequest(tagName, listener, errorListener);
		mRequestQueue.add(request);
	}

	/**
	 * Gets its own policy: 10000 ms first try and one retry at 10000 + 10000 × 1.4 = 24000 ms.
	 */
	public void postPhotoCommentRequest(int photo_id, String comment, Listener<PhotoCommentModel> photoCommentModelListener, ErrorListener errorListener) {
		PostPhotoCommentRequest request = new PostPhotoCommentRequest(photo_id, comment, photoCommentModelListener, errorListener);
		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(INITIAL_TIMEOUT_MS_POST_COMMENT, 1, 1.4f);
		request.setRetryPolicy(retryPolicy);
		mRequestQueue.add(request);
	}

	/**
	 * Same flow as resourcesRequest, with pagination keyed as Photo; a reply without a result
	 * reaches no listener at all, only the log.
	 */
	public void photosRequest(final String QueueTag, String paginatedUrl, final Response.Listener<Photos> photosListener, PaginationListener paginationListener, final Response.ErrorListener errorListener) {
		final WeakReference<PaginationListener> paginationListenerWeakReference = new WeakReference<PaginationListener>(paginationListener);

		Map<String,String> headers = NetworkManager.generateHeaders();
        headers.put(HEADER_X_AUTH, CacheManager.getInstance(mAppContext).getAuthToken());
        
        
		GsonRequest<Photos> photosGsonRequest = new GsonRequest<Photos>(
				Request.Method.GET, paginatedUrl,
				Photos.class, headers, null, new Response.Listener<Photos>() {
					@Override
					public void onResponse(Photos response) {
						if (response != null && response.result != null) {
							photosListener.onResponse(response);
							
							PaginationListener paginationListener = paginationListenerWeakReference.get();
							if (paginationListener != null) {
								
								if (response.result != null && response.result.pagination != null) {
									paginationListener.paginationResponse(SyncLogObjectType.Photo, response.result.pagination);
								} else {
									paginationListener.paginationResponse(SyncLogObjectType.Photo, null);
								}
							}
						} else {
							Log.d(TAG, "Error getting Photo Batches: empty response");
						}
					}

					@Override
					public void onResponseWithStatusCode(Photos response,
							int statusCode) {
						photosListener.onResponseWithStatusCode(response, statusCode);
						Log.d(TAG, "Status Code for Photo Success Response: " + statusCode);
					}
				}, 
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.d(TAG, "Error getting Photo");
						if (errorListener != null) {
							errorListener.onErrorResponse(error);
						}
					}
				});

		DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(INITIAL_TIMEOUT_MS_RESOURCES, 1, 1.0f);
		photosGsonRequest.setRetryPolicy(retryPolicy);
		photosGsonRequest.setTag(QueueTag);
		mRequestQueue.add(photosGsonRequest);
	}

	/**
	 * Use this method when you need a callback for the upload with fail/success events.
	 * This request is stored in the cache and is given the photo upload tag for
	 * management.
	 * 
	 * @return true if the request was queued.
	 */
	public boolean photoUploadRequest(Photo photoRecord, boolean uploadAnnotation, final PhotoUploadListener listener) {
		
		// The try covers building and queueing only; a false return means nothing was queued.
		// Exceptions thrown later inside the callbacks are not caught by it.
		try {
			// The callbacks reach the listener only through this weak reference, so if it is
			// collected the upload still runs but nobody hears the result.
			WeakReference<PhotoUploadListener> photoUploadListenerWeakReference = new WeakReference<PhotoUploadListener>(listener);

			PhotoUploadRequest postPhoto = new PhotoUploadRequest(UrlHelper.postPhotoUrl(), 
					CacheManager.getInstance(mAppContext).getAuthToken(),
					new Response.ErrorListener() {

						@Override
						public void onErrorResponse(VolleyError error) {
							// Routing order: a response with a body wins and passes the server's
							// status and body text; without one, network and timeout errors go to
							// onConnectivityProblem; anything else is a failure with status 0.
							if (error != null) {
								VolleyLog.wtf(TAG, error);
								if (photoUploadListenerWeakReference.get() != null) {
									try {
										if (error.networkResponse != null && error.networkResponse.data != null) {
											photoUploadListenerWeakReference.get().onUploadFail(error.networkResponse.statusCode, new String(error.networkResponse.data));
										} else if (error instanceof NetworkError || error instanceof TimeoutError) {
											photoUploadListenerWeakReference.get().onConnectivityProblem();
										} else {
											photoUploadListenerWeakReference.get().onUploadFail(0, "Unknown network error");
										}
									} catch (Exception cause) {
										Log.e(TAG, "photoUploadRequest", cause);
									}
								}
							}
						}
					},
					new Response.Listener<String>() {

						@Override
						public void onResponse(String response) {
						}

						@Override
						public void onResponseWithStatusCode(String response, int statusCode) {

							// 201 and 202 mean success. The new photo id is the text after the
							// last slash of the body, so a body ending in /photos/1234 gives 1234.
							// A null body is still a success, with id 0. Any other status goes to
							// onUploadFail with the body as the message.
							int newId = 0;
							switch (statusCode) {
							case HttpStatusCode.HTTP_ACCEPTED:
							case HttpStatusCode.HTTP_CREATED:
								
								if (response!=null) {
									// The body must end in a decimal id after its last slash, or
									// Integer.valueOf throws NumberFormatException.
									newId = Integer.valueOf(response.substring(response.lastIndexOf("/") + 1, response.length()));
									
									if (photoUploadListenerWeakReference.get()!=null) {
										photoUploadListenerWeakReference.get().onUploadSuccess(newId, photoRecord);
									}

									Log.d("PhotoUploadRequest", "New Photo id: " + newId);
									
								} else if (photoUploadListenerWeakReference.get()!=null){
									photoUploadListenerWeakReference.get().onUploadSuccess(newId, photoRecord);
								}
								break;

							default:
								if (photoUploadListenerWeakReference.get()!=null) {
									photoUploadListenerWeakReference.get().onUploadFail(statusCode, response);
								}
								break;
							}
						}
					},
					photoRecord, uploadAnnotation);

			// Marks the request cacheable in Volley's cache, as the image download and delete
			// requests here are.
			postPhoto.setShouldCache(true);

			// Generous budget for large bodies: 40000 ms first try, then up to 10 retries, each
			// adding 1.2 × the current timeout, giving 88000 ms for the second attempt.
			DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(INITIAL_TIMEOUT_MS_UPLOAD_PHOTO,10 , 1.2f);
			postPhoto.setRetryPolicy(retryPolicy);
			// Every upload gets the PHOTO_UPLOAD tag whatever the caller wants, so
			// cancelQueueTag(QueueTags.PHOTO_UPLOAD) cancels all queued uploads at once.
			postPhoto.setTag(QueueTags.PHOTO_UPLOAD);
			mRequestQueue.add(postPhoto);
			return true;
		} catch (Exception cause) {
			Log.e(TAG, "photoUploadRequest", cause);
			return false;
		}
	}

    /**
     * Delete a photo from server
     */
    public void photoDeleteRequest(String QueueTag, Photo photoRecord, boolean annotation, final Response.Listener<Bitmap> photoListener) {
        // Only a success reaches photoListener; the status callback just logs the code, and the
        // error listener never calls the caller, so a failed delete produces no callback.
        PhotoDeleteRequest request = new PhotoDeleteRequest(photoRecord.photo_id, annotation, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap response) {
                photoListener.onResponse(response);
            }

            @Override
            public void onResponseWithStatusCode(Bitmap bitmap, int statusCode) {
                Log.d(TAG," photo delete  status code "+ statusCode);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error == null) {
                    return;
                }

                if(error.networkResponse == null) {
                    return;
                }
                if (error.networkResponse.statusCode == HttpStatusCode.HTTP_UNSUPPORTED_TYPE) {
                }
            }
        });

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(INITIAL_TIMEOUT_MS_RESOURCES, 1, 1.0f);
        request.setRetryPolicy(retryPolicy);
        request.setTag(QueueTag);
        request.setShouldCache(true);
        mRequestQueue.add(request);
    }

    /**
     * Builds an HTTP Basic value from "user:password" in Base64. Example: user bob with password
     * pw gives "bob:pw" and the header Basic Ym9iOnB3. NO_WRAP keeps the encoding on one line, as
     * a line break would corrupt the header value.
     */
    private static String getUserLoginAuthorization(String userName, String passWord) {
		String userPass = userName + ":" + passWord;
		return "Basic " + Base64.encodeToString(userPass.getBytes(), Base64.NO_WRAP);
	}

	/**
	 * The pair holds link speed first and RSSI second, both read from WifiManager's current
	 * connection info. When the active network is not a connected Wi-Fi network, both values are
	 * -911.
	 */
	public static Pair<Integer, Integer> debug_wifi_getSpeedAndStrength(Context context) {
		Pair<Integer, Integer> result;

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo nInfo = connectivityManager.getActiveNetworkInfo();
		if (nInfo != null && nInfo.getType() == ConnectivityManager.TYPE_WIFI && nInfo.isConnected()) {

			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			int rssi = wifiManager.getConnectionInfo().getRssi();
			int speed = wifiManager.getConnectionInfo().getLinkSpeed();
			result = new Pair<Integer, Integer>(speed, rssi);
		} else {
			result = new Pair<Integer, Integer>(-911, -911);
		}

		return result;
	}

    /**
     * True only when an active network exists and reports itself connected; it does not check that
     * the server can be reached.
     */
    public static boolean isConnected(Context context) {
        //Get a connectivity manager.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        //Check for active n/w connection.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    /**
	 * With this method you can perform an image request.
	 * @param QueueTag
	 *            the tag to perform actions over the queue.
	 * @param imageListener
	 *            returns the bitmap if ok.
	 */
	public void imageRequest(String QueueTag, final long photo_id, int width, boolean annotated, final Response.Listener<Bitmap> imageListener) {

        // The success listener gets the bitmap; the status callback does nothing, and errors never
        // reach imageListener, so a failed download produces no callback at all.
        ImageDownloadRequest request = new ImageDownloadRequest(photo_id, width, annotated, new Response.Listener<Bitmap>() {

            @Override
            public void onResponse(Bitmap response) {
                imageListener.onResponse(response);
            }

            @Override
            public void onResponseWithStatusCode(Bitmap response, int statusCode) {
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error == null) {
                    return;
                }

                if(error.networkResponse == null) {
                    return;
                }
                // Only this status deletes the local record; an error without a response, such as
                // a timeout with no reply, returns early above and keeps the row.
                if (error.networkResponse.statusCode == HttpStatusCode.HTTP_UNSUPPORTED_TYPE) {
                    //photo not found on server so delete it.
                    DBPhotoHelper.deletePhoto(photo_id);
                }
            }
        });

        DefaultRetryPolicy retryPolicy = new DefaultRetryPolicy(INITIAL_TIMEOUT_MS_RESOURCES, 1, 1.0f);
        request.setRetryPolicy(retryPolicy);
        request.setTag(QueueTag);
        request.setShouldCache(true);
        mRequestQueue.add(request);


    }

	/**
	 * Logs and forwards to the caller's error listener; a null caller listener is allowed and just
	 * skips the forward.
	 */
	private static class PhotoCategoriesErrorHandler implements Response.ErrorListener {

        private final Response.ErrorListener errorListener;

        public PhotoCategoriesErrorHandler(Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
        }

        @Override
		public void onErrorResponse(VolleyError error) {
			Log.d(TAG, "Error getting PhotoCategories");
			if (errorListener != null) {
				errorListener.onErrorResponse(error);
			}
		}
	}

	/**
	 * Sends a non-null result to the listener first, then reports page info only when the reply
	 * has it; a reply without a result is logged and reaches neither listener.
	 */
	private static class PhotoCategoriesResponseHandler implements Response.Listener<PhotoCategories> {

        private final Response.Listener<PhotoCategories> listener;
        private final WeakReference<PaginationListener> paginationListenerWeakReference;

        public PhotoCategoriesResponseHandler(Listener<PhotoCategories> listener, WeakReference<PaginationListener> paginationListenerWeakReference) {
            this.listener = listener;
            this.paginationListenerWeakReference = paginationListenerWeakReference;
        }

        @Override
		public void onResponse(PhotoCategories response) {
			if (response != null && response.result != null) {
				listener.onResponse(response);
				Log.d(TAG, "PhotoCategories response received");

				if (response.result.pagination != null) {
					PaginationListener paginationListener = paginationListenerWeakReference.get();
					if (paginationListener != null) {
						paginationListener.paginationResponse(SyncLogObjectType.PhotoCategory, response.result.pagination);
					}
				}
			} else {
				Log.d(TAG, "Error getting PhotoCategories: empty response");
			}
		}

		@Override
		public void onResponseWithStatusCode(
				PhotoCategories response, int statusCode) {
			listener.onResponseWithStatusCode(response, statusCode);
			Log.d(TAG, "Status Code for PhotoCategories Success Response: " + statusCode);
		}
	}

	/**
	 * Logs and forwards; like the other error handlers, tolerates a null caller listener.
	 */
	private static class WorkorderErrorHandler implements Response.ErrorListener {

        private final Response.ErrorListener errorListener;

        public WorkorderErrorHandler(ErrorListener errorListener) {
            this.errorListener = errorListener;
        }

        @Override
		public void onErrorResponse(VolleyError error) {
			Log.d(TAG, "Error getting workorders");
			if (errorListener != null) {
				errorListener.onErrorResponse(error);
			}
		}
	}

	/**
	 * onResponse forwards the data only. onResponseWithStatusCode forwards it with the status and
	 * then reports pagination, which is passed on even when null. Both ignore a reply without a
	 * result.
	 */
	private static class WorkOrderResponseHandler implements Response.Listener<WorkOrder> {

        private final Response.Listener<WorkOrder> photoSetsListener;
        private final WeakReference<PaginationListener> paginationListenerWeakReference;

        public WorkOrderResponseHandler(Listener<WorkOrder> photoSetsListener, WeakReference<PaginationListener> paginationListenerWeakReference) {
            this.photoSetsListener = photoSetsListener;
            this.paginationListenerWeakReference = paginationListenerWeakReference;
        }

        @Override
		public void onResponse(WorkOrder response) {
			if (response != null && response.result != null) {
				photoSetsListener.onResponse(response);

				
			} else {
				Log.d(TAG, "Error getting workorders: empty response");
			}
		}

		@Override
		public void onResponseWithStatusCode(WorkOrder response, int statusCode) {
			if (response!=null && response.result!=null) {
				
				photoSetsListener.onResponseWithStatusCode(response, statusCode);
				PaginationListener paginationListener = paginationListenerWeakReference.get();
				if (paginationListener != null) {
					paginationListener.paginationResponse(SyncLogObjectType.WorkOrder, response.result.pagination);
				}
			} else {
				Log.d(TAG, "Error getting workorders: empty response");
			}
			
		}
	}

	/**
	 * Status comes from the network response when there is one. The message is Volley's error
	 * text, or empty when that text is empty; with no response the status is 0 and the message is
	 * empty even if Volley had text.
	 */
	private static class PasswordResetErrorHandler implements Response.ErrorListener {

        private final WeakReference<LoginListener> loginListenerWeakReference;

        public PasswordResetErrorHandler(WeakReference<LoginListener> loginListenerWeakReference) {
            this.loginListenerWeakReference = loginListenerWeakReference;
        }

        @Override
		public void onErrorResponse(VolleyError error) {
			LoginListener loginListener = loginListenerWeakReference.get();
			if (loginListener != null) {
				if (error != null) {
	
					String errorMessage = error.getMessage();
	
					if (!TextUtils.isEmpty(errorMessage) && error.networkResponse != null) {
						loginListener.onPassResetFailed(error.networkResponse.statusCode, errorMessage);
					} else if (error.networkResponse != null) {
						loginListener.onPassResetFailed(error.networkResponse.statusCode, "");
					} else {
						loginListener.onPassResetFailed(0, "");
					}
	
				} else {
					loginListener.onPassResetFailed(0, "Volley Error is Null");
				}
			}
		}
	}

	/**
	 * Success is signalled only from onResponseWithStatusCode, which the request built in
	 * passwordResetRequest calls with the status recorded during parsing.
	 */
	private static class PasswordResetResponseHandler implements Response.Listener<JSONObject> {

        private final WeakReference<LoginListener> loginListenerWeakReference;

        public PasswordResetResponseHandler(WeakReference<LoginListener> loginListenerWeakReference) {
            this.loginListenerWeakReference = loginListenerWeakReference;
        }

        @Override
		public void onResponse(JSONObject response) {

		}

		/**
		 * Whatever status was delivered as a success, 200 or otherwise, is passed on without
		 * checking.
		 */
		@Override
		public void onResponseWithStatusCode(JSONObject response, int statusCode) {
			LoginListener loginListener = loginListenerWeakReference.get();
			if (loginListener != null) {
				loginListener.onPassResetSuccess(statusCode);
			}
		}
	}

	private static class LoginErrorHandler implements Response.ErrorListener {

        private final WeakReference<LoginListener> loginListenerWeakReference;

        public LoginErrorHandler(WeakReference<LoginListener> loginListenerWeakReference) {
            this.loginListenerWeakReference = loginListenerWeakReference;
        }

        @Override
		public void onErrorResponse(VolleyError error) {
		LoginListener loginListener = loginListenerWeakReference.get();
            if (loginListener == null) {
                return;
            }
            if (error != null) {

                // Volley reports every 401 and 403 as AuthFailureError. It maps to 401 with the
                // server's own message, or "bad_credentials" when no response came back.
                if (error instanceof AuthFailureError) {
                    loginListener.onLoginFail(HttpStatusCode.HTTP_UNAUTHORIZED, error.networkResponse != null ? getMessageFromErrorResponse(new String(error.networkResponse.data)) : "bad_credentials");
                } else {

                    // For errors that are not auth failures: an explicit 401 still gets its
                    // message parsed from the body; otherwise Volley's message goes with the
                    // status, or an empty message; with no response at all the status is 0.
                    String errorMessage = error.getMessage();

                    if (error.networkResponse != null && error.networkResponse.statusCode == HttpStatusCode.HTTP_UNAUTHORIZED) {
                        loginListener.onLoginFail(HttpStatusCode.HTTP_UNAUTHORIZED, getMessageFromErrorResponse(new String(error.networkResponse.data)));
                    } else if (!TextUtils.isEmpty(errorMessage) && error.networkResponse != null) {
                        loginListener.onLoginFail(error.networkResponse.statusCode, errorMessage);
                    } else if (error.networkResponse != null) {
                        loginListener.onLoginFail(error.networkResponse.statusCode, "");
                    } else {
                        loginListener.onLoginFail(0, "");
                    }
                }
            } else {
                loginListener.onLoginFail(0, "Volley Error is Null");
            }
        }
    }

	/**
	 * Logs under the avatar queue tag, with "unknown error" when Volley gave no text, then reports
	 * failure for this userId; once the listener is gone nothing is logged or reported.
	 */
	private static class ProfileImageErrorHandler implements ErrorListener {

        private final WeakReference<ProfileImageListener> imageListenerWeakReference;
        private final int userId;

        public ProfileImageErrorHandler(WeakReference<ProfileImageListener> imageListenerWeakReference, int userId) {
            this.imageListenerWeakReference = imageListenerWeakReference;
            this.userId = userId;
        }

        @Override
		public void onErrorResponse(VolleyError error) {
			ProfileImageListener imageListener = imageListenerWeakReference.get();
			if (imageListener != null) {
				Log.e(QueueTags.USER_AVATAR,error != null && !TextUtils.isEmpty(error.getLocalizedMessage()) ? error.getLocalizedMessage() : "unknown error"
						);
				imageListener.profileImageLoadingFailed(userId);
			}
		}
	}

	/**
	 * Success needs a non-empty auth token in result.User; a reply without one is reported as a
	 * failure with status 0. On success the password given to loginRequest is passed back with the
	 * user info.
	 */
	private static class LoginResponseHandler implements Response.Listener<UserInfo> {

        private final WeakReference<LoginListener> loginListenerWeakReference;
        private final String password;

        public LoginResponseHandler(WeakReference<LoginListener> loginListenerWeakReference, String password) {
            this.loginListenerWeakReference = loginListenerWeakReference;
            this.password = password;
        }

        @Override
		public void onResponse(UserInfo response) {
			LoginListener loginListener = loginListenerWeakReference.get();
			if (loginListener != null) {
				if (response != null && !TextUtils.isEmpty(response.result.User.auth_token)) {
					loginListener.onLoginSuccess(response, password);
				} else {
					loginListener.onLoginFail(0, "Empty Result from the server");
				}
			}
		}

		@Override
		public void onResponseWithStatusCode(UserInfo response, int statusCode) {
			Log.d(TAG, "Status Code for Login Success Respose: " + statusCode);
		}
	}

	private static class ProfileImageResponseHandler implements Response.Listener<ProfileImage> {

        private final WeakReference<ProfileImageListener> imageListenerWeakReference;
        private final int userId;

        public ProfileImageResponseHandler(WeakReference<ProfileImageListener> imageListenerWeakReference, int userId) {
            this.imageListenerWeakReference = imageListenerWeakReference;
            this.userId = userId;
        }

        @Override
		public void onResponse(ProfileImage response) {

			// If the listener is gone the reference is cleared and the image is not decoded.
			ProfileImageListener profileImageListener = imageListenerWeakReference.get();
			if (profileImageListener == null) {
				imageListenerWeakReference.clear();
				return;
			}
        	
			// The profile picture comes as Base64 text in the JSON, not as raw image bytes.
			if (response != null && !TextUtils.isEmpty(response.result.User.profile_picture)) {
				// The decoded bytes go to BitmapFactory, which works out the image format from the
				// data itself.
				byte[] decodedString = Base64.decode(response.result.User.profile_picture, Base64.DEFAULT);
				Bitmap image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

				profileImageListener.profileImageSuccessfulyLoaded(userId, image);


			} else {
				profileImageListener.profileImageLoadingFailed(userId);
			}
		}

        @Override
		public void onResponseWithStatusCode(ProfileImage response, int statusCode) {
			Log.d(TAG, "Status Code for profileImage Success Respose: " + statusCode);
		}
	}

	/**
	 * A failure carries Volley's message with the response status, or 0 without a response. When
	 * Volley has no message, even an available status is dropped and 0 with "unknown error" is
	 * sent.
	 */
	private static class PhotoBatchCloseErrorHandler implements Response.ErrorListener {
		final WeakReference<PhotoBatchListener> reference;

		public PhotoBatchCloseErrorHandler(WeakReference<PhotoBatchListener> batchListenerWeakReference) {
			reference = batchListenerWeakReference;			
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			
			if (reference!=null) {
				PhotoBatchListener callback = reference.get();
				
				if (callback!=null) {
					
					if (error!=null && error.getMessage() != null) {
						callback.onBatchCloseFailed((error.networkResponse != null ? error.networkResponse.statusCode : 0), error.getMessage());

					} else {
						callback.onBatchCloseFailed(0, "unknown error");
					}
				}
			}
			
		}
	}

	/**
	 * Reports the id the caller asked to close, cast to int, and does not read the response body;
	 * the status callback does nothing.
	 */
	private static class PhotoBatchCloseResponseHandler implements Response.Listener<PhotoBatchModel> {
		private final WeakReference<PhotoBatchListener> reference;
		private final long batchIdToClose;

		public PhotoBatchCloseResponseHandler(
				WeakReference<PhotoBatchListener> batchListenerWeakReference,
				long batchIdToClose) {
			this.reference = batchListenerWeakReference;
			this.batchIdToClose = batchIdToClose;
		}

		@Override
		public void onResponse(PhotoBatchModel response) {
			if (reference != null && reference.get() != null)
			{
				reference.get().onBatchClosed((int) batchIdToClose);
			}
		}

		@Override
		public void onResponseWithStatusCode(PhotoBatchModel response,
				int statusCode) {
			
		}
	}

	/**
	 * Three cases: a null error gives 0 and "unknown error"; no response gives 0 and Volley's
	 * message or "unknown error"; with a response, its status and Volley's message as it is.
	 */
	private static class PhotoBatchCreateErrorHandler implements Response.ErrorListener {
		final WeakReference<PhotoBatchListener> reference;

		public PhotoBatchCreateErrorHandler(WeakReference<PhotoBatchListener> batchListenerWeakReference) {
			reference = batchListenerWeakReference;			
		}

		@Override
		public void onErrorResponse(VolleyError error) {
			if (reference != null && reference.get() != null) {
				PhotoBatchListener callback = reference.get();
				if (error == null) {
					callback.onBatchCreationFailed(0, "unknown error");
				}
				else {
					if (error.networkResponse == null) {
						callback.onBatchCreationFailed(0, (error.getMessage()!=null) ? error.getMessage() : "unknown error");
					} else {
						callback.onBatchCreationFailed(error.networkResponse.statusCode, error.getMessage());
					}
				}
			}
		}
	}

	/**
	 * The new batch id is read from result.PhotoBatch in the parsed reply; the status callback
	 * does nothing.
	 */
	private static class PhotoBatchCreateResponseHandler implements Response.Listener<CreatePhotoBatchResponse> {
        private final WeakReference<PhotoBatchListener> reference;

        public PhotoBatchCreateResponseHandler(WeakReference<PhotoBatchListener> batchListenerWeakReference) {
			this.reference = batchListenerWeakReference;
		}

		@Override
		public void onResponse(CreatePhotoBatchResponse response) {
			if (reference != null && reference.get() != null)
			{
				reference.get().onBatchCreated(response.result.PhotoBatch.id);
			}
		}

		@Override
		public void onResponseWithStatusCode(CreatePhotoBatchResponse response,
				int statusCode) {
		}
	}
}
