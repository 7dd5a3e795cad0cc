/*
 * Runs the sign-in screen. A ViewFlipper first shows a splash. On each resume, if device
 * encryption is required but not active, a dialog ends the process; otherwise a stored session is
 * reused, or the login and password-reset views are added and the form is shown. A sign-in first
 * checks stored offline credentials and only otherwise asks NetworkManager, whose replies come
 * back through the LoginListener callbacks. Both paths meet in finishLogin and launchAfterLogin,
 * which create default records, set permissions and register a sync listener. The dashboard,
 * camera and optional context data screens start only when the Resource or SyncLog sync reports
 * finished.
 */
package com.alnonor.mobile.screens.login;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.crashlytics.android.Crashlytics;
import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBAccountHelper;
import com.alnonor.mobile.db.DBPhotoCategoryHelper;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.DBUserHelper;
import com.alnonor.mobile.db.DBWorkOrderHelper;
import com.alnonor.mobile.db.sugarorm.User;
import com.alnonor.mobile.net.gcmquickstart.RegistrationIntentService;
import com.alnonor.mobile.screens.camera.CameraActivity;
import com.alnonor.mobile.screens.contextdata.ContextDataActivity;
import com.alnonor.mobile.screens.customview.CustomDialog;
import com.alnonor.mobile.screens.dashboard.LandingActivity;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.tools.CacheManager;
import com.alnonor.mobile.tools.PermissionManager;
import com.alnonor.mobile.ui.GoogleAnalyticsActivity;
import com.alnonor.mobile.utils.UrlHelper;
import com.alnonor.mobile.webservices.NetworkManager;
import com.alnonor.mobile.webservices.models.UserInfo;
import com.alnonor.mobile.webservices.sync.SyncManagerService;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Implements LoginListener so NetworkManager can pass login and reset results back here, and
 * View.OnClickListener for the sign-up, trouble-login and reset controls whose listeners
 * hookElements sets.
 */
public class LoginActivity extends GoogleAnalyticsActivity implements LoginListener, View.OnClickListener
{
    public static final String TAG = LoginActivity.class.getSimpleName();

    /**
     * Boolean intent extra; when true, onCreate sets misLoggingOut, so the next checkLoginStatus
     * shows the form even if the cache still reports a logged-in user.
     */
    public static final String INTENT_FLAG_LOGGING_OUT = "logging_out";

    /**
     * Server messages that onLoginFail compares only when the status is 401, to pick the dialog
     * title and text.
     */
    private static final String LOGIN_ERROR_BAD_CREDENTIALS = "bad_credentials";
    private static final String LOGIN_ERROR_EXPIRED_CREDENTIALS = "credentials_expired";
    private static final String LOGIN_ERROR_ACCOUNT_LOCKED = "locked";
    private static final String LOGIN_ERROR_ACCOUNT_EXPIRED = "account_expired";

    /**
     * Each entry is a user name and password joined by a colon, and quickLoginListener splits on
     * it; with a second colon, only the text between the first two colons would become the
     * password.
     */
    private final String[] logins = {"testuser01:PASSWORD_PLACEHOLDER_1",
                                     "testuser02:PASSWORD_PLACEHOLDER_2",
                                     "testuser03:PASSWORD_PLACEHOLDER_2",
                                     "testuser04:PASSWORD_PLACEHOLDER_2",
                                     "testuser05:PASSWORD_PLACEHOLDER_2",
                                     "testuser06:PASSWORD_PLACEHOLDER_2",
                                     "testuser07:PASSWORD_PLACEHOLDER_2",
                                     "testuser08:PASSWORD_PLACEHOLDER_2",
                                     "testuser09:PASSWORD_PLACEHOLDER_2",
                                     "testuser10:PASSWORD_PLACEHOLDER_1"};
    /**
     * Next logins entry to fill in; the modulo in quickLoginListener keeps it in 0 to
     * logins.length - 1.
     */
    private int loginIndex = 0;

    // UI
    private TextView mLoginCopyright;
    private ProgressBar mLoginSpinner;
    private Button btnSignIn;
    private EditText txtUsername;
    private EditText txtPassword;

