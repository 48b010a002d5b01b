/*
 * Lets the user mark a merchant name and then an amount on a bill picture by swiping rectangles
 * over it, then passes the typed values and the saved picture to AddExpenseActivity. The picture
 * comes from the "file" intent extra or from a gallery pick, is shrunk by scaleBitmap to fit the
 * screen, and is kept twice: billBitmap, which swipes draw on, and originalBitmap, the snapshot
 * that a quick tap restores. onTouch turns finger positions, offset by the image origin from
 * updateImageOrigin, into shade rectangles and opens a CustomDialogBuilder dialog, whose
 * onDialogShow callback stores the typed text. inputMode, currentStep and pendingSubmit carry the
 * flow from merchant to amount to submit, while a two-circle stepper animates each stage; the end
 * of the last completion animation saves the picture and moves on.
 */
package com.melrodex.android.v2.activity;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.CommonUtils;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.UiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Acts as the image's touch and click listener, the root's global layout listener and the dialog
 * callback for CustomDialogBuilder; all of these run on the main thread and share the fields
 * below.
 */
public class OCRActivity extends EverythingDotMe
        implements View.OnTouchListener, View.OnClickListener, ViewTreeObserver.OnGlobalLayoutListener, CustomDialogBuilder.DialogShowCallback {

    /**
     * Decides which dialog a finished swipe opens: "amount" asks for the amount, and anything else
     * (null at start, "" after the amount) asks for the merchant.
     */
    public String inputMode;
    public String merchantName;

    /**
     * Typed text kept as a String; proceedToAddExpense refuses any value containing a comma and
     * asks again.
     */
    public String amount;
    /**
     * Path of the bill picture: the "file" extra, or a newly written PNG after a gallery pick;
     * saveBitmap overwrites it with the shaded picture before submit.
     */
    String imagePath;
    /**
     * Set only when the amount is confirmed; the end of the last step's rotation animation checks
     * it to save and submit.
     */
    boolean pendingSubmit;
    int stepperHeight;
    int stepCircleSize;
    ArrayList<View> stepCircles;
    ArrayList<View> stepLines;
    RelativeLayout stepperLayout;
    int stepLineWidth;
    /**
     * Snapshot of billBitmap taken at load, after each confirmed field and after rotation;
     * resetImage(false) paints it back over billBitmap.
     */
    Bitmap originalBitmap;
    TextView hintTextView;

    RelativeLayout rootLayout;
    float screenWidth, screenHeight;
    ImageView imageView;
    Paint borderPaint;
    Paint shadePaint;

    /**
     * Last shade rectangle in image-relative pixels, taken from raw touch points minus imageLeftX
     * and imageTopY.
     */
    float rectLeft, rectTop, rectRight, rectBottom;
    int imageLeftX, imageTopY;

    /**
     * Request code for the gallery chooser; onActivityResult ignores results that carry any other
     * code.
     */
    private int requestCode = 7;
    /**
     * Working bitmap shown in imageView; it stays null until a picture loads, and the touch,
     * rotate and shade code checks for that or relies on it being set.
     */
    Bitmap billBitmap = null;
    double touchSize;
    int touchStartX, touchStartY;
    int deltaX, deltaY;
    String logTag;
    boolean isDragging;
    long touchDownTime;

    /**
     * Index of the next stepper circle to highlight; it advances only when a highlight animation
     * ends.
     */
    int currentStep = 0;

    /**
     * Labels are read as stepLabels[i / 2] for the even indexes 0 and 2 that buildStepper gives to
     * circles, so only the first two are shown.
     */
    String[] stepLabels = {"Swipe\nMerchant", "Swipe\nAmount", "Dummy"};

    /**
     * Record of finished swipes as "x1,y1-x2,y2*" entries, e.g. "40,120-300,180*"; setImage and
     * resetImage clear it.
     */
    String shadeLog;
    /**
     * ARGB colour strings for the stepper: a circle fades from shadeColorStart to highlightColor
     * when it becomes current, and from highlightColor to shadeColorEnd when it is completed.
     */
    String shadeColorStart = "#D9FC8404";
    String shadeColorEnd = "#D93DF706";
    String highlightColor = "#D9F7EC06";

    int stepTextSize = 12;

    /**
     * Inflates one labelled circle and appends it to stepperLayout, right of the last line if
     * there is one; with no line yet it takes the layout's default left position. The label index
     * is halved because circles get the even loop indexes 0 and 2.
     */
    private void addStepCircle(int stepsLabelIndex) {
        RelativeLayout ll = (RelativeLayout) getLayoutInflater().inflate(R.layout.circle_with_text, null);
        TextView tv = ll.findViewById(R.id.tv_step);
        tv.setText(stepLabels[stepsLabelIndex / 2]);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, stepTextSize);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(stepCircleSize, stepCircleSize);
        ll.setBackground(ContextCompat.getDrawable(this, R.drawable.circle));
        // View.generateViewId needs API 17; older devices use the loop index, and circles and
        // lines never share an index.
        int identifier = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.generateViewId() : stepsLabelIndex;
        ll.setId(identifier);
        if (stepLines.size() != 0) {
            lp.addRule(RelativeLayout.RIGHT_OF, (stepLines.get(stepLines.size() - 1)).getId());
        }
        stepperLayout.addView(ll, lp);
        stepCircles.add(ll);
        // Circles sit at elevation 3 and lines at 1, so on API 21+ a circle draws over the line
        // ends that touch it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ll.setZ(3.0f);
}

    /**
     * Appends a horizontal bar right of the last circle, so a circle must already exist. The top
     * margin of half a circle's size lowers the bar to the circle's middle, and its thickness is 5
     * dp via dpToPixels.
     */
    private void addStepLine(int i) {
        View view = new View(this);
        int identifier = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 ? View.generateViewId() : i;
        view.setId(identifier);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(stepLineWidth, dpToPixels(5));
        view.setBackground(ContextCompat.getDrawable(this, R.drawable.line));
        lp.addRule(RelativeLayout.RIGHT_OF, (stepCircles.get(stepCircles.size() - 1)).getId());
        lp.setMargins(0, stepCircleSize / 2, 0, 0);
        stepperLayout.addView(view, lp);
        stepLines.add(view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) view.setZ(1.0f);
}

    /**
     * Alternates circle, line, circle for i = 0, 1, 2, giving two circles joined by one line; each
     * add method relies on that order to find its left neighbour.
     */
    private void buildStepper() {
        for (int i = 0; i < 3; i++) {
            if (i % 2 == 0) {
                addStepCircle(i);
            } else {
                addStepLine(i);
            }
        }
    }

    /**
     * Runs a one-second ARGB fade over a view's background and recolours it on each frame. A
     * background that is not a GradientDrawable is left untouched, and a colour string that
     * Color.parseColor rejects makes the method do nothing.
     */
    private void animateBackgroundColor(final View view, String colorStart, String colorEnd) {
        try {
            ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), Color.parseColor(colorStart), Color.parseColor(colorEnd));
            colorAnimation.setDuration(1000); // milliseconds
            colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    Drawable d = view.getBackground();
                    if (d instanceof GradientDrawable) {
                        GradientDrawable gd = (GradientDrawable) d;
                        gd.setColor((int) animator.getAnimatedValue());
                        view.setBackground(gd);
                    }
                }

            });
            colorAnimation.start();
        } catch (Exception ex) {
        }
    }

    /**
     * Picks a power-of-two decode factor so the picture fits 90% of the usable height (portrait)
     * or 90% of the width (otherwise). For a 3000x4000 portrait on a 1920 px screen with 220 px of
     * bars, reqH is 1530 and reqW is 1147; 4000 and 2000 exceed 1530 but 1000 does not, so it
     * returns 4.
     */
    private int calculateInSampleSize(int IH, int IW) {
        logTag = "calculateInSampleSize";
        int reqH, reqW;
        int inSampleSize = 1;

        // A square picture takes the width branch.
        if (IH > IW) {
            reqH = (int) ((screenHeight - (getActionBarHeight() + getStatusBarHeight())) * 0.9);
            reqW = (int) (((float) IW / (float) IH) * (float) reqH);

        } else {
            reqW = (int) (screenWidth * 0.9);
            reqH = (int) (((float) IH / (float) IW) * (float) reqW);
        }
        Log.d(logTag, "reqH:" + reqH + ",reqW:" + reqW);

        while (IH / inSampleSize > reqH || IW / inSampleSize > reqW) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    /**
     * Builds the transaction from merchantName and amount, using amount for both amount fields. A
     * comma in the amount opens the retry dialog instead, whose OK button calls back here.
     * Otherwise imagePath is wrapped in a one-element JSON array string, AddExpenseActivity is
     * started and this activity finishes.
     */
    private void proceedToAddExpense() {

        TransactionModelNew transaction = new TransactionModelNew();
        transaction.setPayee_merchant(merchantName);
        transaction.setAmount(amount);
        transaction.setCurrency_amount(amount);


        if(amount.contains(",")){
            showAmountDialog();

        }else {

            JSONArray bills = new JSONArray();
            bills.put(imagePath);
            transaction.setBill_urls(bills.toString());

            Intent intent = new Intent(OCRActivity.this, AddExpenseActivity.class);
            intent.putExtra("transaction", transaction);

            startActivity(intent);

            finish();
        }
    }

    /**
     * Converts using the horizontal physical dpi over the 160 dpi baseline, so 5 dp on a 320 xdpi
     * screen gives 10 px; the result follows the measured panel dpi, not the density bucket.
     */
    private int dpToPixels(int dp) {
        return Math.round(dp * (getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Draws one translucent gray rounded rectangle on a fresh copy of billBitmap and shows that
     * copy. While the finger moves, isDragging is false, so each frame starts from the unshaded
     * billBitmap and only the current rectangle shows. On ACTION_UP isDragging is true, the copy
     * replaces billBitmap, and the shade stays in later frames, saved files and snapshots.
     */
    private void drawShade(float left, float top, float right, float bottom) {

        logTag = "drawShade";

        // Bitmap.createBitmap with a size and config returns a mutable bitmap, which the Canvas
        // below needs.
        Bitmap tempBit = Bitmap.createBitmap(billBitmap.getWidth(), billBitmap.getHeight(), billBitmap.getConfig());
        Log.d(logTag, "bill:" + billBitmap.isMutable() + "tempBit:" + tempBit.isMutable());
        Canvas tempCanvas = new Canvas(tempBit);
        tempCanvas.drawBitmap(billBitmap, 0, 0, null);
        RectF rectF = new RectF(left, top, right, bottom);
        tempCanvas.drawRoundRect(rectF, 10, 10, shadePaint);
        imageView.setImageDrawable(new BitmapDrawable(getResources(), tempBit));

        if (isDragging) {
            billBitmap = tempBit;
        }


        Log.d(logTag, "shade drawn at:" + left + "," + top + "," + right + "," + bottom);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * Re-reads the image's screen origin after every layout pass of the root, so touch offsets
     * follow any move of the image.
     */
    @Override
    public void onGlobalLayout() {
        logTag = "onGlobalLayout";
        Log.d("onGlobalLayout", "Root rl onGlobalLayout");
        updateImageOrigin();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(OCRActivity.class.getSimpleName());

    }

    @Override
    public void onWindowFocusChanged(boolean isFocus) {
        updateImageOrigin();

    }

    /**
     * Called three times in the normal flow: at load (highlights circle 0), on merchant OK
     * (completes circle 0 and highlights circle 1) and on amount OK (completes circle 1, which
     * leads to submit).
     */
    public void advanceStep() {
        animateStep(currentStep);

    }

    /**
     * Spins a view one full turn around its X axis over 1.5 s. Submission happens in its end
     * listener: once pendingSubmit is set, it writes billBitmap with its burned-in shades to
     * imagePath behind a progress dialog, then calls proceedToAddExpense whether or not the write
     * succeeded.
     */
    private void animateRotation(View view, float s, float e) {
        final ObjectAnimator animation = ObjectAnimator.ofFloat(view, "rotationX", s, e);
        animation.setDuration(1500);
        animation.setRepeatCount(0);
        animation.start();

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (pendingSubmit) {
                    try {
                        ProgressDialog dialog = ProgressDialog.show(OCRActivity.this, "please Wait", "Processing your request...");
                        saveBitmap(imagePath);
                         dialog.dismiss();
                    } catch (IOException e) {

                    }
                    proceedToAddExpense();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Sets the first instruction; the amount instruction is set in the merchant dialog's OK
     * handler.
     */
    private void showMerchantPrompt() {
        hintTextView.setText(Html.fromHtml("Please swipe to select <b>Merchant</b>."));
    }

    /**
     * After a swipe, asks for what was marked: the merchant, or the amount once the merchant is
     * confirmed (inputMode "amount").
     */
    private void onSelectionFinished() {
        // The numbers 0 and 1 passed to the builder come back as which in onDialogShow and choose
        // the handler there.
        if ("amount".equals(inputMode)) {
            new CustomDialogBuilder(this, 1, "Please enter Amount", null, R.layout.ocr_edit_dialog_layout_decimal);
        } else {
            new CustomDialogBuilder(this, 0, "Please enter Merchant", null, R.layout.ocr_edit_dialog_layout);
        }
    }

    /**
     * Writes billBitmap, not a bitmap passed in, to the given path, creating or truncating the
     * file; any exception while writing or closing returns false instead of being thrown.
     */
    private boolean saveBitmap(String imagePath) throws IOException {
        File file = new File(imagePath);
        FileOutputStream out = null;

        try {
            out = new FileOutputStream(file);
            billBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            // PNG is a lossless format, the compression factor (100) is ignored
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * With false, paints originalBitmap over billBitmap and wipes the shades burned in since the
     * last snapshot; this is the quick-tap path from onTouch. With true, billBitmap keeps its
     * pixels and is only shown again, as after the merchant is confirmed. Both clear the hint text
     * and shadeLog.
     */
    private void resetImage(boolean resetToOriginal) {
        Log.d("resetImageView", "called");
        if (!resetToOriginal) {
            try {
                // Drawing needs billBitmap to be mutable; any failure here, including a null
                // bitmap, is swallowed.
                new Canvas(billBitmap).drawBitmap(originalBitmap, 0, 0, null);
                shadeLog = "";
                hintTextView.setText("");
                rootLayout.invalidate();

                setImage(billBitmap);
            } catch (Exception ex) {
            }
        } else {
            new Canvas(billBitmap).drawBitmap(billBitmap, 0, 0, null);
            shadeLog = "";
            hintTextView.setText("");
            rootLayout.invalidate();

            setImage(billBitmap);
        }
    }

    private void setupStepper() {
        stepperLayout.removeAllViews();
        float pxDp = (screenWidth * 70) / 100;
        stepCircles = new ArrayList<>();
        stepLines = new ArrayList<>();
        stepLineWidth = (int) pxDp / 3;
        stepCircleSize = (int) (stepLineWidth / 1.5);
        stepperHeight = (int) (stepCircleSize + (stepCircleSize + 0.2));
        stepperLayout.setMinimumHeight(stepperHeight);
        buildStepper();
    }

    /**
     * Grows circle i to 1.2x about its centre and keeps it there. At the start it completes circle
     * i-1 and fades circle i to the highlight colour, and at the end it bumps currentStep. When i
     * equals the circle count (2), only circle 1 is completed; larger values do nothing.
     */
    private void animateStep(int i) {
        final ScaleAnimation scale1 = new ScaleAnimation(1f, 1.2f, 1f, 1.2f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale1.setFillAfter(true);
        scale1.setDuration(1000);
        if (i < stepCircles.size()) {
            final View stepCircle = stepCircles.get(i);
            int height = stepCircle.getHeight();
            final int width = stepCircle.getWidth();
            scale1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (i > 0) {
                        completeStep(i - 1);
                    }

                    animateBackgroundColor(stepCircle, shadeColorStart, highlightColor);

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    currentStep = currentStep + 1;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            stepCircle.startAnimation(scale1);
        } else if (i == stepCircles.size()) {
            completeStep(i - 1);
        }
    }

    /**
     * Also clears shadeLog, so every picture shown through here starts a fresh swipe record.
     */
    private void setImage(Bitmap bit) {
        logTag = "setImage";

        int billW = bit.getWidth();
        int billH = bit.getHeight();

        Log.d(logTag, "billH:" + billH + ",billW:" + billW);

        imageView.setMaxWidth(billW);
        imageView.setMaxHeight(billH);
        imageView.setImageBitmap(bit);
        shadeLog = "";
    }

    /**
     * Dialog 2 is the comma retry; its handler in onDialogShow hides the cancel button and closes
     * the dialog only for an amount without a comma.
     */
    private void showAmountDialog() {
        new CustomDialogBuilder(this, 2,
                "Please enter amount in '99999.99' format",
                null,
                R.layout.ocr_edit_dialog_layout_decimal);
    }

    /**
     * Called by CustomDialogBuilder once a dialog is showing; which is the number given to the
     * builder (0 merchant, 1 amount, 2 amount retry). Listeners are set directly on the dialog's
     * buttons, so a button closes the dialog only where dismiss is called.
     */
    @Override
    public void onDialogShow(final AlertDialog dialog, final View dialogView, int which) {
        switch (which) {
            case 0:
                // Prefills the current value, so reopening after another swipe shows the last
                // entry.
                EditText editText = dialogView.findViewById(R.id.et_num);
                editText.setText(merchantName);
                Button btnOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnOK.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        EditText etNum = dialogView.findViewById(R.id.et_num);
                        merchantName = etNum.getText().toString();
                        inputMode = "amount";

                        // The snapshot is taken after the merchant shade was burned in, so a later
                        // quick tap keeps that shade and removes only amount shades. resetImage
                        // runs before the new hint is set because it blanks the hint text.
                        originalBitmap = billBitmap.copy(billBitmap.getConfig(), true);
                        resetImage(true);
                        advanceStep();
                        hintTextView.setText(Html.fromHtml("Please swipe to select <b>Amount</b>."));
                        hintTextView.setTextColor(getResources().getColor(R.color.logo_orange));
                        dialog.dismiss();

                    }

                });
                Button btnNo = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnNo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }

                });
                break;
            case 1:
                EditText amountEt = dialogView.findViewById(R.id.et_num);
                amountEt.setText(amount);
                Button btnmOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnmOK.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        EditText etNum = dialogView.findViewById(R.id.et_num);
                        amount = etNum.getText().toString();
                        inputMode = "";


                        // The snapshot and pendingSubmit make the completion animation that
                        // advanceStep starts save the shaded picture and submit; the dialog closes
                        // at once while that animation runs.
                        originalBitmap = billBitmap.copy(billBitmap.getConfig(), true);
                        pendingSubmit = true;
                        advanceStep();
                        dialog.dismiss();


                    }

                });
                Button btnmNo = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnmNo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }

                });
                break;
            case 2:
                EditText amtEt = dialogView.findViewById(R.id.et_num);
                amtEt.setText(amount);
                Button btnAmtOK = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                btnAmtOK.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        EditText etNum = dialogView.findViewById(R.id.et_num);
                        amount = etNum.getText().toString();
                        inputMode = "";
                        // An amount that still holds a comma leaves the dialog open with the
                        // entered text.
                        if (!amount.contains(",")) {
                            dialog.dismiss();
                            proceedToAddExpense();
                        }

                    }

                });
                Button btnAmtNo = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                btnAmtNo.setVisibility(View.GONE);
                btnAmtNo.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                    }

                });
                break;
        }
    }

    /**
     * Stores the image view's top-left corner in screen pixels; onTouch subtracts it from raw
     * touch coordinates to get image-relative positions.
     */
    public void updateImageOrigin() {
        imageTopY = this.getStatusBarHeight() + this.getActionBarHeight();
        int[] imageOrigin = new int[2];
        imageView.getLocationOnScreen(imageOrigin);
        imageLeftX = imageOrigin[0];
        imageTopY = imageOrigin[1];
    }

    /**
     * Skips swiping and submits the fields as they stand, which are empty strings unless a dialog
     * has filled them.
     */
    public void fillManually(View view) {
        proceedToAddExpense();
    }

    /**
     * Resizes billBitmap to fit the screen width and the height left after the status bar, action
     * bar and 20 px, keeping the aspect ratio; a picture that already fits keeps its size.
     * Example: 1500x2000 with 1080x1700 available is first fitted to height (1275x1700), which is
     * too wide, so it is fitted to width instead: 1080x1440.
     */
    public void scaleBitmap() {
        int bitmapH = billBitmap.getHeight();
        int bitmapW = billBitmap.getWidth();
        Log.d("createScaledBitmap", "bitmapH:" + bitmapH + ",bitmapW:" + bitmapW);
        int availableH = (int) screenHeight - (this.getStatusBarHeight() + this.getActionBarHeight()) - 20;
        int availableW = (int) screenWidth;
        Log.d("createScaledBitmap", "availableH:" + availableH + ",availableW:" + availableW);


        int scaledH =bitmapH, scaledW =bitmapW;


        if (bitmapH > bitmapW) {
            if (bitmapH > availableH) {
                scaledW = (int) (((float) bitmapW / (float) bitmapH) * (float) availableH);
                scaledH = availableH;
                Log.d("createScaledBitmap", "scaledW:" + scaledW + ",scaledH:" + scaledH);
                if (scaledW > availableW) {
                    scaledH = (int) (((float) bitmapH / (float) bitmapW) * (float) availableW);
                    scaledW = availableW;
                }
                Log.d("createScaledBitmap", "scaledW:" + scaledW + ",scaledH:" + scaledH);
            } else {
                // A tall picture that fits in height may still be too wide.
                if (scaledW > availableW) {
                    scaledH = (int) (((float) bitmapH / (float) bitmapW) * (float) availableW);
                    scaledW = availableW;
                }
                Log.d("createScaledBitmap", "..scaledW:" + scaledW + ",scaledH:" + scaledH);
            }

        } else {
            // The picture is wide or square here, and scaledW and scaledH still hold the original
            // sizes.
            if (scaledW > scaledH) {
                if (scaledW > availableW) {
                    scaledH = (int) (((float) bitmapH / (float) bitmapW) * (float) availableW);
                    if (scaledH > availableH) {
                        scaledW = (int) (((float) bitmapW / (float) bitmapH) * (float) availableH);
                        scaledH = availableH;
                    } else {
                        scaledW = availableW;
                    }
                    Log.d("createScaledBitmap", "scaledH:" + scaledH);
                } else {
                    if (scaledH > availableH) {
                        scaledW = (int) (((float) bitmapW / (float) bitmapH) * (float) availableH);
                        scaledH = availableH;
                    }
                }
            } else {
                if (scaledW > availableW || scaledW > availableH) {
                    // A square wider or taller than the room gets both sides set to the smaller
                    // bound.
                    scaledW = Math.min(availableW, availableH);
                    scaledH = scaledW;
                } else {
                    scaledH = scaledW;
                }
            }
        }

        Log.d("createScaledBitmap", "scaledH:" + scaledH + ",scaledW:" + scaledW);
        // With filter false no bilinear filtering is applied; the result replaces billBitmap, so
        // callers take their snapshots after this call.
        billBitmap = Bitmap.createScaledBitmap(billBitmap, scaledW, scaledH, false);
        Log.d("createScaledBitmap", "" + billBitmap.isMutable());


    }

    /**
     * Closes a stream and ignores close errors; a null stream is allowed.
     */
    private void closeQuietly(InputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Opens the system chooser for any image type; the pick comes back to onActivityResult under
     * requestCode.
     */
    public void getImage(View view) {
        logTag = "getImage";
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
    }

    /**
     * Passes the current imagePath to OCRActivityNew under the same "file" extra that this
     * activity reads; this activity stays open.
     */
    public void newLogic(View view) {
        Intent intent = new Intent(this,OCRActivityNew.class);
        intent.putExtra("file",imagePath);
        startActivity(intent);
    }

    /**
     * Decodes in two passes because the bounds-only read uses up the first stream: pass one gets
     * the size, and pass two decodes a mutable, subsampled bitmap. The sample factor passed is one
     * less than calculateInSampleSize returns (4 becomes 3), and scaleBitmap then sets the final
     * size. An IOException while opening a stream leaves the previous picture in place.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        logTag = "onActivityResult";
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            if (data == null) {
                return;
            }
            try {
                InputStream inStream = OCRActivity.this.getContentResolver().openInputStream(data.getData());
                BitmapFactory.Options bitOpt = new BitmapFactory.Options();
                bitOpt.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inStream, null, bitOpt);
                closeQuietly(inStream);
                int IH = bitOpt.outHeight;
                int IW = bitOpt.outWidth;
                String imageType = bitOpt.outMimeType;
                Log.d(logTag, "IM:" + IH + ",IW:" + IW + ",type:" + imageType);

                int inSampleSize = calculateInSampleSize(IH, IW);
                Log.d(logTag, "inSampleSize:" + inSampleSize);
                bitOpt.inSampleSize = inSampleSize - 1;
                bitOpt.inJustDecodeBounds = false;
                bitOpt.inMutable = true;
                InputStream decodeInStream = OCRActivity.this.getContentResolver().openInputStream(data.getData());
                Bitmap decoded = BitmapFactory.decodeStream(decodeInStream, null, bitOpt);
                closeQuietly(decodeInStream);
                if (decoded == null)
                    return;
                billBitmap = decoded;
                scaleBitmap();
                Log.d(logTag, "isMutable:" + billBitmap.isMutable());
                // This snapshot is immutable, which is enough because originalBitmap is only ever
                // drawn from.
                originalBitmap = billBitmap.copy(billBitmap.getConfig(), false);
                // The picked picture gets a file of its own, so the bill given at start is kept.
                imagePath = new File(CommonUtils.getImagesFolder(this), "picked_" + System.currentTimeMillis() + ".png").getAbsolutePath();
                // Saved at once, so imagePath points at the scaled, unshaded picture before any
                // swipe.
                saveBitmap(imagePath);

                Log.d(logTag, "bitmapSize:" + ((int) (billBitmap.getByteCount() / 1024)) + "KB");
                hintTextView.setText("");
                setImage(billBitmap);
                showMerchantPrompt();
            } catch (IOException exception) {

            }

        }
    }

    @Override
    public void onClick(View view) {
        logTag = "ImageView onClick";
        Log.d(logTag, "inside onclick");
        if (view.getId() == imageView.getId()) {
            Log.d(logTag, "imgView clicked");

        }
    }

    /**
     * Sets up views, paints, the real screen size and the stepper at once, then loads the bill
     * picture one second later on the main thread while a loading dialog is shown.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr);
        final ProgressDialog loadingDialog =ProgressDialog.show(this, "Loading Image", "Please wait...", true);

        logTag = "onCreate";
        merchantName = "";
        amount = "";
        pendingSubmit = false;
        hintTextView = findViewById(R.id.tv_text);
        imageView = findViewById(R.id.img);

        rootLayout = findViewById(R.id.rl_root);

        imageView.setOnTouchListener(this);
        imageView.setOnClickListener(this);

        borderPaint = new Paint();
        borderPaint.setColor(Color.RED);
        borderPaint.setStrokeWidth(3);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setAntiAlias(true);

        // A half-transparent gray fill (alpha 128 of 255), so the text beneath stays visible under
        // the shade.
        shadePaint = new Paint();
        shadePaint.setStyle(Paint.Style.FILL);
        shadePaint.setColor(Color.GRAY);
        shadePaint.setAntiAlias(true);
        shadePaint.setAlpha(128);


        FrameLayout frameLayout = findViewById(R.id.framelayout);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // getRealMetrics covers the full display including system bar areas and needs API 17;
        // older devices fall back to getMetrics.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
        } else {
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        }


        screenHeight = displayMetrics.heightPixels;
        screenWidth = displayMetrics.widthPixels;
        Log.d(logTag, "H:" + screenHeight + ",W:" + screenWidth);


        stepperLayout = findViewById(R.id.rl_stepper);
        setupStepper();

        // Runs after a one-second delay. Without a "file" extra, billBitmap stays null until a
        // gallery pick, and touch shading and rotateImage skip their work.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                advanceStep();

                if (getIntent().hasExtra("file")) {
                    imagePath = getIntent().getStringExtra("file");

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // inMutable asks for a bitmap that a Canvas may draw into.
                    options.inMutable = true;
                    billBitmap = BitmapFactory.decodeFile(imagePath, options);
                    scaleBitmap();
                    setImage(billBitmap);

                    // The snapshot is taken after scaling, so a tap reset restores the picture at
                    // the size shown.
                    originalBitmap = billBitmap.copy(billBitmap.getConfig(), true);
                    showMerchantPrompt();
                    Log.d(logTag, "bill mutable:" + billBitmap.isMutable());

                }
                loadingDialog.dismiss();
            }
        }, 1000);


        // Once registered, each layout pass of the root refreshes the image origin.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    /**
     * Turns a touch on the image into a shade rectangle from the down point to the current point.
     * Move events preview it; the up event burns it into billBitmap, then either resets (a tap
     * under 250 ms) or opens the field dialog (a longer swipe). Returning true marks every event
     * as handled.
     */
    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        logTag = "onTouch";
        int X = (int) motionEvent.getRawX();
        int Y = (int) motionEvent.getRawY();


        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                logTag = "ACTION_DOWN";
                isDragging = false;

                touchDownTime = motionEvent.getEventTime();
                touchSize = motionEvent.getTouchMajor();
                Log.d(logTag, "touchH(Major):" + touchSize);
                // estimate the touch height from the pressure when the reported size is too small
                if (touchSize / 2 < 5) {
                    float size = motionEvent.getSize();
                    float pressure = motionEvent.getPressure();
                    Log.d(logTag, "Size:" + size + ",Pressure:" + pressure);

                    // With a 1920 px tall screen and a pressure of 0.5, the estimate is 144 px.
                    touchSize = (screenHeight * pressure * 15) / 100;
                    Log.d(logTag, "touchH:" + touchSize);
                }

                touchStartX = X - imageLeftX;
                touchStartY = ((Y - imageTopY - touchSize / 2)) >= 0 ? (int) (Y - imageTopY - touchSize / 2) : Y - imageTopY;
                // This is the start Y that holds: 10 px above the finger, in image coordinates.
                touchStartY = Y - imageTopY - 10;



                break;

            case MotionEvent.ACTION_MOVE:
                logTag = "ACTION_MOVE";
                // Before a picture loads there is nothing to shade, so moves are ignored.
                if (billBitmap != null) {
                    deltaX = X - imageLeftX;
                    deltaY = Y - imageTopY;

                    rectLeft = touchStartX;
                    rectTop = touchStartY;
                    rectRight = deltaX;
                    rectBottom = deltaY;
                    try {

                        // isDragging is false here, so this preview is not kept.
                        drawShade(rectLeft, rectTop, rectRight, rectBottom);

                    } catch (Exception ex) {
                        Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();

                    }
                }

                break;

            case MotionEvent.ACTION_UP:
                logTag = "ACTION_UP";
                deltaX = X - imageLeftX;
                // Set before drawShade, so this final rectangle is kept in billBitmap.
                isDragging = true;
                deltaY = (touchStartY + (touchSize / 2)) <= screenHeight
                        ? (int) (touchStartY + (touchSize / 2)) : (int) screenHeight;
                // The end Y that holds is the finger's own image-relative position, while the
                // start sits 10 px higher.
                deltaY = Y - imageTopY;
                if (billBitmap != null) {
                    rectLeft = touchStartX;
                    rectTop = touchStartY;
                    rectRight = deltaX;
                    rectBottom = deltaY;
                    try {

                        drawShade(rectLeft, rectTop, rectRight, rectBottom);
                        shadeLog = shadeLog + touchStartX + "," + touchStartY + "-" + deltaX + "," + deltaY + "*";

                    } catch (Exception ex) {
                        Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                    }

                    // Time since ACTION_DOWN: a down at 1000 ms and an up at 1180 ms give 180, a
                    // tap, which resets to the snapshot; 400 would open the dialog. The shade is
                    // burned in before this test, so a tap reset then removes it.
                    long timeSpent = motionEvent.getEventTime() - touchDownTime;

                    if (timeSpent < 250) {
                        try {
                            Log.d(logTag, "singleTap");
                            resetImage(false);
                        } catch (Exception ex) {

                        }
                    } else {
                        onSelectionFinished();
                    }

                }
                break;

        }

        return true;
    }

    /**
     * Shrinks circle i back from 1.2x, fades it from the highlight colour to shadeColorEnd, spins
     * it once and relabels it "Done" at the end; an out-of-range i such as -1 is ignored. When
     * pendingSubmit is set, the end of the spin is the submit point.
     */
    public void completeStep(int i) {
        final ScaleAnimation scale1 = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scale1.setFillAfter(true);
        scale1.setDuration(1000);
        if (i < stepCircles.size() && i >= 0) {
            final View stepCircle = stepCircles.get(i);
            int height = stepCircle.getHeight();
            final int width = stepCircle.getWidth();
            scale1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animateBackgroundColor(stepCircle, highlightColor, shadeColorEnd);
                    animateRotation(stepCircle, 0, 360);

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ((TextView) stepCircle.findViewById(R.id.tv_step)).setText("Done");

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            stepCircle.startAnimation(scale1);
        }
    }

    /**
     * Overrides the superclass: reads the theme's actionBarSize and returns 0 when the theme does
     * not define it; the height budgets in scaleBitmap and calculateInSampleSize subtract it.
     */
    @Override
    public int getActionBarHeight() {
        logTag = "getActionBarHeight";
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        Log.d(logTag, "ActionBar height=" + actionBarHeight);
        return actionBarHeight;
    }

    /**
     * Looks up the platform dimen status_bar_height by name, and returns 0 if the platform has
     * none.
     */
    @Override
    public int getStatusBarHeight() {
        logTag = "getStatusBarHeight";
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        Log.d(logTag, "statusbar height=" + result);
        return result;
    }

    /**
     * Turns the picture 90° clockwise, makes a mutable copy, refits it to the screen and takes a
     * fresh snapshot, so a later tap reset returns to the rotated picture, including any shade
     * already burned in. Nothing happens before a picture loads.
     */
    public void rotateImage(View view) {
        logTag = "rotateImage";
        if (billBitmap == null)
            return;
        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        Bitmap tempBit = Bitmap.createBitmap(billBitmap, 0, 0, billBitmap.getWidth(), billBitmap.getHeight(), matrix, true);
        billBitmap = tempBit.copy(tempBit.getConfig(), true);
        scaleBitmap();
        originalBitmap = billBitmap.copy(tempBit.getConfig(), true);
        setImage(billBitmap);
        rootLayout.invalidate();
    }
}
