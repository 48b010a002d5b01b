/*
 * Read-only labeled text box built by inflating a layout into itself: init reads the XML
 * attributes into fields, then applyAttributes pushes them onto the child views. The public
 * setters change individual parts afterwards, and the enabled field read at init also decides how
 * setLabel and setDrawableRight style later calls. Error and warning share one text view and
 * differ only in text color.
 */
package com.melrodex.framework.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrodex.android.v2.R;

public class ReadOnlyTextBoxView extends RelativeLayout {

    String TAG = ReadOnlyTextBoxView.class.getSimpleName();

    /**
     * Attribute values read in init; these defaults apply when the XML omits an attribute, except
     * label and content, which getString leaves null when absent.
     */
    boolean mandatory = false;
    String label = "", content = "";
    int maxLines = 1, lines = 1;
    boolean errorVisible = true;
    boolean enabled = true;
    Drawable labelDrawable, errorDrawable, rightDrawable;

    TextView labelView, errorView, mandatoryMarkView;
    TextView contentView;
    ImageView labelIconView, errorIconView, rightIconView;

    public ReadOnlyTextBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.aa_readonly_textbox, this);

        labelView = (TextView) findViewById(R.id.tv_label);
        mandatoryMarkView = (TextView) findViewById(R.id.tv_mandatory_mark);
        errorView = (TextView) findViewById(R.id.tv_error);

        contentView = (TextView) findViewById(R.id.tv_content);

        labelIconView = (ImageView) findViewById(R.id.iv_label);
        errorIconView = (ImageView) findViewById(R.id.iv_error);
        rightIconView = (ImageView) findViewById(R.id.iv_right_drawable);

        RelativeLayout rl_textbox = (RelativeLayout) findViewById(R.id.rl_textbox);

        // The TypedArray is recycled after reading, and all children are found first because
        // applyAttributes touches them.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ReadOnlyTextBoxView);
        mandatory = ta.getBoolean(R.styleable.ReadOnlyTextBoxView_tbIsMandatory, mandatory);
        label = ta.getString(R.styleable.ReadOnlyTextBoxView_tbLabel);
        content = ta.getString(R.styleable.ReadOnlyTextBoxView_android_text);

        maxLines = ta.getInt(R.styleable.ReadOnlyTextBoxView_android_maxLines, maxLines);
        lines = ta.getInt(R.styleable.ReadOnlyTextBoxView_android_lines, lines);

        errorVisible = ta.getBoolean(R.styleable.ReadOnlyTextBoxView_tbErrorVisible, errorVisible);
        enabled = ta.getBoolean(R.styleable.ReadOnlyTextBoxView_android_enabled, enabled);

        labelDrawable = ta.getDrawable(R.styleable.ReadOnlyTextBoxView_tbLabelDrawable);
        errorDrawable = ta.getDrawable(R.styleable.ReadOnlyTextBoxView_tbErrorDrawable);
        rightDrawable = ta.getDrawable(R.styleable.ReadOnlyTextBoxView_android_drawableRight);

        Log.e(TAG, ta.length() + "");

        // Both error views carry this box's id as their tag, so a listener set with
        // setErrorClickListener can tell which box was clicked via getTag().
        errorIconView.setTag(super.getId());
        errorView.setTag(super.getId());

        ta.recycle();

        applyAttributes();
    }

    /**
     * Treats null and empty alike, covering the null label or text that getString returns for a
     * missing attribute.
     */
    private boolean hasText(String text) {
        return (text != null) && (!text.isEmpty());
    }

    private void applyAttributes() {
        mandatoryMarkView.setVisibility(mandatory ? VISIBLE : GONE);
        setLabel(label);

        // Values of 1 or less are skipped, leaving the inflated layout's own line settings in
        // place.
        if (maxLines > 1)
            contentView.setMaxLines(maxLines);
        if (lines > 1)
            contentView.setLines(lines);

        contentView.setEnabled(enabled);
        contentView.setText(content);

        // setError("") below hides the error text again, so after init it is hidden whatever
        // tbErrorVisible says.
        errorView.setVisibility(errorVisible ? VISIBLE : GONE);

        setErrorDrawable(errorDrawable);
        setLabelDrawable(labelDrawable);
        setDrawableRight(rightDrawable);

        setError("");

        requestLayout();
    }

    public void setErrorClickListener(OnClickListener listener) {
        errorIconView.setOnClickListener(listener);
        errorView.setOnClickListener(listener);
    }

    /**
     * Unlike setError, this also hides the error icon.
     */
    public void hideError() {
        errorView.setVisibility(GONE);
        errorIconView.setVisibility(GONE);
    }

    public CharSequence getText() {
        return contentView.getText();
    }

    /**
     * The tint applies only when the box was disabled through the enabled attribute; setTint
     * changes the drawable object passed in.
     */
    public void setDrawableRight(Drawable drawable) {

        if (drawable != null) {
            rightIconView.setVisibility(VISIBLE);

            if (!enabled) {
                drawable.setTint(getResources().getColor(R.color.text_disabled));
            }

            rightIconView.setImageDrawable(drawable);
        } else
            rightIconView.setVisibility(GONE);
    }

    /**
     * Empty or null text hides the message; the fail color is set either way, so it stays in place
     * for the next visible error.
     */
    public void setError(String errorText) {
        if (hasText(errorText)) {
            errorView.setVisibility(VISIBLE);
            errorView.setText(errorText);
        } else
            errorView.setVisibility(GONE);
        errorView.setTextColor(getResources().getColor(R.color.status_fail));
    }

    public void setErrorDrawable(Drawable drawable) {
        if (drawable != null) {
            errorIconView.setVisibility(VISIBLE);
            errorIconView.setImageDrawable(drawable);
        } else
            errorIconView.setVisibility(GONE);
    }

    /**
     * Passing filters replaces any already set on the content view.
     */
    public void setFilters(InputFilter[] filters) {
        contentView.setFilters(filters);
    }

    /**
     * The label's enabled state follows the enabled attribute captured at init.
     */
    public void setLabel(String label) {
        if (hasText(label)) {
            labelView.setVisibility(VISIBLE);
            labelView.setText(label);
            labelView.setEnabled(enabled);
        } else
            labelView.setVisibility(GONE);
    }

    public void setLabelDrawable(Drawable drawable) {
        if (drawable != null) {
            labelIconView.setVisibility(VISIBLE);
            labelIconView.setImageDrawable(drawable);
        } else
            labelIconView.setVisibility(GONE);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
    }

    public void setRightDrawableClickListener(OnClickListener listener) {
        rightIconView.setOnClickListener(listener);
    }

    public void setText(String text) {
        contentView.setText(text);
    }

    /**
     * Same as setError but in the pending color; since both share one view, the last call decides
     * the color.
     */
    public void setWarning(String warningText) {
        if (hasText(warningText)) {
            errorView.setVisibility(VISIBLE);
            errorView.setText(warningText);
        } else
            errorView.setVisibility(GONE);
        errorView.setTextColor(getResources().getColor(R.color.status_pending));
    }
}
