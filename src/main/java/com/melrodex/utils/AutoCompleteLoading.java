/*
 * Shows a caller-supplied progress bar while the inherited filtering runs. performFiltering makes
 * it visible before passing the typed text on to the filter, and onFilterComplete hides it when
 * the filter reports its results. The indicator is optional: until setLoadingIndicator is called,
 * both overrides only defer to the base class.
 */
package com.melrodex.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatAutoCompleteTextView;

/**
 * An auto-complete box that shows a loading indicator while its suggestions are being fetched.
 */
public class AutoCompleteLoading extends AppCompatAutoCompleteTextView {

    private ProgressBar loadingIndicator;

    public AutoCompleteLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar loadingIndicator) {
        this.loadingIndicator = loadingIndicator;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.VISIBLE);
        }
        super.performFiltering(text, keyCode);
    }

    @Override
    public void onFilterComplete(int count) {
        if (loadingIndicator != null) {
            loadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }
}
