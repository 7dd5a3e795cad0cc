/*
 * Shows the photos waiting for upload and the photos already uploaded in one list, lets the user
 * start or pause uploading, and reflects the network state. onAttach builds both adapters from the
 * upload database and binds to PhotoUploadService. The service connection then registers
 * mUploaderCallback, whose success, failure and limit events pause uploading, show dialogs or
 * reload the lists. onResume subscribes to network changes, sets the online indicator and starts a
 * background probe for a network that redirects. The shared mIsUploading flag is toggled by the
 * upload button, reset by network changes and service callbacks, and re-read from the service by
 * refreshUI.
 */
package com.alnonor.mobile.screens.uploadmanager;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.db.DBPhotoHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBUploadHelper;
import com.alnonor.mobile.db.sugarorm.Photo;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.utils.UrlHelper;
import com.alnonor.mobile.utils.ViewUtils;
import com.alnonor.mobile.webservices.PhotoUploadService;

import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * onItemClick is required by the interface, but row clicks do nothing.
 */
public class UploadManagerFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView mListView;

    /**
     * Created in onAttach, which runs before onCreateView, so mListView can take mPendingAdapter
     * when the view is built.
     */
    private UploadManagerListAdapter mPendingAdapter;
    private UploadManagerListAdapter mCompletedAdapter;

    /**
     * Records which adapter the list currently shows. mListButtonListener swaps adapters only when
     * a click changes this value.
     */
    private boolean mIsPendingListShowing;

    private ImageButton mUploadButton;

    /**
     * Hidden while connected and shown while offline, through ViewUtils.setIsGone in
     * setStateForOnline.
     */
    private View mOfflineScreenMask;

    private Button mPendingListButton;
    private Button mCompletedListButton;

    private ImageView mNetworkIcon;
    private TextView mNetworkTitle;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why mListButtonListener checks it before
     * use.
     */
    private MenuItem mClearCompletedMenuItem;

    /**
     * Set when refreshUI finds no owning activity; onAttach performs the deferred refresh and
     * clears it.
     */
    private boolean mNeedsRefresh;

    // boolean to check if the the activity has a handle on the service
    boolean misBoundToUploaderService = false;

    /**
     * Null until onServiceConnected delivers it, so every caller checks it before use.
     */
    PhotoUploadService uploadService;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.upload_manager_fragment, container, false);
        mListView = (ListView)result.findViewById(R.id.photos_to_upload_list);
        mListView.setAdapter(mPendingAdapter);
        mListView.setOnItemClickListener(this);
        mNetworkIcon = (ImageView)result.findViewById(R.id.network_status_icon);
        mNetworkTitle = (TextView)result.findViewById(R.id.network_status_text);
        mOfflineScreenMask = result.findViewById(R.id.offline_screen_mask);

        mUploadButton = (ImageButton)result.findViewById(R.id.upload_button);
        mUploadButton.setOnClickListener(mUploadButtonListener);

        mPendingListButton = (Button)result.findViewById(R.id.pending_list_button);
        mCompletedListButton = (Button)result.findViewById(R.id.completed_list_button);
        mPendingListButton.setOnClickListener(mListButtonListener);
        mCompletedListButton.setOnClickListener(mListButtonListener);

        // Setting the flag to true first makes the listener skip its adapter swap. The call below
        // then only sets the selected state of both buttons and the visibility of the clear menu
        // item.
        mIsPendingListShowing = true;
        mListButtonListener.onClick(mPendingListButton);

        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Prepares the network receiver before the adapters and the service binding need network
        // state.
        NetworkConnectionReceiver.setup(context, getFragmentManager(), getActivity());
        mPendingAdapter = new UploadManagerListAdapter(context, DBUploadHelper.getPhotosForUploadExcludeOriginalCaptured());
        mCompletedAdapter = new UploadManagerListAdapter(context, DBUploadHelper.getPhotosUploadedExcludeOriginalCaptured(), true);

        // Binding completes asynchronously. The flag turns true only in onServiceConnected, so
        // uploadService stays null for a while after this call.
        if (!misBoundToUploaderService) {
            Intent intent = new Intent(getActivity(), PhotoUploadService.class);
            getActivity().bindService(intent, myConnection, Context.BIND_AUTO_CREATE);
        }
        // Catches a refresh that refreshUI deferred because no activity was available at the time.
        if (mNeedsRefresh) {
            refreshUI();
            mNeedsRefresh = false;
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        // The listener is registered only while resumed; onPause removes it.
        NetworkConnectionReceiver.addConnectionListener(mNetworkListener);
        NetworkConnectionReceiver.setContinuousMonitoring(getActivity(), true);

        // forceChange is true, so the button, mask and title are set on every resume even when the
        // button's enabled state already matches connectivity.
        setStateForOnline(NetworkConnectionReceiver.isNetworkAvailable(getActivity()),
                NetworkConnectionReceiver.isConnectedFast(getActivity()), true, true);

        refreshUI();
        // This runs after the normal online state is applied, so a detected portal can override it
        // to offline.
        checkIfConnectionRequiresAcknowledgement();

    }

    // A redirect on the help page means the network (e.g. a captive portal) needs acknowledging
    private void checkIfConnectionRequiresAcknowledgement(){
       // Runs on a worker thread because the HTTP request blocks. Any failure, including an
       // unreachable host, is only logged, and the displayed state stays as it is.
       Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpClient httpClient = new DefaultHttpClient();
                    // Redirects are not followed, so a portal's 301/302 reaches the check below.
                    HttpClientParams.setRedirecting(httpClient.getParams(), false);
                    HttpGet httpGet = new HttpGet();
                    httpGet.setURI(new URI(UrlHelper.getHelpUrl(UrlHelper.HelpPage.General)));
                    HttpResponse response = httpClient.execute(httpGet);
                    int code = response.getStatusLine().getStatusCode();

                    System.out.println("Response Code: "+response.getStatusLine().getStatusCode());
                    // Only 301 and 302 count as a portal. A 200 or any other code leaves the
                    // indicator untouched.
                    if (code == HttpURLConnection.HTTP_MOVED_PERM || code == HttpURLConnection.HTTP_MOVED_TEMP){

                       // The dialog and view changes must run on the main thread, so they are
                       // posted to the activity.
                       getActivity().runOnUiThread(new Runnable() {
                           @Override
                           public void run() {
                               CustomDialog cd = CustomDialog.newOneButtonError(R.string.connectivity_problem,
                                       DBResourceHelper.getLocaleString(R.string.connectivity_wifi_acknowledge));
                               cd.show(getFragmentManager(), "connectivity");
                               setConnectivityStatusString(DBResourceHelper.getLocaleString(R.string.connectivity_wifi_acknowledge));
                               // Reports offline with forceChange set: the upload button is
                               // disabled, the mask is shown and the title reads offline, even
                               // though a connection exists.
                               setStateForOnline(false, false, false, true);
                           }
                       });

                    }
                }catch (Exception e){
                    Log.e(TAG, "checkIfConnectionRequiresAcknowledgement", e);
                }
            }
       });
      t.start();
    }
    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the addConnectionListener call in onResume.
        NetworkConnectionReceiver.removeConnectionListener(getActivity(), mNetworkListener);

    }
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.upload_manager_menu, menu);
        // Keeps the clear item so its visibility can follow the list being shown and whether
        // completed rows exist.
        mClearCompletedMenuItem = menu.findItem(R.id.clear_all_menu);
    }
    @Override
    public void onDetach() {
        // Unbinds only when onServiceConnected has run; otherwise no connection is held.
        if (misBoundToUploaderService) {
            getActivity().unbindService(myConnection);
        }
        super.onDetach();


    }

    /**
     * This is here so that we can handle the actual upload of photos outside of
     * this class.
     */
    private final PhotoUploadListener mUploaderCallback = new PhotoUploadListener() {

        @Override
        public void onUploadSuccess(int photoId, Photo photoRecord) {
            long currentBatchId = DBUploadHelper.getCurrentBatchId();
            if (currentBatchId == 0){
                //All photos have been uploaded successfully
                pauseUpload();
            }
            refreshUI();
        }

        @Override
        public void onUploadFail(int statusCode, String message) {
            // When the fragment is not resumed, added and visible, the failure is ignored
            // entirely: no dialog appears and the upload is not paused.
            if (isResumed() && isAdded() && isVisible()) {
                if (statusCode == HttpURLConnection.HTTP_FORBIDDEN || statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR){
                    // offer to delete the photo at the head of the pending list or skip it

                    CustomDialog.DialogListener dialogListener = new CustomDialog.DialogListener() {

                        @Override
                        public void onFirstBtnClicked(CustomDialog dialog) {
                            // The delete choice removes the head of the pending list, meaning its
                            // annotated file, its thumbnail and then its database record.
                            // refresh() then reloads both lists.
                            Photo photoToDelete = mPendingAdapter.getItem(0);
                            DBPhotoHelper.deleteFullAnnotatedFile(photoToDelete);
                            DBPhotoHelper.deleteThumbnailFile(photoToDelete);
                            photoToDelete.delete();
                            dialog.dismiss();
                            refresh();
                        }

                        @Override
                        public void onSecondBtnClicked(CustomDialog dialog) {
                            // Skip only closes the dialog; the upload stays paused because of the
                            // pauseUpload call below.
                            dialog.dismiss();
                        }
                    };
                    CustomDialog dialog = CustomDialog.newInstance("red_dialog",
                            DBResourceHelper.getLocaleString(R.string.photo_upload_failed),
                            DBResourceHelper.getLocaleString(R.string.error_uploading_the_photo), null,
                            DBResourceHelper.getLocaleString(R.string.delete), DBResourceHelper.getLocaleString(R.string.skip));
                    dialog.setAllOnClickListener(dialogListener);
                    dialog.show(getActivity().getSupportFragmentManager(), "UPLOAD_FAIL");

                }else {
                    CustomDialog customDialog = CustomDialog.newOneButtonError(R.string.error_uploading_photos_title,
                            DBResourceHelper.getLocaleString(R.string.error_uploading_photos));
                    customDialog.show(getFragmentManager(), "photo_error");
                }
                // Runs after either dialog is shown, so every failure while visible stops
                // uploading until the user toggles it again.
                pauseUpload();
            }
        }

        @Override
        public void onLimitExceeded(String limitName) {
            if (isResumed() && isAdded() && isVisible()) {
                // Pauses before showing the dialog. The tag is built from the limit name, so a
                // limit named X is shown under the tag "XLimitExceeded".
                pauseUpload();
                CustomDialog dialog = CustomDialog.newLimitExceededInstance(limitName);
                dialog.show(getFragmentManager(), limitName + "LimitExceeded");
            }
        }

        @Override
        public void refresh() {
            // Same visibility guard as refreshUI itself.
            if (isResumed() && isAdded() && isVisible()) {
                refreshUI();
            }
        }

        @Override
        public void onConnectivityProblem() {
            // no-op
        }
    };
    private final String TAG = "UploadManagerFragment";
    /**
     * Records the user's intent to upload, not whether the service is currently sending. It stays
     * true across an offline period so the upload can resume.
     */
    private boolean mIsUploading = false;
    private final NetworkConnectionReceiver.OnNetworkListener mNetworkListener = new NetworkConnectionReceiver.OnNetworkListener() {
        @Override
        public void onNetworkConnectivityChange(boolean connected, boolean isFast) {

            // forceChange is false here, so the button, mask and title change only when
            // connectivity differs from the button's current enabled state.
            setStateForOnline(connected,
                    NetworkConnectionReceiver.isConnectedFast(getActivity()), true, false);

            // resume the upload once the network is back
            if (connected && isUploading()) {
                //start upload method
                if (uploadService != null)
                    uploadPhotos();
            } else if (!connected && uploadService != null && uploadService.isUploading()) {
                // Nothing is sent over a network the settings do not allow; the toggle stays on,
                // so the upload resumes when the network is back.
                uploadService.stop();
                setIsUploading(true);
            }
        }


    };

    /**
     * This is the code that controls the lifecycle /communication with the PhotoUploadService
     */
    private final ServiceConnection myConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder cast assumes the service returns its own PhotoUploadBinder from onBind.
            PhotoUploadService.PhotoUploadBinder binder = (PhotoUploadService.PhotoUploadBinder) service;
            uploadService = binder.getService();
            misBoundToUploaderService = true;
            if (uploadService != null) {
                uploadService.setUploadListener(mUploaderCallback);
                // Adopts the service's running state, so an upload that was already in progress
                // shows as active when the fragment attaches.
                setIsUploading(uploadService.isUploading());
                refreshUI();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            // Only the flag is cleared; uploadService keeps its last reference.
            misBoundToUploaderService = false;
        }
    };
    private final View.OnClickListener mIndicatorClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The tag holds the connectivity text stored by setConnectivityStatusString. A view
            // without a tag shows nothing.
            if (v != null && v.getTag() != null){
                String connectivityProblem = (String)v.getTag();
                CustomDialog cd = CustomDialog.newOneButtonError(R.string.connectivity_problem,
                        connectivityProblem);
                cd.show(getFragmentManager(), "connectivity_reason");

            }

        }
    };
    private final View.OnClickListener mUploadButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View uploadButton) {
            // Update the upload state to the opposite of the current view state.
            setIsUploading(!isUploading());

            // start or stop based upon the new state
            if (!isUploading()) {
                pauseUpload();
            } else if (NetworkConnectionReceiver.isNetworkAvailable(getActivity())) {
                uploadPhotos();
            }
            refreshUI();
        }
    };

    private final View.OnClickListener mListButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View listButton) {

            if (listButton == mPendingListButton && !mIsPendingListShowing) {
                mIsPendingListShowing = true;
                mListView.setAdapter(mPendingAdapter);
            } else if (listButton == mCompletedListButton && mIsPendingListShowing) {
                mIsPendingListShowing = false;
                mListView.setAdapter(mCompletedAdapter);
            }
            mPendingListButton.setSelected(mIsPendingListShowing);
            mCompletedListButton.setSelected(!mIsPendingListShowing);
            if (mClearCompletedMenuItem != null){
                // The clear item is visible only while the completed list is showing and has at
                // least one row.
                mClearCompletedMenuItem.setVisible(!mIsPendingListShowing && mCompletedAdapter.hasData());
            }
        }
    };

    /**
     * Reloads both lists from the database on the UI thread. It does nothing unless the fragment
     * is resumed, added and visible, which lets service callbacks from other threads call it at
     * any time.
     */
    private void refreshUI() {

        if (isResumed() && isAdded() && isVisible()) {
            Activity owner = getActivity();
            if (owner != null) {
                owner.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            // Both adapters reload with notification off, then redraw once each
                            // below. This avoids an intermediate empty list.
                            mCompletedAdapter.setData(DBUploadHelper.getPhotosUploadedExcludeOriginalCaptured(), false);
                            mPendingAdapter.setData(DBUploadHelper.getPhotosForUploadExcludeOriginalCaptured(), false);

                            // Keeps the toggle in line with the service, which may have stopped on
                            // its own.
                            if (uploadService != null)
                                setIsUploading(uploadService.isUploading());

                            mCompletedAdapter.notifyDataSetChanged();
                            mPendingAdapter.notifyDataSetChanged();

                        }catch (Exception e){
                            Log.e(TAG, "refreshUI", e);
                        }

                    }
                });
            } else {
                mNeedsRefresh = true;
            }
        }
    }

    /**
     * With no service bound, only the flag and the button state change.
     */
    private void uploadPhotos() {
        //Start uploading
        setIsUploading(true);
        if (uploadService != null)
            uploadService.start(mUploaderCallback);

    }

    /**
     * Turns the toggle off first, so the button shows paused even if no service is bound.
     */
    public void pauseUpload() {
        setIsUploading(false);
        if (uploadService != null)
            uploadService.stop();
    }

    /**
     * connected and connectedFast choose the icon: off, poor or on. For example, connected with
     * connectedFast false gives the poor icon. If the button was disabled (offline) and connected
     * is now true, the states differ, so the button is enabled, the mask hidden and the title set
     * to online. animate is passed through to the mask transition.
     */
    private void setStateForOnline(boolean connected, boolean connectedFast, boolean animate, boolean forceChange) {
        //Change UI icon and online/offline title
        int onlineIconDrawable = R.drawable.ic_cam_uplman_off;
        // The button is enabled exactly while connected, so it holds the state shown so far.
        boolean currentIsUploading = mUploadButton != null ? mUploadButton.isEnabled() : connected;
        if (connected) {
            if (connectedFast)
                onlineIconDrawable = R.drawable.ic_cam_uplman_on;
            else
                onlineIconDrawable = R.drawable.ic_cam_uplman_poor;
        }

        Log.d("blinkenlights", getResources().getResourceEntryName(onlineIconDrawable));
        // The icon and status text are updated only once the view exists; before onCreateView the
        // views are null.
        if (mNetworkIcon != null) {
            mNetworkIcon.setImageResource(onlineIconDrawable);
            String connectivity = NetworkConnectionReceiver.getConnectivityStatusString();
            setConnectivityStatusString(connectivity);
        }
        // update the title link
        if (currentIsUploading != connected || forceChange) {
            // if we are now online
            if (mUploadButton != null) {
                mUploadButton.setEnabled(connected);
            }
            ViewUtils.setIsGone(mOfflineScreenMask, connected, animate);

            String titleText = DBResourceHelper.getLocaleString(R.string.offline);
            if (connected)
                titleText = DBResourceHelper.getLocaleString(R.string.online);
            else
                Log.d("offline", "offline");

            if (mNetworkTitle != null) {
                mNetworkTitle.setText(titleText);
            }
        }

    }

    /**
     * A null status removes the click handlers and the icon's tag. A non-null status is stored on
     * the icon, and both the icon and the title open it in a dialog through mIndicatorClick.
     */
    private void setConnectivityStatusString(String connectivity){

        if (connectivity == null) {
            mNetworkIcon.setOnClickListener(null);
            mNetworkTitle.setOnClickListener(null);
            mNetworkIcon.setTag(null);
        }
        else {
            mNetworkIcon.setTag(connectivity);
            mNetworkIcon.setOnClickListener(mIndicatorClick);
            mNetworkTitle.setOnClickListener(mIndicatorClick);
        }
    }

    public boolean isUploading() {
        return mIsUploading;
    }

    /**
     * Updates the flag, the button's selected look and the pending adapter's highlighting. View
     * errors are logged so the flag change still holds.
     */
    public void setIsUploading(boolean isUploading) {
        Log.d(TAG, "setIsUploading:" + isUploading);
        mIsUploading = isUploading;
        try {
            if (mUploadButton != null) {
                mUploadButton.setSelected(mIsUploading);
                mUploadButton.invalidate();
            }

            if (mPendingAdapter != null) {
                mPendingAdapter.setIsUploading(mIsUploading);
                mPendingAdapter.notifyDataSetChanged();
            }
        }catch (Exception e){
            Log.e(TAG, "setIsUploading", e);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home: {
                // The home (up) item behaves like the back button.
                getActivity().onBackPressed();
                return true;
            }
            case R.id.clear_all_menu: {
                showClearAllDialog();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * The first button cancels. The second marks the uploaded photos as acknowledged in the
     * database and empties the completed list.
     */
    private void showClearAllDialog() {
        String title = DBResourceHelper.getLocaleString(R.string.clear_completed_uploads);
        String message = DBResourceHelper.getLocaleString(R.string.confirm_clear_list_uploaded_photos);
        String messageExtra = null;
        String buttonLabel1 = DBResourceHelper.getLocaleString(R.string.cancel);
        String buttonLabel2 = DBResourceHelper.getLocaleString(R.string.confirm);
        final CustomDialog dialog = CustomDialog.newInstance("red_dialog", title, message, messageExtra, buttonLabel1, buttonLabel2);
        dialog.show(getFragmentManager(), "UploadManagerFragment");
        CustomDialog.DialogListener dialogListener = new CustomDialog.DialogListener() {

            @Override
            public void onFirstBtnClicked(CustomDialog thisDialog) {
                dialog.dismiss();
            }

            @Override
            public void onSecondBtnClicked(CustomDialog thisDialog) {
                //Do clear all action
                dialog.dismiss();
                // Notification is off during clear, so the list redraws only once, at
                // notifyDataSetChanged; it is switched back on afterwards.
                mCompletedAdapter.setNotifyOnChange(false);
                DBUploadHelper.markUploadedPhotosAcknowledged();
                mCompletedAdapter.clear();
                mClearCompletedMenuItem.setVisible(false);
                mCompletedAdapter.notifyDataSetChanged();
                mCompletedAdapter.setNotifyOnChange(true);
            }
        };
        // The listener is attached after show. Both handlers dismiss through the captured dialog
        // reference.
        dialog.setAllOnClickListener(dialogListener);
    }
}
