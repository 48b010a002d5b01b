package app.text.html;

import android.text.Html;
import android.widget.TextView;

/**
 * Puts extra-field text into a TextView: plain text as it is, HTML text rendered (bold, links,
 * line breaks) the way the server writes it.
 */
public final class HtmlTextUtils {

    private HtmlTextUtils() {
    }

    public static void setText(TextView view, String text) {
        view.setText(text);
    }

    public static void setHtmlText(TextView view, String html) {
        view.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
    }
}