    // Trouble logging in dialog/window
    private ProgressBar mResetPassSpinner;
    private Button mResetPassword;
    private EditText mResetPassEmail;

    /**
     * Set from INTENT_FLAG_LOGGING_OUT and cleared by checkLoginStatus and launchAfterLogin, so it
     * skips the automatic session reuse only once.
     */
    private boolean misLoggingOut;

    CustomDialog mDialog;
    TextView mTroubleLogin;
    String mResetEmail;

    private TextView mSignup;
    /** Index of all flipper children */
    private interface FlipperChildIndex {
        /**
         * Child 0 is the splash from activity_login; LOGIN and TROUBLE_LOGIN hold only because
         * addOtherViewsToFlipper adds the form first and the reset view second.
         */
        public static final int SPLASH = 0;
        public static final int LOGIN = 1;
        public static final int TROUBLE_LOGIN = 2;
    }

    ViewFlipper mViewFlipper = null;

    /**
     * Fills both fields from the current entry, then advances the index; with ten entries, a click
     * at index 9 fills the last pair and wraps the index back to 0.
     */
    private final View.OnClickListener quickLoginListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            String[] creds = logins[loginIndex].split(":");
            txtUsername.setText(creds[0]);
            txtPassword.setText(creds[1]);
            loginIndex = (loginIndex + 1) % logins.length;
        }
    };

    /**
     * Kept in a field so onPause can unregister the same instance that bindToSyncManager
     * registered; it stays null until the first bind.
     */
    SyncManagerService.OnSyncListener syncListener;

    /**
     * Starts the dashboard once the Resource or SyncLog sync type finishes. The listener
     * unregisters itself for both types before launching, so the dashboard starts once.
     */
    public void bindToSyncManager() {
        syncListener = new SyncManagerService.OnSyncListener() {
            @Override
            public void onSyncTypeFinished(final SyncLogObjectType type) {
                Log.i("verified_sync", "onSyncTypeFinished: " + type.name());
                switch (type) {
                    case Resource:
                    case SyncLog:
                        // Inside the listener, this is the listener itself, which is the object
                        // the unregister calls must receive; removing both types stops a second
                        // finish event from opening the dashboard again.
                        SyncManagerService.unregisterListener(this, SyncLogObjectType.Resource);
                        SyncManagerService.unregisterListener(this, SyncLogObjectType.SyncLog);
                        startDashboardActivity();
                        break;
                }
            }
            @Override
            public void onSyncPageComplete(final SyncLogObjectType type) {

            }

        };

        Log.i("verified_sync", "bindToSyncManager");
        // Registration comes before the timestamp check so that the direct call below can remove
        // this same listener from both types.
        SyncManagerService.registerListener(syncListener, SyncLogObjectType.Resource);
        SyncManagerService.registerListener(syncListener, SyncLogObjectType.SyncLog);
        // Resources already synced once: go straight on
        if (SyncManagerService.getLastSyncTimestamp(SyncLogObjectType.Resource) > 0) {
            // Calling the callback by hand unregisters the listener and starts the dashboard
            // before the service starts below; the sync still runs, but it can no longer trigger a
            // second launch.
            syncListener.onSyncTypeFinished(SyncLogObjectType.Resource);
        }
        // Started only after registration, so the listener is in place when sync begins.
        SyncManagerService.start();
        // Every bind also starts RegistrationIntentService, on both the stored-session and
        // fresh-login paths.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        startService(intent);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VerifiedMobileApplication.init();
        hideActionBar();
        setContentView(R.layout.activity_login);
        mViewFlipper = (ViewFlipper) findViewById(R.id.main_view_flipper);
        // Only the splash child exists now; setupView adds the login and reset views later, and
        // only when the form is needed.
        mViewFlipper.setDisplayedChild(FlipperChildIndex.SPLASH);

        // Check if this is a logging out attempt
        if (getIntent().getBooleanExtra(INTENT_FLAG_LOGGING_OUT, false)) {
            misLoggingOut = true;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        startCrashlytics();
    }

    private void startCrashlytics() {
        Crashlytics.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When encryption is required but inactive, checkEncryptionRequired shows a dialog that
        // ends the process and returns false, so neither session reuse nor the form runs.
        if (checkEncryptionRequired()) {
            checkLoginStatus();
        }
    }

    /**
     * Check login status to advance from splash
     */
    private void checkLoginStatus() {
        // A stored session is reused only when this is not a logout; the splash stays up while
        // launchAfterLogin waits for sync.
        if (!misLoggingOut && CacheManager.getInstance(this).getIsLoggedIn()) {
            Log.d(TAG, "Login passed: User already Logged in");
            mViewFlipper.setDisplayedChild(FlipperChildIndex.SPLASH);
            launchAfterLogin();
        } else {
            // Cleared here so a logout suppresses only this one check and not later resumes.
            misLoggingOut = false;
            // Runs on every resume that reaches this branch; the flipper children are added once,
            // but views are looked up and their texts and listeners set again each time.
            setupView();
            mViewFlipper.setDisplayedChild(FlipperChildIndex.LOGIN);
        }
    }

    /**
     * Do post login things
     */
    private void launchAfterLogin() {
        misLoggingOut = false;
        // Runs on both the stored-session and fresh-login paths, so these default records exist
        // before any sync result can start the dashboard.
        DBAccountHelper.createAllAccountsRecord(DBResourceHelper.getLocaleString(R.string.all));
        DBWorkOrderHelper.createMiscellaneousRecord(DBResourceHelper.getLocaleString(R.string.miscellaneous));
        DBPhotoCategoryHelper.createUncategorizedRecord();
        // Start uploading service
        Log.i("verified_sync", "launchAfterLogin");
        VerifiedMobileApplication.bindToUploaderService();
        User loggedInUser = DBUserHelper.getLoggedInUser();
        // Permissions are copied only when a logged-in user exists and has a non-empty roles
        // string; otherwise the cached permissions are left unchanged.
        if (loggedInUser != null && !TextUtils.isEmpty(loggedInUser.roles)) {
            CacheManager.getInstance(VerifiedMobileApplication.getContext()).setPermissions(loggedInUser.roles);
        }
        // Must come last: the dashboard opens only from the sync listener registered here, not
        // from this method.
        bindToSyncManager();
    }

    @Override
    public void onBackPressed() {
        // Back on the reset screen returns to the form; from the splash or the form it falls
        // through to the normal behaviour.
        switch (mViewFlipper.getDisplayedChild()) {
            case FlipperChildIndex.TROUBLE_LOGIN:
                mViewFlipper.setDisplayedChild(FlipperChildIndex.LOGIN);
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    private void setupView() {
        addOtherViewsToFlipper();
        hookElements();
        hookElementResources();
    }

    private void addOtherViewsToFlipper() {
        // The layout starts with only the splash child; the count check stops repeated resumes
        // from adding the two views again, so their indices stay 1 and 2.
        if (mViewFlipper.getChildCount() == 1) {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The form must be added before the reset view so their positions match LOGIN and
            // TROUBLE_LOGIN.
            mViewFlipper.addView(initLoginFragment(inflater.inflate(R.layout.login_activity, mViewFlipper, false)));
            mViewFlipper.addView(initTroubleFragment(inflater.inflate(R.layout.login_trouble_login, mViewFlipper, false)));
        }
    }

    private View initTroubleFragment(final View view) {
        TextView infoText = (TextView) view.findViewById(R.id.login_passwordReset_infoText);
        infoText.setText(DBResourceHelper.getLocaleString(R.string.trouble_logging_in));

        Button btnReset = (Button) view.findViewById(R.id.login_passReset_btn);
        btnReset.setText(DBResourceHelper.getLocaleString(R.string.login_resetPassButton));

        TextView copyrightText = (TextView) view.findViewById(R.id.resetPass_copyrightText);
        copyrightText.setText(DBResourceHelper.getLocaleString(R.string.secure_area_copyright));

        return view;
    }

    private View initLoginFragment(final View view) {
        // Returns the view unchanged; the form widgets are looked up later by hookElements.
        return view;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The fields stay null when the activity pauses before setupView has run, e.g. during the
        // splash or the encryption dialog.
        if (txtUsername != null) {
            txtUsername.setText("");
        }
        if (txtPassword != null) {
            txtPassword.setText("");
        }

        // Both registrations are removed here; a resume binds again through checkLoginStatus.
        SyncManagerService.unregisterListener(syncListener, SyncLogObjectType.Resource);
        SyncManagerService.unregisterListener(syncListener, SyncLogObjectType.SyncLog);
    }

    /**
     * Listener fired when activity_login button pressed
     *
     * @param v caller of this method
     */
    public final void onLoginClick(final View v) {
        /* Grab a copy of the credentials */
        final String userName = txtUsername.getText().toString();
        final String password = txtPassword.getText().toString();
        InputMethodManager imm;
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Both fields' windows are asked to hide the keyboard before any validation dialog can
        // appear.
        imm.hideSoftInputFromWindow(txtUsername.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(txtPassword.getWindowToken(), 0);

        /* Check the inputs */
        if (TextUtils.isEmpty(userName)) {
            showErrorDialog(DBResourceHelper.getLocaleString(R.string.username_missing),
                            DBResourceHelper.getLocaleString(R.string.must_enter_username));
            return;
        }

        if (TextUtils.isEmpty(password)) {
            showErrorDialog(DBResourceHelper.getLocaleString(R.string.password_missing),
                            DBResourceHelper.getLocaleString(R.string.must_enter_password));
            return;
        }

        // The spinner and disabled button stay until finishLogin or onLoginFail resets them. Only
        // when the stored credentials do not match does the request go to NetworkManager, with the
        // reply arriving in onLoginSuccess or onLoginFail.
        mLoginSpinner.setVisibility(View.VISIBLE);
        btnSignIn.setEnabled(false);

        // Test if user credentials have been stored
        if (DBUserHelper.testOfflinePassword(userName, password)) {
            // The user existed: create new catching DB if the user changed
            final User oldUser = DBUserHelper.getLoggedInUser();
            // clearDatabaseForNewUser gets the user currently marked logged in and the stored user
            // with the typed name; if no row has that name, nobody is marked logged in, but
            // finishLogin still runs.
            final User newUser = DBUserHelper.getUserByName(userName);
            CacheManager.getInstance(this).clearDatabaseForNewUser(oldUser, newUser);
            // User existed and credentials good
            if (newUser != null) {
                // Save and mark as logged in
                newUser.save();
                DBUserHelper.markLoggedIn(newUser.user_id, true);
            }
            // A stored match skips the network entirely by returning before the request below.
            finishLogin();
            return;
        }

        /* Make the call over to the network manager for the login */
        NetworkManager.getInstance(this).loginRequest("login_queue", userName, password, this);
    }

    /**
     * Successful login response from the server
     *
     * @param response user info object parsed from response
     */
    @Override
    public final void onLoginSuccess(final UserInfo response, final String password) {
        // Get current and new users
        final CacheManager cacheManager = CacheManager.getInstance(this);
        // The previous user comes from the cache; the new one is built from the server reply and
        // flagged enabled, assignable and logged in before the comparison.
        final User oldUser = cacheManager.getLoggedInUser();
        final User newUser = response.createUser();
        newUser.enabled = 1;
        newUser.can_assign = 1;
        newUser.is_logged_in = 1;
        // The token is read before the database is cleared and rewritten, then passed to
        // saveCredentials with the typed password.
        final String auth_token = newUser.auth_token;
        Log.d("verified_sync", "Username: " + newUser.username);
        // Wipe out old account AND user stored in database if they have changed
        CacheManager.getInstance(this).clearDatabaseForNewUser(oldUser, newUser);
        // Create account and user records in DB
        DBAccountHelper.createAccount(newUser.account, true);
        // These records are written only after clearDatabaseForNewUser, so the clear cannot remove
        // them.
        DBUserHelper.createUser(response.result.User, false);
        // Save credentials
        DBUserHelper.saveCredentials(newUser.username, password, auth_token, response.result.User.groups, true);

        finishLogin();
    }

    /**
     * Clean up view and launch into next screen
     */
    private void finishLogin() {
        // Both login paths end here: the splash shows while sync runs, and the form is reset for a
        // later return.
        mViewFlipper.setDisplayedChild(FlipperChildIndex.SPLASH);
        mLoginSpinner.setVisibility(View.INVISIBLE);
        btnSignIn.setEnabled(true);
        launchAfterLogin();
    }

    /**
     * Login REST call failed. Update the UI.
     *
     * @param statusCode HTTP status code of the response
     * @param message error message from the server
     */
    @Override
    public final void onLoginFail(final int statusCode, final String message) {
        // These defaults cover any status other than 401, e.g. 500, and show the
        // unreachable-server text.
        int dialogTitle = R.string.error_server_connection_unreachable;
        int dialogMessage = R.string.error_server_connection;
        Log.e(TAG, "FAILED - Status code: " + statusCode + " message: " + message);
        // The constant is the receiver of equals, so a null message is safe and, like any other
        // unknown text, falls to the incorrect-login pair; disabled is shown as locked.
        if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (LOGIN_ERROR_BAD_CREDENTIALS.equals(message)) {
                dialogTitle = R.string.login_incorrect;
                dialogMessage = R.string.error_password;
            } else if (LOGIN_ERROR_EXPIRED_CREDENTIALS.equals(message)) {
                dialogTitle = R.string.expired_credentials;
                dialogMessage = R.string.credentials_expired;
            } else if (LOGIN_ERROR_ACCOUNT_LOCKED.equals(message) || "disabled".equals(message)) {
                dialogTitle = R.string.locked_account;
                dialogMessage = R.string.account_locked;
            } else if (LOGIN_ERROR_ACCOUNT_EXPIRED.equals(message)) {
                dialogTitle = R.string.expired_account;
                dialogMessage = R.string.account_expired;
            } else {
                dialogTitle = R.string.login_incorrect;
                dialogMessage = R.string.error_password;
            }
        }

        showErrorDialog(DBResourceHelper.getLocaleString(dialogTitle), DBResourceHelper.getLocaleString(dialogMessage));
        mLoginSpinner.setVisibility(View.INVISIBLE);
        btnSignIn.setEnabled(true);
    }

    /**
     * Set error dialog and its UI
     *
     * @param title dialog title
     * @param message dialog message
     */
    private void showErrorDialog(final String title, final String message) {
        // The dialog goes into mDialog, which the button handler dismisses before returning to the
        // form and clearing only the password.
        mDialog = CustomDialog.newInstance("red_dialog", title, message, null, DBResourceHelper
                .getLocaleString(R.string.return_login), null);
        // A failure to show, e.g. once the activity state is saved, is logged and not thrown, so
        // callers such as onLoginFail still reset the spinner and button.
        try {
            mDialog.show(getSupportFragmentManager(), "LoginFail");
            mDialog.setAllOnClickListener(new CustomDialog.DialogListener() {
                @Override
                public void onFirstBtnClicked(final CustomDialog thisDialog) {
                    mDialog.dismiss();
                    // Return to login screen
                    mViewFlipper.setDisplayedChild(FlipperChildIndex.LOGIN);
                    // clear password
                    txtPassword.setText("");
                }

                @Override
                public void onSecondBtnClicked(final CustomDialog thisDialog) {

                }
            });
        } catch (Exception e) {
            Log.e(TAG, "trying to show error dialog (" + message + ")", e);
        }
    }

    /**
     * Show a success dialog after password recovery
     *
     * @param title dialog title resource
     * @param message dialog message resource
     * @param boldMessage text shown in bold
     */
    private void showGreenDialog(final int title, final int message, final String boldMessage) {
        // Unlike showErrorDialog, nothing is caught here and the password is left alone;
        // boldMessage carries the reset address.
        mDialog = CustomDialog.newInstance("green_dialog",
                DBResourceHelper.getLocaleString(title), DBResourceHelper.getLocaleString(message), boldMessage,
                DBResourceHelper.getLocaleString(R.string.return_login), null);
        mDialog.show(getSupportFragmentManager(), "LoginFail");
        mDialog.setAllOnClickListener(new CustomDialog.DialogListener() {
            @Override
            public void onFirstBtnClicked(final CustomDialog thisDialog) {
                mDialog.dismiss();
                // Return to login screen
                mViewFlipper.setDisplayedChild(FlipperChildIndex.LOGIN);
            }

            @Override
            public void onSecondBtnClicked(final CustomDialog thisDialog) {

            }
        });
    }

    /**
     * Make password reset call to server
     */
    private void resetPassword() {
        // Kept in a field so onPassResetSuccess can show the same address in the success dialog.
        mResetEmail = mResetPassEmail.getText().toString();
        InputMethodManager imm;
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mResetPassEmail.getWindowToken(), 0);
        // Bad input returns before any request, so the button stays enabled and no reset callback
        // follows.
        if (TextUtils.isEmpty(mResetEmail) || !isEmailAddressValid(mResetEmail)) {
            showErrorDialog(//
            DBResourceHelper.getLocaleString(R.string.invalid_email), //
            DBResourceHelper.getLocaleString(R.string.please_email_address));
            return;
        }
        NetworkManager.getInstance(this).passwordResetRequest("reset_pass_queue", mResetEmail, this);
        // The controls change only after the request is queued; both reset callbacks restore them.
        mResetPassword.setEnabled(false);
        mResetPassSpinner.setVisibility(View.VISIBLE);
    }

    /**
     * Return whether or not the given email address is valid
     *
     * @param email address to check
     * @return true if the address matches the email pattern
     */
    private boolean isEmailAddressValid(final String email) {
        final Pattern pattern = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$",
                                                Pattern.CASE_INSENSITIVE);
        return pattern.matcher(email).matches();
    }

    /**
     * Pass reset success
     */
    @Override
    public void onPassResetSuccess(final int statusCode) {
        NetworkManager.getInstance(this).cancelQueueTag("reset_pass_queue");
        // Any reply ends the request, so the button and spinner are reset first.
        mResetPassword.setEnabled(true);
        mResetPassSpinner.setVisibility(View.INVISIBLE);
        // If the user has already gone back to the form, the reply only resets the controls and
        // shows no dialog.
        if (mViewFlipper.getDisplayedChild() == FlipperChildIndex.LOGIN) {
            return;
        }
        switch (statusCode) {
            // Only 200 and 202 show the success dialog.
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_ACCEPTED:
                showGreenDialog(R.string.email_sent, R.string.email_further_instructions, mResetEmail);
                break;
            // Other statuses, e.g. 204, end silently with no dialog.
            default: // none
        }
    }

    /**
     * Password reset failed
     */
    @Override
    public void onPassResetFailed(final int statusCode, final String message) {
        // Resets the controls the same way as the success path; any failure, whatever its status,
        // shows the unknown-email dialog.
        NetworkManager.getInstance(this).cancelQueueTag("reset_pass_queue");
        mResetPassword.setEnabled(true);
        mResetPassSpinner.setVisibility(View.INVISIBLE);
        if (mViewFlipper.getDisplayedChild() == FlipperChildIndex.LOGIN) {
            return;
        }
        Log.e(TAG, "FAILED Password Reset - Status code: " + statusCode + " message: " + message);
        showErrorDialog(//
        DBResourceHelper.getLocaleString(R.string.unknown_email), //
        DBResourceHelper.getLocaleString(R.string.error_email_address));
    }

    /**
     * Starts the dashboard, camera and, if enabled, context data activities in that order
     */
    private void startDashboardActivity() {
        // The intents start one after another in list order, so the last one started, context data
        // when enabled, is on top.
        final ArrayList<Intent> intentList = new ArrayList<Intent>();

        final Intent intent = new Intent(this, LandingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intentList.add(intent);

        final Intent cameraIntent = new Intent(this, CameraActivity.class);
        cameraIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intentList.add(cameraIntent);

        /*
         * If context data is enabled, put it in the stack after all other activities have been added
         */
        final String key = getResources().getString(R.string.pref_key_load_cdata_first);
        if (CacheManager.getInstance(this).getPrefByName(key, true)) {
            final Intent contextDataIntent = new Intent(this, ContextDataActivity.class);
            // Unlike the other two, this intent does not set the no-animation flag.
            intentList.add(contextDataIntent);
        }

        /* Finally launch it all. */
        for (final Intent i : intentList) {
            startActivity(i);
        }
    }

    @Override
    public void onClick(final View v) {
        // Handles the three views whose click listener hookElements sets to this activity.
        switch (v.getId()) {
            case R.id.signup: {
                // Opens the sign-up address in whichever app handles ACTION_VIEW for it.
                String url = UrlHelper.getSignupUrl();
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            } break;
            case R.id.trouble_login: {
                mViewFlipper.setDisplayedChild(FlipperChildIndex.TROUBLE_LOGIN);
                // Moving to the reset screen empties both login fields.
                clearText();

            } break;
            case R.id.login_passReset_btn: {
                resetPassword();
            } break;
        }
    }

    private void clearText() {
        txtUsername.setText("");
        txtPassword.setText("");
    }

    private void hookElements() {
        // The activity-wide lookups find these ids only because addOtherViewsToFlipper has already
        // attached both inflated layouts, so setupView must keep that order.
        txtUsername = (EditText) findViewById(R.id.login_txtUser);
        // Disable autocorrect
        txtUsername.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        txtPassword = (EditText) findViewById(R.id.login_txtPassword);
        btnSignIn = (Button) findViewById(R.id.login_btnSignIn);

        // Trouble login
        mResetPassEmail = (EditText) findViewById(R.id.login_resetPass_email);
        mResetPassword = (Button) findViewById(R.id.login_passReset_btn);
        mResetPassword.setOnClickListener(this);
        mTroubleLogin = (TextView) findViewById(R.id.trouble_login);
        mTroubleLogin.setOnClickListener(this);

        mSignup = (TextView) findViewById(R.id.signup);
        mSignup.setOnClickListener(this);

        mLoginSpinner = (ProgressBar) findViewById(R.id.login_progress_spinner);
        mResetPassSpinner = (ProgressBar) findViewById(R.id.resetPass_progress_spinner);

        mLoginCopyright = (TextView) findViewById(R.id.login_copyrightText);
        final TextView mResetPassCopyright = (TextView) findViewById(R.id.resetPass_copyrightText);
        mLoginCopyright.setText(DBResourceHelper.getLocaleString(R.string.secure_area_copyright));
        mResetPassCopyright.setText(DBResourceHelper.getLocaleString(R.string.secure_area_copyright));
    }

    private void hookElementResources() {
        // ORs in the underline bit so the other existing paint flags are kept.
        mTroubleLogin.setPaintFlags(mTroubleLogin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        mSignup.setPaintFlags(mTroubleLogin.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        btnSignIn.setText(DBResourceHelper.getLocaleString(R.string.login));
        mTroubleLogin.setText(DBResourceHelper.getLocaleString(R.string.trouble_logging_in));
        mSignup.setText(DBResourceHelper.getLocaleString(R.string.sign_up));
        mLoginCopyright.setText(DBResourceHelper.getLocaleString(R.string.secure_area_copyright));
    }

    private boolean isEncryptionRequired() {
        return PermissionManager.getInstance().hasPermEncryptionRequired();
    }

    private boolean isEncryptionEnabled() {
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Only ENCRYPTION_STATUS_ACTIVE passes; any other status, such as inactive or unsupported,
        // fails the check.
        return devicePolicyManager.getStorageEncryptionStatus() == DevicePolicyManager.ENCRYPTION_STATUS_ACTIVE;
    }

    private boolean checkEncryptionRequired() {
        // Nothing to check if encryption is not required
        if (!isEncryptionRequired()) return true;
        // Checks if storage encryption is active
        if (isEncryptionEnabled()) return true;

        // Both dialog buttons end the process, so the app cannot be used until storage encryption
        // is on.
        CustomDialog myDialog = CustomDialog.newInstance("red_dialog",
                                                         DBResourceHelper.getLocaleString(R.string.encryption_required),
                                                         DBResourceHelper.getLocaleString(R.string.enable_disk_encryption),
                                                         null,
                                                         DBResourceHelper.getLocaleString(R.string.ok),
                                                         null);
        myDialog.setAllOnClickListener(new CustomDialog.DialogListener() {

            @Override
            public void onSecondBtnClicked(CustomDialog thisDialog) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }

            @Override
            public void onFirstBtnClicked(CustomDialog thisDialog) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);
            }
        });
        myDialog.show(getSupportFragmentManager(), "REFUSE_NO_ENCRYPTION");
        // False keeps onResume from checking the login status while this dialog is up.
        return false;
    }

}
