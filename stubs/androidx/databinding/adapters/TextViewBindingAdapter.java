package androidx.databinding.adapters;

import android.text.Spanned;
import android.widget.TextView;

/**
 * Stand-in for the data binding adapters' TextViewBindingAdapter (androidx.databinding:databinding-
 * adapters, which no registry here serves): sets a bound text only when it differs from the shown
 * one, so that the cursor and text watchers are left alone when nothing changed.
 */
public class TextViewBindingAdapter {

    public static void setText(TextView view, CharSequence text) {
        CharSequence shown = view.getText();
        if (text == shown || (text == null && shown.length() == 0)) return;
        if (text instanceof Spanned) {
            if (text.equals(shown)) return;
        } else if (text != null && text.toString().contentEquals(shown)) {
            return;
        }
        view.setText(text);
    }
}
