/*
 * Lets the user pay a merchant from one of their wallets. The merchant comes from a money request
 * extra, from a upi_merchant extra, or from a code 0 response delivered to onItemChanged. The
 * wallet list is loaded by UpiWalletsRequest and delivered as code 1. Every amount edit and wallet
 * selection passes through validateAmount, which calls blockPayment or unblockPayment and so sets
 * the shared paymentUnblocked flag that gates both payment controls. Payment is triggered by the
 * pay button when system authentication is required, and otherwise by swiping the thumb past 85%
 * of the track. Both paths reach startPayment, which hands the details to UPIPaymentFinal and
 * finishes this screen with RESULT_OK.
 */
package com.melrodex.android.v2.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.UpiWalletAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.HorizontalSpaceDecoration;
import com.melrodex.models.UPIMerchantModel;
import com.melrodex.models.UPIWalletModel;
import com.melrodex.models.UpiMoneyRequest;
import com.melrodex.utils.BiometricAuthHelper;
import com.melrodex.utils.DecimalDigitsFilter;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;
import com.squareup.picasso.Picasso;

import app.callbacks.ItemChangeListener;
import app.core.common.logging.AppLogger;
import app.category.ApiResponse;
import app.request.UpiWalletsRequest;

import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class UPIPaymentActivity extends EverythingDotMe implements View.OnClickListener,
        UpiWalletAdapter.WalletSelectionListener, ItemChangeListener {

    TextView headerText, loaderMessage;
    Button payButton;
    ImageView merchantLogo, backButton;
    RecyclerView walletList;
    RelativeLayout swipeLayout, loaderLayout;
    ArrayList<UPIWalletModel> wallets;
    UPIMerchantModel merchant;
    UpiWalletAdapter walletAdapter;
    TextInputLayout amountLayout;
    EditText amountInput;
    Handler handler;
    /**
     * True only after the latest validateAmount call has passed. While it is false, swipe moves
     * are ignored, the thumb shows its inactive icon and the label animation stops.
     */
    boolean paymentUnblocked;
    /**
     * Set when startPayment launches the final screen, after which the thumb's touch listener
     * returns false for every event. Reset to false each time the swipe control is rebuilt.
     */
    boolean paymentInProgress = false;
    private UpiMoneyRequest moneyRequest;
    boolean isFromMoneyRequest = false;
    /**
     * Matches the run of leading zeros, except for a zero directly before a decimal point or at
     * the end. For "00.5" the greedy match backs off to one zero, giving "0.5", and "000" becomes
     * "0".
     */
    String leadingZeroRegex = "^0+(?!\\.|$)";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upi_payment);
        initViews();
    }

    /**
     * Shows err under the amount field. It marks the selected wallet as short of balance only when
     * err equals the insuff_balance text, and clears that mark for any other error.
     */
    private void blockPayment(String err) {
        Log.d("blockPayment", "called:" + err);
        amountLayout.setError(err);
        if (getSelectedWallet() != null && err.equalsIgnoreCase(getString(R.string.insuff_balance)))
            getSelectedWallet().setInsufficientBalance(true);
        else if (getSelectedWallet() != null)
            getSelectedWallet().setInsufficientBalance(false);
        if (walletAdapter != null)
            walletAdapter.notifyDataSetChanged();
        // block the payment
        paymentUnblocked = false;
        // After 200 ms, clicks the track so that the click listener installed by
        // startSwipeAnimation sends a synthetic ACTION_DOWN to the thumb. That event switches the
        // thumb to its inactive icon.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                swipeLayout.performClick();
            }
        }, 200);
        payButton.setEnabled(false);
        payButton.setAlpha(0.6f);
    }

    /**
     * The caller gets RESULT_OK as soon as the final screen has been started; the payment itself
     * does not run in this activity.
     */
    public void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Overrides Activity.finishActivity(int), which on the platform closes a child activity by
     * request code. Here the argument is used as this activity's own result code.
     */
    @Override
    public void finishActivity(int resultCode) {
        setResult(resultCode);
        finish();
    }

    /**
     * When system authentication is required, payment starts only after the LiveData returned by
     * BiometricAuthHelper reports SUCCESS. FAILED shows a toast, and any other state is ignored,
     * so the user can try again. Without that requirement, payment starts at once.
     */
    private void authenticateAndPay() {
        if (BiometricAuthHelper.isSystemAuthRequired(this)) {
            Observer<BiometricAuthHelper.AuthState> authState = new Observer<BiometricAuthHelper.AuthState>() {
                @Override
                public void onChanged(BiometricAuthHelper.AuthState authState) {
                    switch (authState) {
                        case SUCCESS:
                            startPayment();
                            break;
                        case FAILED:
                            Toast.makeText(UPIPaymentActivity.this, getString(R.string.auth_failed), Toast.LENGTH_SHORT).show();
                            break;
                    }
                }
            };
            BiometricAuthHelper.authenticate(UPIPaymentActivity.this, this).observe(this, authState);
        } else startPayment();
    }

    /**
     * Builds the merchant from the money request and fixes the amount to the requested value.
     * Setting the text fires the amount watcher, which adds the currency prefix and validates.
     * With no wallet selected yet, that validation blocks payment with an empty error.
     */
    private void fillFromMoneyRequest(UpiMoneyRequest mr) {
        moneyRequest = mr;
        merchant = new UPIMerchantModel(mr.getMerchantId(), mr.getMerchantName(), mr.getMerchantVpa(), "",
                mr.getMerchantLogo(), false);
        headerText.setText(mr.getMerchantName());
        amountInput.setText("" + mr.getAmount());
        amountInput.setEnabled(false);
        amountInput.setFocusableInTouchMode(false);
        // If Picasso throws synchronously, for example on an empty logo URL, the bundled merchant
        // drawable is loaded instead.
        try {
            Picasso.get().load(merchant.getLogoUrl()).placeholder(R.drawable.merchant)
                    .into(merchantLogo);
        } catch (Exception e1) {
            Picasso.get().load(R.drawable.merchant).into(merchantLogo);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finishActivity(RESULT_CANCELED);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // The back icon reports RESULT_CANCELED, as does the hardware back key.
            case R.id.iv_back:
                finishActivity(RESULT_CANCELED);
                break;

            // The pay button is shown only in payment mode 0, so this path goes through system
            // authentication.
            case R.id.btn_pay:
                authenticateAndPay();
                break;

            default:
                break;
        }
    }

    /**
     * Frame state of the swipe label animation. It is shared between successive runs of its
     * runnable and reset by each startSwipeAnimation call.
     */
    private int animationStep;
    Spannable animatedText;
    private int spanStart, spanEnd;

    /**
     * Used only to warn when the list leaves no wallet to pay from.
     */
    private int countApplicableWallets() {
        int counter = 0;
        for (int i = 0; i < wallets.size(); i++)
            if (wallets.get(i).isApplicable())
                counter++;
        return counter;
    }

    /**
     * Fills the list with placeholder wallets first, then requests the real ones. Request code 1
     * is the one onItemChanged handles as the wallets response.
     */
    private void fetchWallets(String merchantId) {
        loaderMessage.setText(getString(R.string.message_fetching_wallets));
        showWalletsLoading();
        new UpiWalletsRequest(this, 1, merchantId);
    }

    private void initViews() {
        handler = new Handler();
        loaderLayout = findViewById(R.id.rl_loader);
        NumberFormat.getInstance();
        // set the default values
        headerText = (TextView) findViewById(R.id.tv_head);
        TextView instText = (TextView) findViewById(R.id.tv_info);
        //initialise the layout and edittext component to setup the error control
        amountLayout = findViewById(R.id.til_amount);
        amountInput = findViewById(R.id.et_amount);
        amountInput.setFilters(new InputFilter[]{new DecimalDigitsFilter(8,2)});

        // back icon
        backButton = findViewById(R.id.iv_back);
        backButton.setOnClickListener(this);

        // set the onclick listener
        payButton = findViewById(R.id.btn_pay);
        payButton.setOnClickListener(this);

        // init the logo
        merchantLogo = (ImageView) findViewById(R.id.iv_merchant_logo);

        // initialise the wallet list view
        walletList = findViewById(R.id.rv_wallets);
        walletList.setHasFixedSize(true);

        // initialise the swipe layout reference
        swipeLayout = (RelativeLayout) findViewById(R.id.rl_swipe);
        // Same til_amount view as amountLayout, looked up again to turn off its floating hint.
        TextInputLayout amountInp = findViewById(R.id.til_amount);
        amountInp.setHintEnabled(false);

        loaderMessage = findViewById(R.id.tv_loader_msg);

        if(getIntent().hasExtra("upi_money_request"))
            isFromMoneyRequest = true;

        // Set before the watcher is attached, so this first prefix does not trigger validation.
        amountInput.setText(MelrodexUtils.getInrSymbol(this) + " ");
        wallets = new ArrayList<>();


        // Keeps the text in the form currency symbol, space, number. Each setText below re-enters
        // afterTextChanged, so a missing prefix is restored on the nested pass. For example, "05"
        // after the prefix is stripped to "5" and set without the prefix, and the nested pass
        // rewrites it as the prefix plus "5". The outer pass then validates again, so one
        // keystroke can trigger several validations.
        amountInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if(!editable.toString().startsWith(MelrodexUtils.getInrSymbol(UPIPaymentActivity.this)+" ")) {
                    amountInput.setText(MelrodexUtils.getInrSymbol(UPIPaymentActivity.this) + " " + editable.toString().replace(MelrodexUtils.getInrSymbol(UPIPaymentActivity.this),""));
                    amountInput.setSelection(amountInput.getText().length());
                    Log.d("afterTextChanged",amountInput.getText().toString());
                }
                String amtStr = stripCurrencyPrefix(amountInput.getText().toString());
                // removing initial zero, if typed
                if(amtStr.startsWith("0") && !amtStr.startsWith("0.") && amtStr.length()>1) {
                    String zeroLessString = amtStr.replaceFirst(leadingZeroRegex,"");
                    amountInput.setText(zeroLessString);
                    Log.d("afterTextChanged",zeroLessString);
                }
                validateAmount(amountInput.getText().toString());
            }
        });
        // A money request supplies the merchant and amount, but the amount and upi_merchant extras
        // below overwrite them when present.
        if(isFromMoneyRequest){
            fillFromMoneyRequest((UpiMoneyRequest)getIntent().getParcelableExtra("upi_money_request"));
        }



        // get the merchant details
        if (getIntent().hasExtra("amount")) {
            Log.d("intent-fill", getIntent().getStringExtra("amount"));
            // Set trimmed and without the prefix; the watcher puts the prefix back.
            amountInput.setText(getIntent().getStringExtra("amount").trim());
        }

        if (getIntent().hasExtra("upi_merchant")) {
            merchant = getIntent().getParcelableExtra("upi_merchant");

            // A present but unreadable extra closes the screen before any wallet request is sent.
            if (merchant == null) {
                // display message, hide panel, and escape out
                Toast.makeText(this, "Merchant not found", Toast.LENGTH_SHORT).show();
                finishActivity(RESULT_CANCELED);
                return;
            }
            // load up the logo in the logo view
            headerText.setText(merchant.getName());
            try {
                Picasso.get().load(merchant.getLogoUrl()).placeholder(R.drawable.merchant)
                        .into(merchantLogo);
            } catch (Exception e) {
                Picasso.get().load(R.drawable.merchant).into(merchantLogo);
            }
        }
        // fire request for wallets list
        fetchWallets(merchant.getId());
        // positioning the cursor towards the end of the EditText
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // Runs 200 ms later, after the text sets above and the watcher's rewrites, so the
                // cursor ends up after the final amount.
                amountInput.setSelection(amountInput.getText().length());
            }
        }, 200);

    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(UPIPaymentActivity.class.getSimpleName());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // Removes the label animation runnable, the only task posted on handler, so it cannot
        // update views after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Returns the number part only when the text starts with the symbol and a space; otherwise it
     * returns "", which validateAmount treats as a missing amount. replace removes every
     * occurrence of that prefix, not only the leading one.
     */
    private String stripCurrencyPrefix(String text){

        if(text.startsWith(MelrodexUtils.getInrSymbol(this)+" "))
            return text.replace(MelrodexUtils.getInrSymbol(this)+" ","");
        else return "";
    }

    /**
     * Rebuilds the swipe-to-pay control on each call. It drops any earlier thumb, restarts the
     * label animation and brings the thumb icon in line with paymentUnblocked. Called from
     * unblockPayment in swipe mode and from every window focus change in swipe mode.
     */
    private void startSwipeAnimation(RelativeLayout parent) {
        parent.setVisibility(View.VISIBLE);
        // Cancels the previous label animation so that two runnables never advance the shared span
        // fields at the same time.
        handler.removeCallbacksAndMessages(null);
        // removing the earlier thumb if it exists
        if (parent.findViewWithTag(25) != null)
            parent.removeView((ImageView) parent.findViewWithTag(25));
        if (parent.findViewWithTag(26) != null)
            parent.removeView(parent.findViewWithTag(26));

        // get the text view
        final TextView swipeLabel = (TextView) parent.findViewById(R.id.tv_swipe_btn_label);

        // define the image
        final ImageView thumb = new ImageView(this);
        thumb.setTag(25);
        thumb.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.swipe_icon));
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        rlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        // On API 21 and later, elevation affects drawing order, so this keeps the thumb above the
        // label.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            thumb.setZ(5);
        parent.addView(thumb);
        // A tap on the track sends a synthetic ACTION_DOWN to the thumb; blockPayment relies on
        // this to refresh the thumb icon.
        parent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                MotionEvent motionEvent = MotionEvent.obtain(System.currentTimeMillis(),
                        System.currentTimeMillis() + 10, MotionEvent.ACTION_DOWN, 0, 0, 0);
                thumb.dispatchTouchEvent(motionEvent);
            }
        });
        paymentInProgress = false;
        // The finger's raw screen X must reach 85% of the track's right coordinate. With
        // getRight() at 1000 px, the threshold is 850.
        final int totalX = parent.getRight();
        final float threshold = totalX * 0.85f;
        Log.e("totalX & threshold", totalX + ", " + threshold);
        final int leftEdge = parent.getLeft(), rightEdge = parent.getRight();
        thumb.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // ignore touches once the payment has been started
                if (paymentInProgress)
                    return false;
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        paymentInProgress = false;
                        float x = v.getX();
                        float rawX = event.getRawX();
                        float y = v.getY();
                        float rawY = event.getRawY();

                        // show the inactive thumb while the payment is blocked
                        if (!paymentUnblocked)
                            thumb.setImageDrawable(ContextCompat.getDrawable(UPIPaymentActivity.this,
                                    R.drawable.swipe_icon_inactive));

                        break;

                    case MotionEvent.ACTION_MOVE:
                        // While payment is blocked, the thumb does not follow the finger, but the
                        // event is still consumed.
                        if (!paymentUnblocked) {
                            return true;
                        }
                        rawX = event.getRawX();
                        rawY = event.getRawY();
                        // Stops following the finger once the thumb would cross the track's left
                        // or right edge.
                        if ((rawX - thumb.getHeight() / 2) < leftEdge
                                || thumb.getWidth() / 2 + rawX > rightEdge) {
                            break;
                        }
                        // Centres the thumb under the finger. The x value is in the track's
                        // coordinates, which is why the track's left edge is subtracted.
                        v.animate().x(rawX - parent.getLeft() - thumb.getWidth() / 2).setDuration(0)
                                .start();
                        // Every move past the threshold tries again. Once startPayment sets
                        // paymentInProgress, the check at the start of onTouch drops all later
                        // events.
                        if ((rawX) >= (threshold)) {
                            if (!isAmountValid()) {
                                break;
                            }
                            // In swipe mode, system authentication is not required, so this goes
                            // straight to startPayment.
                            authenticateAndPay();
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (paymentInProgress)
                            break;
                        // animate().x() works through translationX, so animating translationX back
                        // to 0 returns the thumb to its layout position.
                        v.animate().setDuration(200).translationX(0f)
                                .setInterpolator(new AccelerateDecelerateInterpolator())
                                .setListener(new AnimatorListenerAdapter() {

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        super.onAnimationEnd(animation);

                                    }
                                }).start();
                        break;
                }
                parent.invalidate();
                return true;
            }
        });

        final int totalTextLength = swipeLabel.getText().length();
        final int alphaWhite = ContextCompat.getColor(this, R.color.alpha_white);
        final String message = swipeLabel.getText().toString();
        animationStep = 0;
        // The label is drawn with a five-character white window (spanRadius 4 plus one) that
        // slides one character every 80 ms over alpha_white text. The window starts at spanStart
        // -4 and spanEnd 1, so the first frame whitens only character 0. spanEnd is clamped to the
        // text length, and once spanStart passes the last index the window wraps back to -4.
        spanStart = -4;
        final int spanRadius = 4;
        spanEnd = spanStart + spanRadius + 1;
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                animatedText = new SpannableString(message);
                // No dim span is added before the window while it still touches the start of the
                // text; a negative spanStart is clamped to 0 for the white span.
                if (spanStart > 0) {
                    animatedText.setSpan(new ForegroundColorSpan(alphaWhite), 0, spanStart,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                animatedText
                        .setSpan(new ForegroundColorSpan(Color.WHITE), spanStart >= 0 ? spanStart
                                : 0, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                if (spanEnd < totalTextLength - 1) {
                    animatedText.setSpan(new ForegroundColorSpan(alphaWhite), spanEnd,
                            totalTextLength, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                }
                swipeLabel.setText(animatedText);

                animationStep++;
                spanStart++;
                spanEnd++;

                if (spanEnd > (totalTextLength - 1))
                    spanEnd = totalTextLength;

                if (spanStart > (totalTextLength - 1)) {
                    spanStart = -spanRadius;
                    spanEnd = spanStart + spanRadius + 1;
                }
                // Frames keep coming only while payment is unblocked. Otherwise the plain label is
                // restored and no further frame is posted.
                if (paymentUnblocked)
                    handler.postDelayed(this, 80);
                else swipeLabel.setText(message);

            }
        }, 80);

        // Brings the new thumb's icon in line with the current block state without waiting for a
        // touch.
        MotionEvent motionEvent = MotionEvent.obtain(System.currentTimeMillis(),
                System.currentTimeMillis() + 10, MotionEvent.ACTION_DOWN, 0, 0, 0);
        thumb.dispatchTouchEvent(motionEvent);
    }

    /**
     * Replaces the contents of the wallets list in place, so getSelectedWallet, the applicable
     * count and the adapter all read the same list. With fillRandom, placeholder models from
     * UPIWalletModel.randomInitializer are used while loading; otherwise the JSON array is parsed.
     * A new adapter is attached on each call.
     */
    private void populateWallets(JSONArray wallets, boolean fillRandom) {
        // create the model
        if (fillRandom) {
            this.wallets.clear();
            this.wallets.addAll(UPIWalletModel.randomInitializer(fillRandom));
        } else {
            this.wallets.clear();
            this.wallets.addAll(UPIWalletModel.parseWalletsJArray(wallets));
        }
        walletAdapter = new UpiWalletAdapter(this, this.wallets, this);
        // setup the recycler view
        int horizontalSpaceWidth = getResources().getDimensionPixelSize(
                R.dimen.activity_vertical_margin_small);
        // Added only once, because repeated calls would otherwise stack spacing decorations.
        if (walletList.getItemDecorationCount() == 0)
            walletList.addItemDecoration(new HorizontalSpaceDecoration(horizontalSpaceWidth));
        GridLayoutManager glm = new GridLayoutManager(this, 2);
        walletList.setLayoutManager(glm);
        walletList.setAdapter(walletAdapter);

        walletList.scrollToPosition(0);
        if (!fillRandom) {
            TextView walletInst = (TextView) findViewById(R.id.tv_wallet_inst);
            walletInst.setText(R.string.inst_wallet_choose);
        }
        // This check also runs on the placeholder list shown while loading.
        if (countApplicableWallets() == 0) {
            Toast.makeText(this, getString(R.string.no_applicable_wallets), Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void showWalletsLoading() {
        TextView walletInst = (TextView) findViewById(R.id.tv_wallet_inst);
        walletInst.setText(R.string.inst_loading_wallet);
        populateWallets(null, true);
    }

    /**
     * Requires a network connection and a valid amount with a selected wallet. On success it marks
     * the payment as in progress, passes the merchant, amount, wallet and currency details to
     * UPIPaymentFinal, and finishes with RESULT_OK.
     */
    private void startPayment() {
        if (!MelrodexUtils.isNetworkConnected(this)) {
            Snackbar.make(payButton, getString(R.string.no_internet_toast), Snackbar.LENGTH_LONG)
                    .show();
            return;
        }
        if (isAmountValid()) {
            paymentInProgress = true;
            Intent paymentFinalise = new Intent(this, UPIPaymentFinal.class);
            paymentFinalise.putExtra("merchant_name", merchant.getName());
            paymentFinalise.putExtra("merchant_id", merchant.getId());
            paymentFinalise.putExtra("merchant_logo", merchant.getLogoUrl());
            paymentFinalise.putExtra("amount",
                    amountInput.getText().toString().replace(MelrodexUtils.getInrSymbol(this), ""));
            paymentFinalise.putExtra("wallet_id", getSelectedWallet().getWalletId());
            paymentFinalise.putExtra("wallet_name", getSelectedWallet().getWalletName());
            // The currency code comes from the INR entry among the application's currencies, not
            // from the wallet.
            paymentFinalise.putExtra("currency", MelrodexUtils.findInrCurrency(((MelrodexApplication)getApplication()).getAllCurrencies()).getCode());
            // The money request is passed on with the payment only when this screen was opened
            // from one.
            if(isFromMoneyRequest){
                paymentFinalise.putExtra("from_mr", isFromMoneyRequest);
                paymentFinalise.putExtra("payment_request", moneyRequest);
            }
            startActivity(paymentFinalise);
            finishWithSuccess();
        }

    }

    /**
     * Called only from validateAmount after a selected wallet was found, so getSelectedWallet is
     * non-null here. In swipe mode the control is rebuilt so that the thumb becomes active and the
     * label animation starts again.
     */
    private void unblockPayment() {
        Log.d("unblockPayment", "called");
        amountLayout.setError("");
        // unblock the payment now
        paymentUnblocked = true;
        getSelectedWallet().setInsufficientBalance(false);
        if (walletAdapter != null)
            walletAdapter.notifyDataSetChanged();
        if (getPaymentMode() == 1)
            startSwipeAnimation(swipeLayout);
        // enable payment
        payButton.setEnabled(true);
        payButton.setAlpha(1.0f);
    }

    /**
     * Checks, in order: a selected wallet (failing with an empty error), a non-empty number after
     * the prefix, a parsable non-zero amount, and a balance of at least the amount. It then blocks
     * or unblocks payment. For example, with an available balance of "500" and the prefix plus
     * "750", 750 exceeds 500, so insuff_balance is shown and the wallet is flagged. Amount and
     * balance are compared as floats.
     */
    private boolean validateAmount(String viewtext){
        Log.d("validateAmount","called:"+viewtext);
        boolean validationResult = true;
        String err = "", getAmountStr = stripCurrencyPrefix(viewtext);
        Log.d("validateAmount","getAmountStr:"+getAmountStr);
        if (getSelectedWallet() == null) {
            validationResult = false;
            err = "";
        } else if (getAmountStr.isEmpty()) {
            validationResult = false;
            err = getString(R.string.amount_missing_error);
        } else {
            float balance = Float.parseFloat(getSelectedWallet().getAvailableBalance());
            try {
                // try to parse the amount. If that fails, we know it is an invalid amount
                float amount = Float.parseFloat(getAmountStr);
                if (amount == 0) {
                    validationResult = false;
                    err = getString(R.string.amount_cant_be_zero);
                } else if (balance < amount) {
                    validationResult = false;
                    err = getString(R.string.insuff_balance);
                }
            } catch (NumberFormatException e) {
                validationResult = false;
                err = getString(R.string.invalid_amount);
            }
        }
        if (!validationResult)
            blockPayment(err);
        else unblockPayment();

        return validationResult;
    }

    /**
     * An empty field, "0" or the bare prefix gives a missing-amount toast. Otherwise
     * validateAmount runs, which also refreshes the block state, and the amount counts as valid
     * only if a wallet is selected as well.
     */
    private boolean isAmountValid() {
        String getAmountStr = amountInput.getText().toString();
        boolean valid = false;
        if (getAmountStr.isEmpty() || getAmountStr.equalsIgnoreCase("0") || getAmountStr.equalsIgnoreCase(MelrodexUtils.getInrSymbol(this)+" ")) {
            Toast.makeText(this, getString(R.string.amount_missing_error), Toast.LENGTH_SHORT)
                    .show();
        } else if(validateAmount(getAmountStr)) {

            if (getSelectedWallet() != null) {
                amountLayout.setError("");
                valid = true;
            } else {
                Log.e("validateInp", getSelectedWallet() == null ? "null" : "not null");
                Toast.makeText(this, R.string.inst_wallet_choose, Toast.LENGTH_SHORT).show();
            }
        }
        return valid;
    }

    // 0: pay button (system auth required), 1: swipe to pay
    private int getPaymentMode() {
        return BiometricAuthHelper.isSystemAuthRequired(this) ?
                0 : 1;
    }

    /**
     * Returns the first selected wallet, or null when none is selected. onWalletSelected keeps at
     * most one wallet selected.
     */
    private UPIWalletModel getSelectedWallet() {
        if (wallets == null) {
            return null;
        }
        for (int i = 0; i < wallets.size(); i++)
            if (wallets.get(i).isSelected())
                return wallets.get(i);
        return null;
    }

    /**
     * Code 0 is a merchant lookup, and code 1 is the wallets list requested by fetchWallets. A
     * failed merchant lookup shows the message and leaves the screen open, while a failed wallets
     * request closes it with RESULT_CANCELED.
     */
    @Override
    public void onItemChanged(Object obj, int code) {
        ApiResponse response = (ApiResponse) obj;
        if (code == 0) {
            if (response.getStatusCode() == 200) {
                // parse the response
                merchant = UPIMerchantModel.createModel(response.getResponseBody());
                if (merchant == null) {
                    Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT)
                            .show();

                    this.finish();
                    return;
                }
                // load up the logo in the logo view
                headerText.setText(merchant.getName());
                try {
                    Picasso.get().load(merchant.getLogoUrl()).placeholder(R.drawable.merchant)
                            .into(merchantLogo);
                } catch (Exception e) {
                    Picasso.get().load(R.drawable.merchant).into(merchantLogo);
                }
                // fire request for wallets list
                fetchWallets(merchant.getId());
            } else {
                Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();

            }
        } else if (code == 1) {// completed wallets request
            if (response.getStatusCode() == 200) {
                try {
                    // Validation runs again because the amount may have been filled in before any
                    // real wallet existed.
                    populateWallets(new JSONArray(response.getResponseBody()), false);
                    validateAmount(amountInput.getText().toString());
                } catch (JSONException e) {
                    //show toast message
                    Toast.makeText(this, getString(R.string.error_could_not_process), Toast.LENGTH_SHORT).show();
                    // log the error
                    AppLogger.getInstance(this).
                            log("UPI wallets parsing error"+":"+response.getResponseBody().length(), AppLogger.LogLevel.CRITICAL, this);
                }
                // The loader is hidden after a parse failure as well.
                loaderLayout.setVisibility(View.GONE);

            } else {
                Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
                finishActivity(RESULT_CANCELED);
            }
        }
    }

    /**
     * Chooses the payment control on every focus change, whether focus is gained or lost. The pay
     * button is used when system authentication is required; otherwise the swipe control is
     * rebuilt each time.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (getPaymentMode() == 0) {
            payButton.setVisibility(View.VISIBLE);
            swipeLayout.setVisibility(View.GONE);
        } else {
            startSwipeAnimation(swipeLayout);
            payButton.setVisibility(View.GONE);
        }
    }

    /**
     * Makes position the only selected wallet, or leaves none selected when selected is false.
     */
    @Override
    public void onWalletSelected(int position, boolean selected) {
        for (int i = 0; i < wallets.size(); i++) {
            wallets.get(i).setSelected(i == position && selected);
        }
        // RecyclerView throws if it is notified while computing a layout, so in that case the
        // refresh is delayed by 100 ms.
        if (!walletList.isComputingLayout())
            walletAdapter.notifyDataSetChanged();
        else
            walletList.postDelayed(new Runnable() {
                @Override
                public void run() {
                    walletAdapter.notifyDataSetChanged();
                }
            }, 100);
        // Validates again against the newly selected wallet's balance, or blocks payment if no
        // wallet is left selected.
        validateAmount(amountInput.getText().toString());
    }
}
