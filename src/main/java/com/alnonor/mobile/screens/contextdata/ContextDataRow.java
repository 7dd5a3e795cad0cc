/*
 * Draws one labelled row of the context-data screen: an icon, a heading, a step subtitle, a value
 * line and a chevron. The constructor inflates the row layout and reads the cdr_* XML attributes
 * for icon, title key, step number, placeholder and read-only background. replaceInstructionalText
 * then swaps between the placeholder and a chosen value, hiding the subtitle while a value is
 * shown. setEnabled and setReadOnly set the text colours and the icon and chevron state, and the
 * ContextData bound through setProjectData, or else the shared one, supplies the work order
 * number.
 */
package com.alnonor.mobile.screens.contextdata;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fohlder.mobile.R;
import com.alnonor.mobile.VerifiedMobileApplication;
import com.alnonor.mobile.db.DBResourceHelper;
import com.alnonor.mobile.db.sugarorm.ContextData;
import com.alnonor.mobile.db.sugarorm.WorkOrder;
import com.alnonor.mobile.utils.ViewUtils;

public class ContextDataRow extends RelativeLayout {
	private ImageView mIcon;
	private TextView mTitle;
	private TextView mSubtitle;
	private TextView mValueView;
	private ImageView mChevron;
    private String mPlaceholderMessage;

    /**
     * Data read by replaceSubtitleByWorkOrderReference; when null that method binds the shared
     * ContextData.getMyContextData().
     */
    private ContextData projectData;
    /**
     * False until setReadOnly is called, so the constructor always builds an editable row.
     */
    private boolean readOnly;
    /**
     * Read from cdr_readOnlyBackground; 0 means no read-only background is applied.
     */
    private int readonlyBackgroundColor;


    //control the current project data instance for replacing direct references as replaceSubtitleByworkorderReference and the likes.
    //ideally the subtitle of a project row would be set OUTSIDE the project data row.
    public void setProjectData(ContextData projectData) {
        this.projectData = projectData;
    }

    /**
     * Sets the row up as the attribute constructor does, with no attributes: no icon, title or
     * placeholder.
     */
    public ContextDataRow(Context context){
        this(context,null);
    }


	public ContextDataRow(Context context, AttributeSet attrs) {

        super(context, attrs);
        View.inflate(context, R.layout.context_data_row, this); //pipe the layout of the row in
        // Padding comes from dimension resources, truncated to whole pixels.
        setPadding((int) getResources().getDimension(R.dimen.context_data_row_left_padding),
                (int) getResources().getDimension(R.dimen.context_data_row_top_padding),
                (int) getResources().getDimension(R.dimen.context_data_row_right_padding),
                (int) getResources().getDimension(R.dimen.context_data_row_bottom_padding));

        mIcon = (ImageView) findViewById(com.alertdialogpro.R.id.icon);
        mChevron = (ImageView) findViewById(R.id.chevron);
        mTitle = (TextView) findViewById(R.id.heading);
        mSubtitle = (TextView) findViewById(R.id.user_instruction);
        mValueView = (TextView) findViewById(R.id.category_message);
        readonlyBackgroundColor = 0;

        int drawableID = 0;
        String titleKey = "";
        int subtitleStepNumber = 0;

        //pull in the various attributes from the element
        TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.ContextDataRow, 0, 0);
        try {
            drawableID = a.getResourceId(R.styleable.ContextDataRow_cdr_icon, 0);
            titleKey = a.getString(R.styleable.ContextDataRow_cdr_titleKey);
            subtitleStepNumber = a.getInt(R.styleable.ContextDataRow_cdr_step, 0);
            readonlyBackgroundColor = a.getInt(R.styleable.ContextDataRow_cdr_readOnlyBackground, 0);

            mPlaceholderMessage = a.getString(R.styleable.ContextDataRow_cdr_placeholderKey);
        } finally {
            a.recycle();
        }

        // Resource ids are positive, so 0 here means no icon attribute was given.
        if (drawableID > 0) {
            Drawable drawable = ContextCompat.getDrawable(getContext(),drawableID);
            mIcon.setImageDrawable(drawable);
        }

        ViewUtils.setIsGone(mChevron, readOnly);
        if (mPlaceholderMessage != null) {
            // The attribute holds a key, replaced here by its localized text.
            mPlaceholderMessage = DBResourceHelper.getLocaleString(mPlaceholderMessage);
        }

