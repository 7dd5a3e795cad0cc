/*
 * Builds and shows one shared modal dialog in one of three forms: a colored-title alert with up to
 * two buttons, a single text field, or a radio list for picking a sort order or an annotation edit
 * mode. Static factories store the form and its strings in the fragment's argument Bundle.
 * onCreate copies them into fields, and onCreateDialog finds the views for that form, wires both
 * buttons to the current DialogListener and fills text and visibility through setErrorDialog. Each
 * factory goes through getInstance, which dismisses the dialog made before it, and callers read
 * results back through getEnteredText, getSortType or getEditAnnotationType.
 */
package com.alnonor.mobile.screens.customview;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.fohlder.mobile.R;
import com.alnonor.mobile.ListAdapter.ListSortTypes.SortType;
import com.alnonor.mobile.db.DBResourceHelper;

import java.util.Set;

public class CustomDialog extends DialogFragment {
    /**
     * Keys into the argument Bundle, written by the factories and read in onCreate; a key a
     * factory leaves out reads back as null, which later hides the matching view.
     */
    private static final String ARG_DIALOG_TYPE = "type";
    private static final String ARG_DIALOG_TITLE = "dialogTitle";
    private static final String ARG_DIALOG_MESSAGE = "dialogMessage";
    private static final String ARG_DIALOG_BOLD_MESSAGE = "dialogExtraBoldMessage";
    private static final String ARG_FIRST_BUTTON_TEXT = "firstButtonText";
    private static final String ARG_SECOND_BUTTON_TEXT = "secondButtonText";
    private static final String ARG_NAME_SORT_ASC_ID = "nameSortAscId";
    private static final String ARG_NAME_SORT_DESC_ID = "nameSortDescId";
    private static final String ARG_DATE_SORT_DESC_ID = "dateSortDescId";
    private static final String ARG_DATE_SORT_ASC_ID = "dateSortAscId";

    /**
     * Keys for the two annotation option labels and the radio usage type, which only
     * newRadioInstance stores.
     */
    private static final String ADD_TO_ANNOTATIONS = "addToAnnotations";
    private static final String OVERWRITE_ANNOTATIONS = "overwriteAnnotations";
    private static final String ARG_DIALOG_USAGE_TYPE = "usagetype";

    /**
     * Latest instance made by getInstance; dismiss clears it only when that same instance is
     * dismissed.
     */
    private static CustomDialog singleton = null;

    /**
     * Default listener whose buttons both just close the dialog; installed by getInstance and the
     * one-button factories, and used in onCreateDialog when no listener is set.
     */
    private static final DialogListener mDismissListener = new DialogListener() {
        @Override
        public void onFirstBtnClicked(CustomDialog thisDialog) {
            thisDialog.dismiss();
        }

        @Override
        public void onSecondBtnClicked(CustomDialog thisDialog) {
            thisDialog.dismiss();
        }
    };

    /**
     * View references looked up in onCreateDialog; which are non-null depends on the form, e.g.
     * mTextEntry only for TEXT_ENTRY and mRadioButtons only for RADIO_PICKER.
     */
    private LinearLayout mButtonBar;
    private Button mFirstButton;
    private Button mSecondButton;
    private TextView mTitleText;
    private TextView mMessageText;
    private TextView mMessageExtraText;
    private EditText mTextEntry;
    private RadioButtons mRadioButtons;

    /**
     * Gives "" for any form other than text entry, or before onCreateDialog has found the field.
     */
    public String getEnteredText() {
        return mTextEntry == null ? "" : mTextEntry.getText().toString();
    }

    /**
     * Copies of the Bundle arguments, filled in onCreate, which runs before onCreateDialog reads
     * them.
     */
    private String mDialogMessage;
    private String mDialogType;
    private String mDialogUsageType;
    private String mDialogTitle;
    private String mDialogExtraBoldMessage;
    private String mFirstButtonText;
    private String mSecondButtonText;
    private String mSortNameAscLabel;
    private String mSortNameDescLabel;
    private String mSortDateDescLabel;
    private String mSortDateAscLabel;
    private String mAddAnnotation;
    private String mOverWriteAnnotation;

