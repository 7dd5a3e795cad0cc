/*
 * Edits one block of text and returns it in one of two ways, chosen when the activity is created.
 * If it was started for a result, the text goes back to the caller under INTENT_DATA_TEXT with
 * result code 1. Otherwise the text is written to the current ContextData as additional comments.
 * The title and starting text come from the intent, text from saved state overrides the intent
 * text, and the cursor is placed at the end. Back and Up both save through onBackPressed, which
 * also hides the keyboard and finishes.
 */
package com.alnonor.mobile.screens.contextdata;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.fohlder.mobile.R;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.ui.GoogleAnalyticsActivity;

public class TextInputActivity extends GoogleAnalyticsActivity {

    public static final String INTENT_DATA_TITLE = "intent_title";
    /**
     * The same key carries the starting text in and the edited text back out.
     */
    public static final String INTENT_DATA_TEXT  = "intent_text";
    private static final String BUNDLE_DATA_TEXT = "bundle_text";

    private EditText mEditText;
    /**
     * Set in onCreate; it decides where onBackPressed sends the text.
     */
    private boolean mStartedForResult;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch (item.getItemId()) {
            // Up goes through onBackPressed so it saves exactly as Back does.
            case android.R.id.home:
                onBackPressed();
                retVal = true;
                break;
            case R.id.text_input_clear:
                // Clears only the field; nothing is saved until the user leaves.
                mEditText.getText().clear();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
        }
        return retVal;
    }

    @Override
    public void onBackPressed() {
        if (!mStartedForResult) {
            ContextData cd = ContextData.getMyContextData();
            // With no ContextData the edited text is discarded.
            if (cd != null) {
                cd.setAdditionalComments(mEditText.getText().toString());
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra(INTENT_DATA_TEXT, mEditText.getText().toString());
            // The caller gets result code 1, which is not the RESULT_OK constant (-1).
            setResult(1, intent);
        }

        // The keyboard is hidden while the edit text still has its window token.
        hideSoftKeyboard();
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        // Also hidden here, so the keyboard does not stay up when the screen is left some other
        // way.
        hideSoftKeyboard();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_input);
        showHomeAsUp();

        mEditText = (EditText) findViewById(R.id.text_input_edit_text);

        String text  = null;
        String title = null;
        Intent intent = getIntent();
        if (intent != null) {
            title = intent.getStringExtra(INTENT_DATA_TITLE);
            text  = intent.getStringExtra(INTENT_DATA_TEXT);
        }

        // getCallingActivity is non-null only when started with startActivityForResult.
        mStartedForResult = getCallingActivity() != null;

        // Saved text takes priority over the intent text, so edits survive recreation such as
        // rotation.
        if (savedInstanceState != null) {
            text = savedInstanceState.getString(BUNDLE_DATA_TEXT);
        }

        if (title != null) {
            setTitle(title);
        } else {
            setTitle(DBResourceHelper.getLocaleString(R.string.add_notes));
        }
        mEditText.setText(text);

        // Places the cursor after the last character, for example at 3 for "abc", or at 0 when the
        // text is null and the field is empty.
        final int selectionPos = text != null ? text.length() : 0;
        mEditText.setSelection(selectionPos);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(BUNDLE_DATA_TEXT, mEditText.getText().toString());
    }

    private void hideSoftKeyboard() {
        final InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.text_input, menu);
        // Forces every inflated item into the action bar and gives the clear item a localized
        // title.
        for (int i = 0; i < menu.size(); i += 1) {
            MenuItem item = menu.getItem(i);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (item.getItemId() == R.id.text_input_clear) {
                item.setTitle(DBResourceHelper.getLocaleString(R.string.clear));
            }
        }
        return true;
    }
}