        if (titleKey != null) {
            setTitleByApplicationReference(titleKey);
        }
        // Fills the value line and sets the subtitle's visibility before the step text is written
        // into the subtitle.
        replaceSubtitleByWorkOrderReference();
        setSubtitle(subtitleStepNumber);
        if(readOnly && readonlyBackgroundColor > 0)
            setBackgroundColor(getColor(readonlyBackgroundColor));
    }


    @Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		int titleTextColour     = R.color.medium_gray_2;
		int instructionalTextColour = R.color.medium_gray_2;
		int categoryTextColour  = R.color.medium_gray_2;

        if(enabled || readOnly) {
            titleTextColour = R.color.base_blue;
            instructionalTextColour = R.color.base_blue;
            if(readOnly){
                categoryTextColour = R.color.white;
            }else{
                categoryTextColour=R.color.medium_gray;
            }
        }


		mTitle.setTextColor(getColor(titleTextColour));
		mSubtitle.setTextColor(getColor(instructionalTextColour));
		mValueView.setTextColor(getColor(categoryTextColour));

        // The icon and chevron stay active for read-only rows even when the row itself is
        // disabled.
        mIcon.setEnabled(enabled || readOnly);
        mChevron.setEnabled(mIcon.isEnabled());
        if(readOnly)mChevron.setVisibility(GONE);
	}

    /**
     * Resolves a colour resource id to a colour value for the current context.
     */
    private int getColor(int id){
        return ContextCompat.getColor(getContext(),id);
    }

	public void setTitleByApplicationReference(String reference){
		String title = DBResourceHelper.getLocaleString(reference);
		setTitle(title);
	}

	/**
	 * This writes the value line, not the subtitle: the work order number when one is set, else
	 * null so the placeholder shows.
	 */
	public void replaceSubtitleByWorkOrderReference(){
        if(projectData == null){projectData = ContextData.getMyContextData();}
		WorkOrder photoSet = projectData.getWorkOrder();
		String instructionalString = null;
		if(photoSet != null){
            instructionalString = projectData.getWorkOrderNumber();
		}
		replaceInstructionalText(instructionalString);
	}

    public void setTitle(String title){
        mTitle.setText(title);
    }

	/**
	 * Step 1 or lower uses the step_n text and higher steps use step_n_optional, each formatted
	 * with the number; e.g. step 3 gives the optional text filled with 3.
	 */
	public void setSubtitle(int stepNumber){
		String subtitle = DBResourceHelper.getLocaleString(R.string.step_n);
		if (stepNumber > 1) {
			subtitle = DBResourceHelper.getLocaleString(R.string.step_n_optional);
		}
		if (subtitle != null) {
			subtitle = VerifiedMobileApplication.formatString(subtitle, stepNumber);
		}
		mSubtitle.setText(subtitle);
	}

	/**
	 * A non-null value hides the step subtitle; null shows it again for editable rows with the
	 * placeholder, while read-only rows keep it hidden and show the unspecified text. An empty
	 * string counts as a value, so the subtitle hides and the line is blank.
	 */
	public void replaceInstructionalText(String substituteString){
		ViewUtils.setIsGone(mSubtitle, substituteString != null);
		if(substituteString == null){
            if(readOnly){
                ViewUtils.setIsGone(mSubtitle, true);
                mValueView.setText(DBResourceHelper.getLocaleString(R.string.unspecified));
            }else {
                mValueView.setText(mPlaceholderMessage);
            }
		}else{
			mValueView.setText(substituteString);
		}
        // The value style is reapplied on every change.
        ViewUtils.setTextAppearance(mValueView,R.style.H8);
    }


	/**
	 * Switches the chevron and icon for read-only display, then recolours through setEnabled,
	 * whose readOnly branch picks the colours.
	 */
	public void setReadOnly(boolean _readOnly) {
        this.readOnly = _readOnly;
		if (mChevron != null) {
			mChevron.setVisibility(readOnly ? View.GONE : View.VISIBLE);
			mChevron.setImageDrawable(null);
		}
		if (readOnly) {
			mIcon.setEnabled(true);
		}
        if(readOnly && readonlyBackgroundColor != 0) setBackgroundColor(readonlyBackgroundColor);
        // Read-only rows take their colours from the readOnly branch, so disabling them only
        // blocks interaction. An editable row is enabled.
        setEnabled(!readOnly);
    }
}
