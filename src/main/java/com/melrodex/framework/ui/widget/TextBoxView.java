/*
 * Editable labeled text box built by inflating a layout into itself: init reads XML attributes
 * into fields and applyAttributes applies them to the inner EditText, label, mandatory mark and
 * right icon. Afterwards setEditable switches between typing and click-only use, setEnabled dims
 * and disables the input, and setError shows or hides a message below. The enabled and focusable
 * flags are set in several places, so whichever of applyAttributes, setEditable and setEnabled
 * runs last decides the EditText's state.
 */
package com.melrodex.framework.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melrodex.android.v2.R;

public class TextBoxView extends RelativeLayout {

    boolean enabled = true;
    boolean mandatory = false;
    String label = "", hint = "", text = "";
    /**
     * A value of -1 marks maxLines, maxLength and imeOptions as not given, so applyAttributes
     * leaves the EditText's own settings.
     */
    int maxLines = -1;
    int maxLength = -1;
    int imeOptions = -1, inputType = InputType.TYPE_CLASS_TEXT;

    boolean focusable = true;

    Drawable rightDrawable;

    TextView labelView, errorView, mandatoryMarkView;
    EditText editText;
    ImageView rightIconView;
    RelativeLayout boxLayout;

    public TextBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.aa_textboxview, this);

        labelView = (TextView) findViewById(R.id.tv_label);
        mandatoryMarkView = (TextView) findViewById(R.id.tv_mandatory_mark);
        errorView = (TextView) findViewById(R.id.tv_error);

        editText = (EditText) findViewById(R.id.et_content);

        rightIconView = (ImageView) findViewById(R.id.iv_right_drawable);

        RelativeLayout rl_textbox = (RelativeLayout) findViewById(R.id.rl_textbox);
        boxLayout = (RelativeLayout) findViewById(R.id.rl_box);

        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextBoxView);

        enabled = ta.getBoolean(R.styleable.TextBoxView_tbEnabled, enabled);
        mandatory = ta.getBoolean(R.styleable.TextBoxView_tbIsMandatory, mandatory);

        // getString leaves label, hint and text null when absent, and setLabel treats null as no
        // label.
        label = ta.getString(R.styleable.TextBoxView_tbLabel);
        hint = ta.getString(R.styleable.TextBoxView_android_hint);
        text = ta.getString(R.styleable.TextBoxView_android_text);

        imeOptions = ta.getInt(R.styleable.TextBoxView_android_imeOptions, imeOptions);
        inputType = ta.getInt(R.styleable.TextBoxView_android_inputType, inputType);

        maxLines = ta.getInt(R.styleable.TextBoxView_android_maxLines, maxLines);
        maxLength = ta.getInt(R.styleable.TextBoxView_android_maxLength, maxLength);

        focusable = ta.getBoolean(R.styleable.TextBoxView_tbFocusable, focusable);

        rightDrawable = ta.getDrawable(R.styleable.TextBoxView_android_drawableRight);

        ta.recycle();

        applyAttributes();
    }

    private boolean hasText(String text) {
        return (text != null) && (!text.isEmpty());
    }

    private void applyAttributes() {
        editText.setEnabled(enabled);
        editText.setFocusable(focusable);

        mandatoryMarkView.setVisibility(mandatory ? VISIBLE : GONE);
        setLabel(label);

        editText.setHint(hint);
        editText.setText(text);
        // Places the cursor after any preset text; for null text the length is 0.
        editText.setSelection(editText.getText().length());

        editText.setCursorVisible(enabled);

        if (imeOptions != -1)
            editText.setImeOptions(imeOptions);
         // The input type is always applied, defaulting to the plain text class.
         editText.setInputType(inputType);

        // The length limit is installed through setFilters, which replaces the filter list, so a
        // later setFilters call drops it.
        if (maxLength > -1) {
            setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }

        if (maxLines > -1) {
            editText.setMaxLines(maxLines);
        }

        errorView.setVisibility(GONE);

        setDrawableRight(rightDrawable);

        invalidate();
    }

    /**
     * Editable mode re-enables the EditText, makes it focusable in touch and clears click
     * listeners on both views. Read-only mode only removes focusability; with a listener, clicks
     * on the EditText are forwarded to this view's performClick so the one listener fires for
     * both. A null listener in read-only mode keeps any listeners set before.
     */
    public void setEditable(boolean editable, final OnClickListener onClickListener) {

        if (editable) {
            editText.setEnabled(true);
            setOnClickListener(null);
            editText.setOnClickListener(null);
            editText.setFocusable(true);
            editText.setFocusableInTouchMode(true);
        } else {

            editText.setFocusable(false);
            if (onClickListener != null) {
                setOnClickListener(onClickListener);

                editText.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Calls the outer view's performClick, which runs the listener set on this
                        // TextBoxView just above.
                        TextBoxView.super.performClick();
                    }
                });
            }
        }
    }

    /**
     * Returns the last message even while the error view is hidden.
     */
    public String getError() {
        return errorView.getText().toString();
    }

    public String getText() {
        if (editText.getText() == null) {
            return "";
        } else {
            return editText.getText().toString();
        }
    }

    public void setDrawableRight(Drawable drawable) {

        if (drawable != null) {
            rightIconView.setImageDrawable(drawable);
            rightIconView.setVisibility(VISIBLE);
        }else rightIconView.setVisibility(GONE);
    }

    /**
     * Focusability is cleared for both true and false, so re-enabling typing also needs
     * setEditable(true, ...). Disabled parts are drawn at 70% alpha, and the container's own
     * enabled state is left unchanged since super.setEnabled is not called.
     */
    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        editText.setEnabled(enabled);
        editText.setFocusable(false);
        editText.setCursorVisible(enabled);
        boxLayout.setEnabled(enabled);
        rightIconView.setEnabled(enabled);
        rightIconView.setAlpha(enabled ? 1f : 0.7f);

        editText.setAlpha(enabled ? 1f : 0.7f);
    }

    /**
     * Empty or null text hides the message but keeps the previous text, which getError still
     * returns.
     */
    public void setError(String errorText) {
        if (hasText(errorText)) {
            errorView.setVisibility(VISIBLE);
            errorView.setText(errorText);
        } else
            errorView.setVisibility(GONE);

    }

    public void setFilters(InputFilter[] filters) {
        editText.setFilters(filters);
    }

    public void setLabel(String label) {
        if (hasText(label)) {
            labelView.setVisibility(VISIBLE);
            labelView.setText(label);
        } else
            labelView.setVisibility(GONE);
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        super.setOnClickListener(listener);
    }

    /**
     * Focus changes are reported from the EditText, not from this container.
     */
    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        editText.setOnFocusChangeListener(listener);
    }

    public void setRightDrawableClickListener(OnClickListener listener){
        rightIconView.setOnClickListener(listener);
    }

    public void setText(String text) {
        editText.setText(text);
        editText.setSelection(editText.getText().length());
    }
}
