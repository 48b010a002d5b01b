package br.com.simplepass.loadingbutton.customViews;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Stand-in for the loading button (br.com.simplepass:loading-button-android, which no registry here
 * serves): while loading it shows "…" in place of its text and takes no clicks; revertAnimation
 * brings the text back; doneLoadingAnimation fills it with the colour and shows the icon.
 */
public class CircularProgressButton extends AppCompatButton {

    private CharSequence idleText;

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAnimation() {
        if (idleText == null) idleText = getText();
        setText("…");
        setClickable(false);
    }

    public void revertAnimation() {
        if (idleText != null) setText(idleText);
        idleText = null;
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        setClickable(true);
    }

    public void doneLoadingAnimation(int fillColor, Bitmap bitmap) {
        setText("");
        setBackgroundTintList(ColorStateList.valueOf(fillColor));
        setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), bitmap), null, null, null);
        setClickable(true);
    }
}
