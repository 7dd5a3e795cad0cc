/*
 * Shows the comments on one photo in a list and posts new ones to the server. newInstance packs
 * the photo id, empty-list text and title into the arguments, and onCreate reads them back to
 * build an adapter for that photo, with this fragment as its load listener. The add-comment button
 * and the TextInputActivity result path both send the text through NetworkManager, and only an
 * HTTP 201 reply appends the returned comment to the adapter. The adapter receives photo-comment
 * sync updates between onResume and onPause, and OnListLoaded scrolls to the newest comment
 * whenever the adapter reports its contents.
 */
package com.alnonor.mobile.screens.playback;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.fohlder.mobile.R;
import com.alnonor.mobile.PhotoComment.PhotoCommentListAdapter;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.net.ObserverUpdater;
import com.alnonor.mobile.screens.contextdata.TextInputActivity;
import com.alnonor.mobile.synclog.SyncLogObjectType;
import com.alnonor.mobile.ui.GoogleAnalyticsActivity;
import com.alnonor.mobile.webservices.NetworkManager;
import com.alnonor.mobile.webservices.models.PhotoCommentModel;

import java.net.HttpURLConnection;

public class PhotoCommentFragment extends Fragment
        implements AdapterView.OnItemClickListener, PhotoCommentListAdapter.OnListLoadedListener {

    private static final String TAG = "PhotoCommentFragment";

    /**
     * Argument keys shared by newInstance and onCreate; renaming one side without the other loses
     * that value silently.
     */
    private static final String ARG_PHOTO_ID = "photo_id";
    private static final String ARG_EMPTY_TEXT = "empty_text";
    private static final String ARG_TITLE_TEXT = "title_text";

    /**
     * Built once in onCreate, so it outlives view recreation; the same object is registered and
     * unregistered as the content observer.
     */
    private PhotoCommentListAdapter mAdapter;
    private ListView mListView;
    private EditText mEditText;

    private String mTitle;
    private String mEmptyText;
    private int mPhotoId;
    /**
     * Captured in onCreate and used later by the add-comment handler to find the focused view and
     * the input method service.
     */
    private Activity mActivity;
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PhotoCommentFragment.
     */
    public static PhotoCommentFragment newInstance(int photo_id, String emptyText, String titleText) {
        // The values travel in the arguments bundle because the framework re-creates the fragment
        // through the empty constructor and only the arguments survive that.
        PhotoCommentFragment fragment = new PhotoCommentFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PHOTO_ID, photo_id);
        args.putString(ARG_EMPTY_TEXT, emptyText);
        args.putString(ARG_TITLE_TEXT,titleText);
        fragment.setArguments(args);
        return fragment;
    }
    public PhotoCommentFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        // Without arguments mPhotoId stays 0 and both texts stay null, and the adapter is still
        // built for photo id 0.
        if (getArguments() != null) {
            mPhotoId = getArguments().getInt(ARG_PHOTO_ID);
            mEmptyText = getArguments().getString(ARG_EMPTY_TEXT);
            mTitle = getArguments().getString(ARG_TITLE_TEXT);
        }
        mAdapter = new PhotoCommentListAdapter(VerifiedMobileApplication.getContext(),mPhotoId,this);
    }
    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the adapter reacts to photo-comment sync
        // changes only while the fragment is resumed.
        ObserverUpdater.unregisterContentObserver(SyncLogObjectType.PhotoComments, mAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photocomment, container, false);
        // ADJUST_RESIZE shrinks the window when the keyboard opens, keeping the comment field
        // visible; it applies to the whole host activity window, not only this fragment.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);

        // set up an empty view if thats what we want by setting a textview
        // as the mListView's EmptyView, but the mListView has to have been already attached
        // to an adapter class, prior to attaching the emptyview
        LinearLayout emptyView = (LinearLayout) view.findViewById(R.id.emptyview);
        // This text is replaced by setEmptyText at the end of onCreateView, so the argument text
        // (or nothing, if it is null) is what shows.
        TextView emptyTV = (TextView) emptyView.findViewById(R.id.empty_text_view);
        emptyTV.setText(DBResourceHelper.getLocaleString(R.string.no_content_display));
        mListView.setEmptyView(emptyView);

        // A blank 150-pixel footer (raw pixels, not dp) leaves room below the last comment; it
        // sits at list position equal to the adapter count.
        View listFooter = new View(getActivity());
        listFooter.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,150));
        mListView.addFooterView(listFooter);

        mEditText = (EditText)view.findViewById(R.id.add_comment_editText);
        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });


        mListView.setOnItemClickListener(this);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switch (view.getId()) {
                    case R.id.add_comment_button:
                        // The text must be read before the field is cleared, or an empty string
                        // would be posted.
                        String comment = mEditText.getText().toString();
                        mEditText.getText().clear();

                        // The keyboard is hidden from whichever view holds focus; with no focused
                        // view there is nothing to hide.
                        final View v = mActivity.getCurrentFocus();
                        if (v != null) {
                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        Response.Listener<PhotoCommentModel> listener = new Response.Listener<PhotoCommentModel>() {
                            @Override
                            public void onResponse(PhotoCommentModel response) { }
                            @Override
                            public void onResponseWithStatusCode(PhotoCommentModel response, int httpResponseCode) {
                                switch (httpResponseCode) {
                                    case HttpURLConnection.HTTP_CREATED:
                                        commentAdded(response);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        };
                        Response.ErrorListener errorListener = new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Logs the first detail available: a missing error, its localized
                                // message, or else the exception with its stack trace.
                                if (error == null) {
                                    Log.e(TAG, "unknown error");
                                } else if (error.getLocalizedMessage() != null) {
                                    Log.e(TAG, error.getLocalizedMessage());
                                } else if (error.fillInStackTrace() != null) {
                                    Throwable e = error.fillInStackTrace();
                                    Log.e(TAG, "OnActivityResult.INPUT_COMMENTS", e);
                                } else if (error.networkResponse != null) {
                                    Log.e(TAG, String.format("network response: %1$d", error.networkResponse.statusCode));
                                }
                            }
                        };
                        // The text is sent as typed, so an empty field still produces a request.
                        NetworkManager.getInstance(VerifiedMobileApplication.getContext())
                                .postPhotoCommentRequest(mPhotoId, comment, listener, errorListener);
                        break;
                }
            }
        };

        // The handler's switch only acts on the add_comment_button id.
        view.findViewById(R.id.add_comment_button).setOnClickListener(listener);
        setEmptyText(mEmptyText);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host must be a GoogleAnalyticsActivity or this cast throws; the null check only
        // covers a detached fragment.
        GoogleAnalyticsActivity activity = (GoogleAnalyticsActivity)getActivity();
        if (activity != null) {
            activity.setTitle(mTitle);
            ObserverUpdater.registerContentObserver(SyncLogObjectType.PhotoComments, mAdapter);
        }
    }

    /**
     * Opens TextInputActivity with request code 1, whose result is posted as a comment in
     * onActivityResult.
     */
    private void createComment() {
        Intent intent = new Intent(getActivity(), TextInputActivity.class);
        intent.setAction("1");
        intent.putExtra("intent_text","");
        intent.putExtra("intent_title",mTitle);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onDetach() {
        super.onDetach();


    }
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

    }
    /**
     * Depends on mListView, so it can only be called after onCreateView has run.
     */
    @SuppressWarnings("unused")
    public void setEmptyText(CharSequence emptyText) {
        View emptyView = mListView.getEmptyView();

        if (emptyView != null) {
            TextView emptyTV = (TextView) emptyView.findViewById(R.id.empty_text_view);
            if (emptyTV != null) {
                emptyTV.setText(emptyText);
            }
        }
    }
    @Override
    public void OnListLoaded(final int numItems,PhotoCommentModel lastItem) {
        // The adapter can report a load before the view exists, in which case there is nothing to
        // scroll.
        if (mListView != null) {
            // Posting defers the scroll until the list has laid out the new rows, so the selection
            // and child lookup see them.
            mListView.post(new Runnable() {
                @Override public void run() {
                    // Selecting position equal to the adapter count lands on the footer, e.g. 5
                    // comments select position 5, which scrolls to the bottom.
                    mListView.setSelection(mAdapter.getCount());
                    // getChildAt counts visible children, not adapter positions; with 0 items it
                    // asks for child -1, gets null and skips the focus request.
                    View v = mListView.getChildAt(numItems-1);
                    if (v != null) {
                        v.requestFocus();
                    }
                }
            });
        }
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Any result other than cancelled is accepted, including custom result codes.
        if (resultCode != Activity.RESULT_CANCELED) {
            String comment;

            switch (requestCode) {
                case 1:
                    // Request code 1 matches the one passed by createComment.
                    comment = intent.getStringExtra("intent_text");
                    Response.Listener<PhotoCommentModel> listener = new Response.Listener<PhotoCommentModel>() {
                        @Override
                        public void onResponse(PhotoCommentModel response) {
                        }

                        @Override
                        public void onResponseWithStatusCode(PhotoCommentModel response, int httpResponseCode) {
                            switch (httpResponseCode) {
                                case HttpURLConnection.HTTP_CREATED:
                                    //after this succeeded, we want to put this on the bottom of the list
                                    commentAdded(response);
                                    break;
                                default:
                                    break;
                            }
                        }
                    };
                    Response.ErrorListener errorListener = new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            if (error == null) {
                                Log.e(TAG, "unknown error");
                            } else if (error.getLocalizedMessage() != null) {
                                Log.e(TAG, error.getLocalizedMessage());
                            } else if (error.fillInStackTrace() != null) {
                                Throwable e = error.fillInStackTrace();
                                Log.e(TAG, "OnActivityResult.INPUT_COMMENTS", e);
                            } else if (error.networkResponse != null) {
                                Log.e(TAG, String.format("network response: %1$d", error.networkResponse.statusCode));
                            }
                        }
                    };
                    NetworkManager.getInstance(VerifiedMobileApplication.getContext())
                            .postPhotoCommentRequest(mPhotoId, comment, listener, errorListener);
                    break;
            }
        }
    }
    /**
     * Appends the server's copy of the comment and refreshes the adapter; nothing happens if the
     * adapter is not built yet.
     */
    private void commentAdded(PhotoCommentModel commentModel)
    {
        if (mAdapter != null) {

            mAdapter.add(commentModel);
            mAdapter.update();

        }
    }
}