    /**
     * Red one-button alert whose OK tap closes the dialog and then asks the resolver for every
     * permission in the set under requestCode; the outcome arrives through the resolver's own
     * permission callback, not through this dialog.
     */
    public static CustomDialog newPermissionsRequiredDialog(String text, final Set<String> permissions, final int requestCode, final PermissionResolver permissionResolver) {
        final CustomDialog dialog = CustomDialog.newOneButtonError(R.string.permissions_required, text);
        dialog.setAllOnClickListener(new DialogListener() {

            @Override
            public void onFirstBtnClicked(CustomDialog thisDialog) {
                dialog.dismiss();
                // The array is sized to the set so toArray fills it in place; its order follows
                // the set's iteration order.
                String[] arr = new String[permissions.size()];
                permissions.toArray(arr);
                permissionResolver.requestPermissions(arr, requestCode);
            }

            @Override
            public void onSecondBtnClicked(CustomDialog thisDialog) {

            }
        });
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back key and outside taps close the dialog unless the red-title branch below turns both
        // off.
        final Dialog dialog = new Dialog(getActivity(), R.style.CustomDialogTheme);
        dialog.setContentView(R.layout.dialog_custom);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);

        ViewSwitcher viewSwitcher = (ViewSwitcher) dialog.findViewById(R.id.custom_dialog_viewSwitcher);
        // Every factory stores a type, and a null String in this switch would throw
        // NullPointerException, so a dialog needs its arguments from a factory.
        switch (mDialogType) {
            case DialogTypes.RADIO_PICKER:
                // The usage type is stored only alongside RADIO_PICKER by newRadioInstance, as
                // SORT or ANNOTATIONS.
                switch (mDialogUsageType) {
                    case UsageType.SORT:
                        viewSwitcher.setDisplayedChild(DialogPages.PAGE_SORT);
                        // In the sort form the radio header serves as the title, which
                        // setErrorDialog later colors and fills.
                        mTitleText = (TextView) dialog.findViewById(R.id.custom_dialog_radio_header);
                        mRadioButtons = new RadioButtons();
                        // A null label hides its option, so a caller can offer fewer than the four
                        // sort choices.
                        mRadioButtons.nameAsc = initRadio(dialog, R.id.custom_dialog_radio_name_asc, mSortNameAscLabel);
                        mRadioButtons.nameDesc = initRadio(dialog, R.id.custom_dialog_radio_name_desc, mSortNameDescLabel);
                        mRadioButtons.dateDesc = initRadio(dialog, R.id.custom_dialog_radio_date_desc, mSortDateDescLabel);
                        mRadioButtons.dateAsc = initRadio(dialog, R.id.custom_dialog_radio_date_asc, mSortDateAscLabel);
                        break;
                    case UsageType.ANNOTATIONS:
                        viewSwitcher.setDisplayedChild(DialogPages.PAGE_SORT);
                        mRadioButtons = new RadioButtons();
                        mTitleText = (TextView) dialog.findViewById(R.id.custom_dialog_radio_header);
                        // The annotation form hides the header; setErrorDialog may still set its
                        // text, but it stays hidden.
                        mTitleText.setVisibility(View.GONE);
                        mRadioButtons.addAnnotation = initRadio(dialog, R.id.custom_dialog_radio_add_annotation, mAddAnnotation);
                        mRadioButtons.overwriteAnnotation = initRadio(dialog, R.id.custom_dialog_radio_overwrite_annotation, mOverWriteAnnotation);
                        break;
                }
                break;
            case DialogTypes.TEXT_ENTRY:
                mTitleText = (TextView) dialog.findViewById(R.id.custom_dialog_title);
                mTextEntry = (EditText) dialog.findViewById(R.id.custom_dialog_enter_text);
                // Forces the soft keyboard visible whenever the field gains focus.
                mTextEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });
                mTextEntry.setVisibility(View.VISIBLE);
                mMessageText = (TextView) dialog.findViewById(R.id.custom_dialog_message);
                mMessageExtraText = (TextView) dialog.findViewById(R.id.custom_dialog_message_extra);
                // Both message views are hidden because in this form setErrorDialog puts the
                // message string into the field as its hint.
                mMessageText.setVisibility(View.GONE);
                mMessageExtraText.setVisibility(View.GONE);
                break;
            // A red-title dialog can only be closed through its buttons; the case falls through to
            // default on purpose to show the alert page.
            case DialogTypes.RED_DIALOG_TITLE:
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
            default:
                viewSwitcher.setDisplayedChild(DialogPages.PAGE_ALERT);
                mTitleText = (TextView) dialog.findViewById(R.id.custom_dialog_title);
                mMessageText = (TextView) dialog.findViewById(R.id.custom_dialog_message);
                mMessageExtraText = (TextView) dialog.findViewById(R.id.custom_dialog_message_extra);
                break;
        }

        // Every form shares the same two buttons, so they are looked up after the switch.
        mFirstButton = (Button) dialog.findViewById(R.id.custom_dialog_firstBtn);

        // Keeps button taps working when mListener is null by falling back to plain dismissal.
        if (mListener == null) {
            mListener = mDismissListener;
        }

        // mListener is read at tap time, so a listener set with setAllOnClickListener after the
        // dialog is built still gets the tap.
        mFirstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onFirstBtnClicked(CustomDialog.this);
            }
        });

        mSecondButton = (Button) dialog.findViewById(R.id.custom_dialog_secondBtn);
        mSecondButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onSecondBtnClicked(CustomDialog.this);
            }
        });

        // Found before setErrorDialog, which hides the bar when neither button shows; radioClick
        // later checks that visibility.
        mButtonBar = (LinearLayout) dialog.findViewById(R.id.custom_dialog_button_bar);

        // Runs last because it needs every view found above.
        setErrorDialog(mDialogType, mDialogTitle, mDialogMessage, mDialogExtraBoldMessage, mFirstButtonText, mSecondButtonText);
        return dialog;
    }

    /**
     * Returns null when the layout has no view with this id; a null label hides the option, which
     * still gets the shared radio click handler.
     */
    private RadioButton initRadio(Dialog dialog, int id, String optionText) {
        final RadioButton btn = (RadioButton) dialog.findViewById(id);
        if (btn == null) {
            return null;
        }
        if (optionText == null) {
            btn.setVisibility(View.GONE);
        } else {
            btn.setText(optionText);
            btn.setVisibility(View.VISIBLE);
        }
        btn.setOnClickListener(radioClick);
        return btn;
    }

    /**
     * type is a UsageType value. For SORT the four labels map to name ascending, name descending,
     * date descending and date ascending; ANNOTATIONS uses only the first two; any other type
     * returns null. No button text is stored in the Bundle, so setErrorDialog hides both buttons
     * and the bar, and a radio tap then reports the choice at once.
     */
    public static CustomDialog newRadioInstance(String type, String dialogTitle, String firstArg, String secondArg, String thirdArg, String fourthArg, String firstButtonText, String secondButtonText) {

        CustomDialog f = getInstance();
        Bundle args = new Bundle();
        switch (type) {
            case UsageType.SORT:
                args.putString(ARG_DIALOG_TYPE, DialogTypes.RADIO_PICKER);
                args.putString(ARG_DIALOG_USAGE_TYPE, UsageType.SORT);
                args.putString(ARG_DIALOG_TITLE, dialogTitle);
                args.putString(ARG_NAME_SORT_ASC_ID, firstArg);
                args.putString(ARG_NAME_SORT_DESC_ID, secondArg);
                args.putString(ARG_DATE_SORT_DESC_ID, thirdArg);
                args.putString(ARG_DATE_SORT_ASC_ID, fourthArg);
                break;
            case UsageType.ANNOTATIONS:
                args.putString(ARG_DIALOG_TYPE, DialogTypes.RADIO_PICKER);
                args.putString(ARG_DIALOG_USAGE_TYPE, UsageType.ANNOTATIONS);
                args.putString(ARG_DIALOG_TITLE, dialogTitle);
                args.putString(ADD_TO_ANNOTATIONS, firstArg);
                args.putString(OVERWRITE_ANNOTATIONS, secondArg);
                break;
            default:
                return null;
        }
        f.setArguments(args);
        return f;
    }

    /**
     * The hint travels under the message key, and setErrorDialog sets it as the field hint; the
     * TEXT_ENTRY type gives the title a gray color.
     */
    public static CustomDialog newTextEntry(String dialogTitle, String hint, String button1, String button2) {
        CustomDialog f = getInstance();
        Bundle args = new Bundle();
        args.putString(ARG_DIALOG_TYPE, DialogTypes.TEXT_ENTRY);
        args.putString(ARG_DIALOG_TITLE, dialogTitle);
        args.putString(ARG_DIALOG_MESSAGE, hint);
        args.putString(ARG_FIRST_BUTTON_TEXT, button1);
        args.putString(ARG_SECOND_BUTTON_TEXT, button2);
        f.setArguments(args);
        return f;
    }

    /**
     * Any limit other than "photo" gets the fixed English title and a message ending in the limit,
     * e.g. "video" gives "limit exceeded: video"; limit must not be null because equals is called
     * on it.
     */
    public static CustomDialog newLimitExceededInstance(String limit) {
        String title = "Limit Exceeded";
        String message = "limit exceeded: " + limit;
        String acknowledgeButton = DBResourceHelper.getLocaleString(R.string.ok);
        if (limit.equals("photo")) {
            title = DBResourceHelper.getLocaleString(R.string.unable_upload_photos);
            message = DBResourceHelper.getLocaleString(R.string.photo_limit);
            acknowledgeButton = DBResourceHelper.getLocaleString(R.string.ok);
        }
        // Red title with only a first button, so setErrorDialog keeps the button bar visible for
        // the single OK.
        CustomDialog customDialog = CustomDialog.newInstance(DialogTypes.RED_DIALOG_TITLE, title, message, null, acknowledgeButton, null);
        customDialog.setAllOnClickListener(mDismissListener);
        return customDialog;
    }

    /**
     * Defaults the button label to the OK string resource.
     */
    public static CustomDialog newOneButtonError(@StringRes int title, String message) {
        @StringRes int button = R.string.ok;
        return newOneButtonError(title, message, button);
    }

    public static CustomDialog newOneButtonError(@StringRes int title, String message, @StringRes int button) {
        // Resource ids are turned into strings through DBResourceHelper before being stored,
        // because the Bundle holds text only.
        CustomDialog customDialog = CustomDialog.newInstance(DialogTypes.RED_DIALOG_TITLE, DBResourceHelper.getLocaleString(title), message, null, DBResourceHelper.getLocaleString(button), null);
        customDialog.setAllOnClickListener(mDismissListener);
        return customDialog;
    }

    private static CustomDialog getInstance() {
        //remove previous dialog and create new, to avoid overlapping dialogs.
        if (singleton != null) {
            singleton.dismiss();
        }
        singleton = new CustomDialog();
        singleton.setRetainInstance(true);
        singleton.setAllOnClickListener(mDismissListener);

        return singleton;
    }

    @Override
    public void dismiss() {
        // The fragment is only torn down while attached and resumed; in any other state the call
        // only clears the static reference below.
        if (isAdded() && isResumed()) {
            super.dismiss();
        }
        // Clears the reference only for the latest instance, so dismissing an older dialog leaves
        // the newer one tracked.
        if (equals(singleton)) {
            singleton = null;
        }
    }

    public static CustomDialog newInstance(String dialogType,
                                           String dialogTitle,
                                           String dialogMessage,
                                           String dialogExtraBoldMessage,
                                           String firstButtonText,
                                           String secondButtonText) {

        CustomDialog f = getInstance();
        Bundle args = new Bundle();
        args.putString(ARG_DIALOG_TYPE, dialogType);
        args.putString(ARG_DIALOG_TITLE, dialogTitle);
        args.putString(ARG_DIALOG_MESSAGE, dialogMessage);
        args.putString(ARG_DIALOG_BOLD_MESSAGE, dialogExtraBoldMessage);
        args.putString(ARG_FIRST_BUTTON_TEXT, firstButtonText);
        args.putString(ARG_SECOND_BUTTON_TEXT, secondButtonText);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assumes arguments are present; every factory calls setArguments before returning.
        mDialogType = getArguments().getString(ARG_DIALOG_TYPE);
        mDialogUsageType = getArguments().getString(ARG_DIALOG_USAGE_TYPE);
        mDialogTitle = getArguments().getString(ARG_DIALOG_TITLE);
        mDialogMessage = getArguments().getString(ARG_DIALOG_MESSAGE);
        mDialogExtraBoldMessage = getArguments().getString(ARG_DIALOG_BOLD_MESSAGE);
        mFirstButtonText = getArguments().getString(ARG_FIRST_BUTTON_TEXT);
        mSecondButtonText = getArguments().getString(ARG_SECOND_BUTTON_TEXT);
        mSortNameAscLabel = getArguments().getString(ARG_NAME_SORT_ASC_ID);
        mSortNameDescLabel = getArguments().getString(ARG_NAME_SORT_DESC_ID);
        mSortDateDescLabel = getArguments().getString(ARG_DATE_SORT_DESC_ID);
        mSortDateAscLabel = getArguments().getString(ARG_DATE_SORT_ASC_ID);
        mAddAnnotation = getArguments().getString(ADD_TO_ANNOTATIONS);
        mOverWriteAnnotation = getArguments().getString(OVERWRITE_ANNOTATIONS);
    }

    /**
     * Package-visible, so classes in this package can reach it; null is replaced by the default
     * listener in onCreateDialog.
     */
    DialogListener mListener;

    public void setAllOnClickListener(DialogListener listener) {
        mListener = listener;
    }

    /**
     * Shared by every radio option. It checks only the tapped view and unchecks the rest, acting
     * as a hand-made radio group across options that may sit in different parents.
     */
    private final View.OnClickListener radioClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // All six slots are walked, and entries left null by the other form are skipped.
            for (RadioButton btn : new RadioButton[]{
                    mRadioButtons.nameAsc,
                    mRadioButtons.nameDesc,
                    mRadioButtons.dateDesc,
                    mRadioButtons.dateAsc,
                    mRadioButtons.addAnnotation,
                    mRadioButtons.overwriteAnnotation
            }) {
                if (btn != null) {
                    btn.setChecked(btn.equals(view));
                }
            }
            // With no buttons shown there is no confirm step. Once the tapped option is checked,
            // the choice is reported once through onSecondBtnClicked and the dialog closes.
            // Callers read the choice back with getSortType or getEditAnnotationType.
            if (mButtonBar.getVisibility() != View.VISIBLE) {
                if(mListener != null) {
                    mListener.onSecondBtnClicked(CustomDialog.this);
                }
                dismiss();
            }
        }
    };

    /**
     * Holds the options the current form found; the other form's slots stay null.
     */
    private static class RadioButtons {
        public RadioButton nameAsc;
        public RadioButton nameDesc;
        public RadioButton dateAsc;
        public RadioButton dateDesc;
        public RadioButton addAnnotation;
        public RadioButton overwriteAnnotation;

        /**
         * Maps the first checked sort option to its SortType; returns null when none is checked or
         * in the annotation form, whose sort slots are null.
         */
        public SortType getSortType() {
            for (RadioButton btn : new RadioButton[]{
                    nameAsc,
                    nameDesc,
                    dateDesc,
                    dateAsc
            }) {
                if (btn != null && btn.isChecked()) {
                    if (btn.equals(nameAsc)) {
                        return SortType.SortTypeGeneric_Asc;
                    } else if (btn.equals(nameDesc)) {
                        return SortType.SortTypeGeneric_Desc;
                    } else if (btn.equals(dateDesc)) {
                        return SortType.SortTypeGeneric_Latest_Oldest;
                    } else if (btn.equals(dateAsc)) {
                        return SortType.SortTypeGeneric_Oldest_Latest;
                    }
                }
            }
            return null;
        }

        /**
         * Same scheme for the two annotation options; returns null when neither is checked.
         */
        public ANNOTATIONEDITTYPE getAnnotationEditType() {
            for (RadioButton btn : new RadioButton[]{
                    addAnnotation,
                    overwriteAnnotation
            }) {
                if (btn != null && btn.isChecked()) {
                    if (btn.equals(addAnnotation)) {
                        return ANNOTATIONEDITTYPE.ADD;
                    } else if (btn.equals(overwriteAnnotation)) {
                        return ANNOTATIONEDITTYPE.OVERWRITE;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Resolves against the fragment's context, so it needs the fragment attached; setErrorDialog
     * checks that first.
     */
    private int getColor(int id) {
        return ContextCompat.getColor(getContext(), id);
    }

    /**
     * Does nothing unless the fragment is attached. An empty title leaves the layout's title text
     * unchanged, and an empty message leaves the message view as it was.
     */
    public void setErrorDialog(String dialogType, String errorTitle, String errorMessage, String extraMessageBold, String firstButtonText, String secondButtonText) {
        if (!isAdded()) {
            return;
        }
        if (!TextUtils.isEmpty(errorTitle)) {
            // Colors by type: red, green, or gray for gray-title and text-entry; any other type
            // keeps the layout color.
            switch (dialogType) {
                case DialogTypes.RED_DIALOG_TITLE:
                    mTitleText.setTextColor(getColor(R.color.warning_red));
                    break;

                case DialogTypes.GREEN_DIALOG_TITLE:
                    mTitleText.setTextColor(getColor(R.color.bright_green));
                    break;

                case DialogTypes.GREY_DIALOG_TITLE:
                case DialogTypes.TEXT_ENTRY:
                    mTitleText.setTextColor(getColor(R.color.medium_gray));
                    break;
                default:
                    break;
            }
            mTitleText.setText(errorTitle);
        }

        if (!TextUtils.isEmpty(errorMessage)) {
            // Checks the mDialogType field, not the dialogType parameter, since only text entry
            // has an mTextEntry to hold the hint.
            if (mDialogType.equals(DialogTypes.TEXT_ENTRY)) {
                mTextEntry.setHint(errorMessage);
            } else {
                mMessageText.setTextColor(getColor(R.color.medium_gray));
                mMessageText.setText(errorMessage);
            }

        }

        // Both buttons start hidden and each is shown only when it has a label, so a null or empty
        // label leaves that button out.
        mFirstButton.setVisibility(View.GONE);
        mSecondButton.setVisibility(View.GONE);

        if (!TextUtils.isEmpty(firstButtonText)) {
            mFirstButton.setVisibility(View.VISIBLE);
            mFirstButton.setText(firstButtonText);
        }

        if (!TextUtils.isEmpty(secondButtonText)) {
            mSecondButton.setVisibility(View.VISIBLE);
            mSecondButton.setText(secondButtonText);
        } else {
            mSecondButton.setVisibility(View.GONE);
        }

        // Null only if the layout has no such view; otherwise the bold line shows only when it has
        // text.
        if (mMessageExtraText != null) {
            if (!TextUtils.isEmpty(extraMessageBold)) {
                mMessageExtraText.setVisibility(View.VISIBLE);
                mMessageExtraText.setText(extraMessageBold);
            } else {
                mMessageExtraText.setVisibility(View.GONE);
            }
        }

        // With neither button visible the bar is hidden, e.g. a radio picker from
        // newRadioInstance, which makes radioClick report the choice as soon as an option is
        // tapped.
        if (mFirstButton.getVisibility() != View.VISIBLE &&
            mSecondButton.getVisibility() != View.VISIBLE &&
            mButtonBar != null
        ) {
            mButtonBar.setVisibility(View.GONE);
        }
    }

    /**
     * Null before onCreateDialog has run and for any form that is not a radio picker.
     */
    public SortType getSortType() {
        return mRadioButtons == null ? null : mRadioButtons.getSortType();
    }

    public ANNOTATIONEDITTYPE getEditAnnotationType() {
        return mRadioButtons == null ? null : mRadioButtons.getAnnotationEditType();
    }

    /**
     * Values stored under ARG_DIALOG_TYPE; the green and gray types reach this class only through
     * newInstance.
     */
    public interface DialogTypes {
        String GREEN_DIALOG_TITLE = "green_dialog";
        String RED_DIALOG_TITLE = "red_dialog";
        String GREY_DIALOG_TITLE = "grey_dialog";
        String TEXT_ENTRY = "text_entry";
        String RADIO_PICKER = "radio_picker";
    }

    /**
     * Usage types for RADIO_PICKER; they decide which options onCreateDialog sets up.
     */
    public interface UsageType {
        String SORT = "sort";
        String ANNOTATIONS = "annotations";
    }

    /**
     * Receives taps on the two buttons, and a buttonless radio picker sends its choice through
     * onSecondBtnClicked.
     */
    public interface DialogListener {
        void onFirstBtnClicked(CustomDialog thisDialog);

        void onSecondBtnClicked(CustomDialog thisDialog);
    }

    public enum ANNOTATIONEDITTYPE {
        ADD,
        OVERWRITE
    }

    /**
     * Child indexes passed to the ViewSwitcher's setDisplayedChild to pick the page.
     */
    public interface DialogPages {
        int PAGE_SORT = 1;
        int PAGE_ALERT = 2;
    }

    /**
     * Callback that newPermissionsRequiredDialog uses to start the permission request once its OK
     * button is tapped.
     */
    public interface PermissionResolver {
        void requestPermissions(String[] permissions, int requestCode);
    }
}
