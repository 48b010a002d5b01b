/*
 * Runs a UPI payment screen that starts a payment, shows its outcome and lets the user attach
 * bills to the resulting transaction. On a fresh launch, init fires either a direct payment or an
 * approval of an incoming money request, then waits for onItemChanged, which routes every network
 * reply by its event code (50, 51, 52, 53, 70, 182) to the success, pending or failed animations
 * or to view mode. The extras bundle acts as saved state: it is filled from savedInstanceState in
 * onCreate, written back in onSaveInstanceState, and its keys payment_called, payment_done,
 * view_mode and bills decide whether init sends a payment, closes, or redraws a finished
 * transaction. The refresh button re-runs init with isRetrying set and then asks for the payment
 * status by paymentId.
 */
package com.melrodex.android.v2.activity;

import android.animation.Animator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationServices;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.AttachmentAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.BillModel;
import com.melrodex.models.UPITransactionsModel;
import com.melrodex.models.UpiMoneyRequest;
import com.melrodex.utils.PdfOpener;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.core.common.logging.AppLogger;
import app.model.types.ApprovalStatus;
import app.request.AttachmentDelete;
import app.request.BillUploadListener;
import app.request.PaymentDetailsRequest;
import app.request.UpiCollectRequest;
import app.request.UpiPaymentCheckTask;
import app.request.UpiPaymentListener;

import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.text.NumberFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own buttons, to attachment events from AttachmentAdapter and to network replies
 * through ItemChangeListener, so one instance owns the views, the bill list and all request
 * callbacks.
 */
public class UPIPaymentFinal extends EverythingDotMe implements AttachmentAdapter.AttachmentListener, View.OnClickListener,
        ItemChangeListener {
    /**
     * statusLayout starts bound to ll_status, but setViewMode rebinds it to ll_status2, the same
     * view held by resultLayout; init binds it back to ll_status on each call.
     */
    LinearLayout statusLayout, resultLayout;
    ImageView merchantLogoView, statusIcon, closeIcon;
    TextView paidAmountText, walletNameText, merchantNameText, amountText;
    CardView expenseCard;
    LinearLayout buttonLayout;
    Button expenseButton, homeButton, refreshButton, homeFillButton;
    ImageView walletIcon;
    RelativeLayout progressLayout;
    /**
     * Empty strings keep the text-building methods from printing null until the intent or a
     * transaction fills them; init can still set them to null when an intent extra is missing.
     */
    String merchantName = "", amount = "", currency = "", walletName = "", walletId = "", merchantLogoUrl = "";
    ProgressBar pendingProgress;
    ArrayList<BillModel> bills;
    AttachmentAdapter billAdapter;
    /**
     * paymentId keeps the last non-empty id from any reply and is what refresh and the expense-id
     * label use; transactionId is replaced on every payment reply and keys bill uploads, deletions
     * and the expense screen.
     */
    private String paymentId = "", merchantId, transactionId = "";
    /**
     * Set only by refresh so that the next init keeps the current merchant fields and skips
     * makePayment; onItemChanged clears it after a payment reply is handled, but not when a
     * details reply (53) returns early.
     */
    boolean isRetrying;
    private UPITransactionsModel upiTransaction;
    /**
     * Created lazily by makePayment and reused on later approvals of a money request.
     */
    private UpiCollectRequest paymentRequestTask;
    /**
     * Working copy of the instance state; whatever is put here survives recreation because
     * onSaveInstanceState copies all of it into the outgoing bundle.
     */
    Bundle extras;

    /**
     * Records the result code and closes the screen; every exit path in this class passes
     * RESULT_OK.
     */
    private void setMode(int mode) {
        setResult(mode);
        finish();
    }

    // maps the status text to the display status (2 success, 4 failed, 3 pending)
    private int getStatusFromStatusString(String status) {
        // The status must not be null; lower-casing lets "SUCCESS" or "Pending" match, and any
        // other text gives -1, which setViewMode reports as unknown before closing.
        switch (status.toLowerCase()) {
            case "success":
                return 2;
            case "failed":
                return 4;
            case "pending":
                return 3;
            default:
                return -1;

        }
    }

    /**
     * Codes 0 and 1 build "paying to" and "paid to" lines from merchantName and amount with a
     * rupee symbol; codes 2, 3 and 4 give fixed texts; any other code, such as the 5 used by
     * refresh, falls to the literal "Payment pending".
     */
    private String getMessage(int status) {
        String message;
        switch (status) {
            case 0:
                message = getString(R.string.paying_to) + " " + merchantName + "\n" + MelrodexUtils.getInrSymbol(this) + " " + amount;
                break;
            case 1:
                message = getString(R.string.paid_to) + " " + merchantName + "\n" + MelrodexUtils.getInrSymbol(this) + " " + amount;
                break;
            case 2:
                message = getString(R.string.upi_payment_done);
                break;
            case 4:
                message = getString(R.string.upi_payment_fail);
                break;
            case 3:
                message = getString(R.string.upi_payment_pending);
                break;
            default:
                message = "Payment pending";
                break;

        }
        return message;
    }

    /**
     * A details request reports back as event 53, which rebuilds upiTransaction and calls
     * setViewMode; without a connection the screen closes instead of waiting.
     */
    private void getPaymentDetails() {
        Log.d("network-call", "getPaymentDetails");
        if (MelrodexUtils.isNetworkConnected(this)) {
            new PaymentDetailsRequest(this, paymentId, 53);
        } else {
            Toast.makeText(this, getString(R.string.no_connection_check_status_later), Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * Status 3 and 4 have their own drawables; every other value, including the 1 used for the
     * first success frame and 2, returns green_tick.
     */
    private int getStatusIcon(int status) {
        switch (status) {
            case 3:
                return R.drawable.group_2669;
            case 4:
                return R.drawable.tick;
        }
        return R.drawable.green_tick;
    }

    /**
     * Position 0 holds a type-1 entry with no URL, so real bills always start at index 1 and every
     * position the adapter reports counts that entry; the list is replaced each time init runs.
     */
    private void setupBillsRecycler() {
        RecyclerView receiptRecyclerView = (RecyclerView) findViewById(R.id.recycler_bills);
        receiptRecyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        receiptRecyclerView.setLayoutManager(layoutManager);
        bills = new ArrayList<>();
        BillModel billModel = new BillModel();
        billModel.setType(1);
        bills.add(billModel);
        billAdapter = new AttachmentAdapter(this, bills, 5, this);
        receiptRecyclerView.setAdapter(billAdapter);
    }

    /**
     * Shows the icon for code 1 with the "paid to" line first, then after 700 ms moves to the
     * final success state; home and expense buttons are shown because only a successful payment
     * has an expense to open.
     */
    private void setSuccess() {
        progressLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusIcon.setImageDrawable(getResources().getDrawable(getStatusIcon(1), getApplicationContext().getTheme()));
        } else {
            statusIcon.setImageDrawable(getResources().getDrawable(getStatusIcon(1)));
        }
        MelrodexUtils.scaleFadeIn(statusIcon, -1);
        paidAmountText.setText(getMessage(1));
        // The Handler is created on the UI thread, so the delayed animateToStatus runs there after
        // the first frame has been visible for 700 ms.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateToStatus(2);
                closeIcon.setVisibility(View.VISIBLE);
            }
        }, 700);
        playNotificationSound();
        homeButton.setVisibility(View.VISIBLE);
        expenseButton.setVisibility(View.VISIBLE);
        homeFillButton.setVisibility(View.GONE);
        refreshButton.setVisibility(View.GONE);
    }

    /**
     * Same two-stage flow as setSuccess, but with the failure icon and text from the start and
     * only the filled home button left, since there is no transaction to open.
     */
    private void setFailed() {
        progressLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusIcon.setImageDrawable(getResources().getDrawable(getStatusIcon(4), getApplicationContext().getTheme()));
        } else {
            statusIcon.setImageDrawable(getResources().getDrawable(getStatusIcon(4)));
        }
        MelrodexUtils.scaleFadeIn(statusIcon, -1);
        paidAmountText.setText(getMessage(4));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateToStatus(4);
                closeIcon.setVisibility(View.VISIBLE);
            }
        }, 700);
        playNotificationSound();
        homeButton.setVisibility(View.GONE);
        expenseButton.setVisibility(View.GONE);
        homeFillButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);

    }

    /**
     * Unlike the other two outcomes, the icon appears without the scale-fade and the inline
     * spinner is hidden; the refresh button stays visible so the user can poll the status later.
     */
    private void setPending() {
        progressLayout.setVisibility(View.GONE);
        statusLayout.setVisibility(View.VISIBLE);
        statusIcon.setVisibility(View.VISIBLE);
        pendingProgress.setVisibility(View.GONE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            statusIcon.setImageDrawable(getResources().getDrawable(getStatusIcon(3), getApplicationContext().getTheme()));
        } else {
            statusIcon.setImageDrawable(getResources().getDrawable(getStatusIcon(3)));
        }
        paidAmountText.setText(getMessage(3));
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                animateToStatus(3);
                closeIcon.setVisibility(View.VISIBLE);
            }
        }, 700);
        playNotificationSound();
        homeButton.setVisibility(View.GONE);
        expenseButton.setVisibility(View.GONE);
        homeFillButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.VISIBLE);

    }

    /**
     * Plays the default notification sound; any failure getting or playing it is swallowed so the
     * outcome screen still shows.
     */
    private void playNotificationSound() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Redraws a known transaction without animation, taking all display fields from upiTransaction
     * and overwriting those read from the intent; it does nothing if the transaction is null.
     */
    private void setViewMode() {
        if (upiTransaction == null) {
            return;
        }
        int status;
        progressLayout.setVisibility(View.GONE);
        merchantLogoView.setVisibility(View.GONE);
        paidAmountText.setVisibility(View.GONE);
        statusLayout.setVisibility(View.GONE);
        // Rebinds the shared fields to the second status block so later calls such as getMessage
        // output and icon updates land in ll_status2 rather than the hidden first block.
        statusLayout = (LinearLayout) findViewById(R.id.ll_status2);
        statusIcon = (ImageView) findViewById(R.id.iv_status2);
        paidAmountText = (TextView) findViewById(R.id.tv_merchant_amount_2);
        TextView expenseId = (TextView) findViewById(R.id.tv_expense_id);
        ImageView logoImageView = (ImageView) findViewById(R.id.iv_merchant_logo1);
        expenseCard.setVisibility(View.VISIBLE);
        statusLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.ll_btn).setVisibility(View.VISIBLE);
        MelrodexUtils.scaleFadeIn(expenseCard, 1);
        // An unknown status text ends the screen here, before any field is copied from the
        // transaction.
        status = getStatusFromStatusString(upiTransaction.getStatus());
        if (status == -1) {
            Toast.makeText(this, "Unknown payment status", Toast.LENGTH_SHORT).show();
            setMode(RESULT_OK);
            return;
        }
        if (upiTransaction.getMerchantModel() != null) {
            merchantName = upiTransaction.getMerchantModel().getName();
            merchantId = upiTransaction.getMerchantModel().getId();
            merchantLogoUrl = upiTransaction.getMerchantModel().getLogoUrl();
        }
        walletName = upiTransaction.getWalletName();
        amount = upiTransaction.getAmount() + "";
        walletId = upiTransaction.getWalletId();
        currency = upiTransaction.getCurrency();
        paymentId = upiTransaction.getPaymentId();
        transactionId = upiTransaction.getTransactionId();
        // Names longer than 20 characters keep their first 14 characters, so a 25-character name
        // shows as 14 characters plus "..." and a 20-character name is shown whole.
        String shortMerchantName = merchantName;
        if (merchantName.length() > 20)
            shortMerchantName = merchantName.substring(0, 14) + "...";
        walletNameText.setText(walletName + " " + getString(R.string.hint_wallet).toLowerCase());
        merchantNameText.setText(shortMerchantName);
        amountText.setText(MelrodexUtils.getInrSymbol(this) + " " + amount);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            walletIcon.setImageDrawable(getResources().getDrawable(UiUtils.getCategoryIcon(upiTransaction.getWalletName()), getTheme()));
        } else {
            walletIcon.setImageDrawable(getResources().getDrawable(UiUtils.getCategoryIcon(upiTransaction.getWalletName())));
        }
        RequestCreator requestCreator;
        if (merchantLogoUrl != null && !merchantLogoUrl.isEmpty())
            requestCreator = Picasso.get().load(merchantLogoUrl).placeholder(R.drawable.merchant);
        else
            requestCreator = Picasso.get().load(R.drawable.merchant);
        requestCreator.into(logoImageView);
        statusIcon.setImageDrawable(getResources().getDrawable(getStatusIcon(status)));
        paidAmountText.setText(getMessage(status));
        expenseId.setText(paymentId);
        // Bill URLs from the transaction are appended after the entry at index 0, so a transaction
        // with two bills gives a list of three.
        for (int i = 0; i < upiTransaction.getBillUrls().size(); i++) {
            BillModel model = new BillModel();
            model.setUrl(upiTransaction.getBillUrls().get(i));
            bills.add(model);
        }
        billAdapter.notifyDataSetChanged();
        // Only a successful status (2) offers the expense and home buttons; failed and pending
        // show the filled home button, and pending alone adds refresh.
        if (status == 2) {
            homeButton.setVisibility(View.VISIBLE);
            expenseButton.setVisibility(View.VISIBLE);
            homeFillButton.setVisibility(View.GONE);
            refreshButton.setVisibility(View.GONE);
        } else {
            homeButton.setVisibility(View.GONE);
            expenseButton.setVisibility(View.GONE);
            homeFillButton.setVisibility(View.VISIBLE);

            if (status == 3)
                refreshButton.setVisibility(View.VISIBLE);
            else
                refreshButton.setVisibility(View.GONE);
        }

        TextView header = (TextView) findViewById(R.id.tv_attach_receipt);
        View border = (View) findViewById(R.id.view_border);
        // Attaching receipts is offered only when the status is neither failed nor pending,
        // matching the same rule in animateToStatus.
        if (status == 4 || status == 3) {
            header.setVisibility(View.GONE);
            findViewById(R.id.recycler_bills).setVisibility(View.GONE);
            border.setVisibility(View.GONE);
            findViewById(R.id.recycler_bills).setVisibility(View.GONE);
        } else {
            header.setVisibility(View.VISIBLE);
            findViewById(R.id.recycler_bills).setVisibility(View.VISIBLE);
            border.setVisibility(View.VISIBLE);
            findViewById(R.id.recycler_bills).setVisibility(View.VISIBLE);

        }
        Log.d("Bundle-test", "setViewMode finished-" + status);
    }

    /**
     * Builds the final result view for status 2, 3 or 4: fills the payment id (or "N/A"), sets
     * receipt visibility, slides the status block up to 25 dp above the logo's current Y while
     * shrinking its icon to 60 %, and at the end swaps in resultLayout with the final icon, text,
     * expense card and buttons.
     */
    private void animateToStatus(final int status) {
        float initialY = merchantLogoView.getY();
        Log.e("showExpenseDetail", initialY + ",");
        TextView expenseId = (TextView) findViewById(R.id.tv_expense_id);
        if (paymentId != null && !paymentId.isEmpty()) {
            expenseId.setText(paymentId);
        } else {
            expenseId.setText("N/A");
        }
        TextView header = (TextView) findViewById(R.id.tv_attach_receipt);
        View border = (View) findViewById(R.id.view_border);
        if (status == 4 || status == 3) {
            header.setVisibility(View.GONE);
            findViewById(R.id.recycler_bills).setVisibility(View.GONE);
            border.setVisibility(View.GONE);
            findViewById(R.id.recycler_bills).setVisibility(View.GONE);
        } else {
            header.setVisibility(View.VISIBLE);
            findViewById(R.id.recycler_bills).setVisibility(View.VISIBLE);
            border.setVisibility(View.VISIBLE);
            findViewById(R.id.recycler_bills).setVisibility(View.VISIBLE);
        }
        MelrodexUtils.fadeIn(merchantLogoView, 200);
        MelrodexUtils.fadeIn(paidAmountText, 200);
        TextView t = (TextView) findViewById(R.id.tv_merchant_amount2);
        t.setText(getMessage(status));
        statusLayout.setVisibility(View.VISIBLE);
        MelrodexUtils.fadeOut(t, 200);
        // The target Y is read from merchantLogoView before its fade-in, so the block lands
        // relative to the logo's laid-out position; the listener below drives the second half of
        // the transition.
        statusLayout.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500).y(initialY - MelrodexUtils.dpToPxByXdpi(25, this)).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                statusIcon.animate().setInterpolator(new AccelerateDecelerateInterpolator()).setDuration(500).scaleX(0.6f).scaleY(0.6f).start();

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Icons and texts are set on the views found inside resultLayout here, not on the
                // statusIcon field, which still points at the shrinking first icon.
                statusLayout.setVisibility(View.GONE);
                resultLayout.setVisibility(View.VISIBLE);
                ImageView statusIcon = resultLayout.findViewById(R.id.iv_status2);
                ProgressBar progressBar2 = resultLayout.findViewById(R.id.pb_pending2);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    statusIcon.setImageDrawable(getResources().getDrawable(getStatusIcon(status), getApplicationContext().getTheme()));

                } else {
                    statusIcon.setImageDrawable(getResources().getDrawable(getStatusIcon(status)));
                }
                progressBar2.setVisibility(View.GONE);
                ((TextView) resultLayout.findViewById(R.id.tv_merchant_amount_2)).setText(getMessage(status));
                MelrodexUtils.scaleFadeIn(expenseCard, 1);
                buttonLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        }).start();
    }


    /**
     * Initiate request to make payment
     */

    private void makePayment(Location location) {
        if (location != null) {
            String lat_lng = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
        }

        // An intent flagged from_mr approves the parcelled UpiMoneyRequest from the given wallet
        // and reports as event 52; otherwise a direct payment to merchantId reports as event 50.
        if (getIntent().hasExtra("from_mr") &&
                getIntent().getBooleanExtra("from_mr", false)) {

            UpiMoneyRequest request = getIntent().getParcelableExtra("payment_request");
            // The collect task is created once and reused if makePayment runs again on the same
            // instance.
            if (paymentRequestTask == null) {
                paymentRequestTask = new UpiCollectRequest(this, this, 52);
            }
            Log.d("network-call", "Action Payment Request");
            paymentRequestTask.send(request, ApprovalStatus.toLabel(ApprovalStatus.APPROVED),
                    walletId);
        } else {
            Log.d("network-call", "Make Payment");
            // The request reports back through onItemChanged with code 50; no reference to it is
            // kept here.
            new UpiPaymentListener(this, walletId, merchantId, amount, currency, 50);
        }

        // save in bundle
        extras.putBoolean("payment_called", true);
    }


    /**
     * Inflates the layout, binds views and then decides from the intent and extras which of three
     * paths to take: close because a payment was started but never finished, send the payment, or
     * show a stored or fetched transaction.
     */
    private void init() {

        // Because the layout is inflated again on every call, refresh gets fresh views and all
        // view fields below must be rebound before use.
        setContentView(R.layout.activity_upi_payment_final);
        LocationServices.getFusedLocationProviderClient(this);

        // check for view mode first
        if (!getIntent().getBooleanExtra("view_mode", false) && !isRetrying) {
            // Merchant, amount and wallet values come from the intent only on a normal first
            // launch; in view mode they come from the transaction, and on refresh the values
            // already held are kept.
            merchantName = getIntent().getStringExtra("merchant_name");
            merchantId = getIntent().getStringExtra("merchant_id");
            merchantLogoUrl = getIntent().getStringExtra("merchant_logo");
            amount = getIntent().getStringExtra("amount");
            walletName = getIntent().getStringExtra("wallet_name");
            walletId = getIntent().getStringExtra("wallet_id");
            currency = getIntent().getStringExtra("currency");
        }

        progressLayout = (RelativeLayout) findViewById(R.id.rl_progress);
        progressLayout.setVisibility(View.VISIBLE);
        paidAmountText = (TextView) findViewById(R.id.tv_merchant_amount);
        statusLayout = (LinearLayout) findViewById(R.id.ll_status);
        merchantLogoView = (ImageView) findViewById(R.id.iv_merchant_logo);
        statusIcon = (ImageView) findViewById(R.id.iv_status);
        NumberFormat nf = NumberFormat.getInstance();

        // Code 0 shows "paying to" with the merchant and amount while the request is in flight.
        paidAmountText.setText(getMessage(0));
        expenseCard = (CardView) findViewById(R.id.cv_expense);
        pendingProgress = (ProgressBar) findViewById(R.id.pb_pending);

        RequestCreator requestCreator;
        if (merchantLogoUrl != null && !merchantLogoUrl.isEmpty())
            requestCreator = Picasso.get().load(merchantLogoUrl);
        else
            requestCreator = Picasso.get().load(R.drawable.merchant);
        requestCreator.placeholder(R.drawable.merchant).into((ImageView) findViewById(R.id.iv_merchant_logo1));
        buttonLayout = (LinearLayout) findViewById(R.id.ll_btn);
        // Recreates the bill list with only the entry at index 0, so bills restored from the
        // bundle are merged back later through the transaction model.
        setupBillsRecycler();
        expenseButton = (Button) findViewById(R.id.btn_exepense);
        homeButton = (Button) findViewById(R.id.btn_home);
        homeFillButton = (Button) findViewById(R.id.btn_home_fill);
        refreshButton = (Button) findViewById(R.id.btn_refresh);
        merchantNameText = (TextView) findViewById(R.id.tv_merchant_name);
        amountText = (TextView) findViewById(R.id.tv_amount);
        walletNameText = (TextView) findViewById(R.id.tv_wallet_name);
        walletIcon = (ImageView) findViewById(R.id.iv_wallet_icon);
        // Points to the same ll_status2 view that setViewMode later assigns to statusLayout.
        resultLayout = (LinearLayout) findViewById(R.id.ll_status2);
        // set on click listener
        homeButton.setOnClickListener(this);
        expenseButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        homeFillButton.setOnClickListener(this);

        // The wallet icon is optional, so any failure resolving it, such as an unmatched or null
        // wallet name, leaves the default image.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                walletIcon.setImageDrawable(getResources().getDrawable(UiUtils.getCategoryIcon(walletName), getTheme()));
            } else {
                walletIcon.setImageDrawable(getResources().getDrawable(UiUtils.getCategoryIcon(walletName)));
            }
        } catch (Exception e) {
            // icon is optional
        }
        closeIcon = (ImageView) findViewById(R.id.iv_close);
        closeIcon.setOnClickListener(this);
        closeIcon.setVisibility(View.GONE);

        RequestCreator requestCreator1;
        if (merchantLogoUrl != null && !merchantLogoUrl.isEmpty())
            requestCreator1 = Picasso.get().load(merchantLogoUrl).placeholder(R.drawable.merchant);
        else
            requestCreator1 = Picasso.get().load(R.drawable.merchant);
        requestCreator1.into(merchantLogoView);


        // check extras first
        // DEBUG
        if (extras.keySet().size() != 0) {
            // A recreated screen whose payment was sent but whose reply never arrived cannot learn
            // the outcome here, so it tells the user and closes rather than sending a second
            // payment.
            if (extras.containsKey("payment_called") && !extras.containsKey("payment_done")) {
                Log.d("Bundle-test", "keyset-size" + extras.keySet().size());
                for (String key : extras.keySet()) {
                    Log.d("Bundle-init", key + " = " + extras.get(key));
                }
                Toast.makeText(this, R.string.activity_closed_before_payment, Toast.LENGTH_LONG).show();
                setMode(RESULT_OK);
                return;
            }
        }
        // make payment request

        // perform only if not yet performed
        if (!isRetrying && !getIntent().getBooleanExtra("view_mode", false) && !extras.containsKey("view_mode") &&
                !extras.containsKey("payment_called") && !getIntent().hasExtra("from_notif_payment") ) {
            // Sends the payment only on a first launch that is not a retry, not a view request and
            // not a payment notification, and never if payment_called is already in the bundle.
            makePayment(null);
        }

        // The transaction comes from, in order: the intent's upi_txn parcel, a details fetch by
        // payment_id, the raw payment_done reply, or the Gson copy stored under view_mode.
        if (getIntent().getBooleanExtra("view_mode", false) || extras.containsKey("view_mode") || extras.containsKey("payment_done")) {
            if (getIntent().getBooleanExtra("view_mode", false)) {
                if (!getIntent().hasExtra("upi_txn")) {
                    // get payment id
                    if (getIntent().hasExtra("payment_id")) {
                        paymentId = getIntent().getStringExtra("payment_id");
                        getPaymentDetails();
                    }
                } else {
                    upiTransaction = getIntent().getParcelableExtra("upi_txn");
                }
            } else {
                if (!extras.containsKey("view_mode"))
                    upiTransaction = UPITransactionsModel.upiTransactionsModelParser(extras.getString("payment_done"));
                else
                    upiTransaction = new Gson().fromJson(extras.getString("view_mode"), UPITransactionsModel.class);
            }
            // Bills uploaded before a recreation are copied into the transaction so setViewMode
            // can rebuild the list from it.
            if (upiTransaction != null && extras.containsKey("bills"))
                upiTransaction.setBillUrlsFromBillModel(extras.getParcelableArrayList("bills"));
            Log.d("Bundle-test", upiTransaction == null ? "upiTxn null" : "upiTxn not null," + extras.getString("payment_done"));
            // After drawing, the transaction is stored as JSON under view_mode so a later
            // recreation takes the view-mode branch instead of sending anything.
            setViewMode();
            // update txn data in bundle
            extras.putString("view_mode", new Gson().toJson(upiTransaction));
            UPITransactionsModel model = new Gson().fromJson(extras.getString("view_mode"), UPITransactionsModel.class);
        }
        // Runs on every path that reaches the end of init, so the card header shows whatever
        // merchant values are held at that point.
        updateMerchantHeader();
    }

    /**
     * The position comes from the adapter and is returned in the reply's detail, so event 70
     * removes the same index once the server confirms.
     */
    @Override
    public void onImageRemoved(int position) {
        // send request to remove image
        new AttachmentDelete(this, transactionId, bills.get(position).getUrl(), position, 70);
    }

    @Override
    public void onAddImageClicked() {
        // Request code 3 is what onActivityResult checks; the id combines a fixed text with the
        // current time in milliseconds.
        Intent intent = new Intent(this, ImageCropperActivity.class);
        intent.putExtra("type", "image_bill");
        intent.putExtra("id", "upi request" + MelrodexUtils.nowMillis());
        startActivityForResult(intent, 3);
    }


    /**
     * Uses the same 20-character limit and 14-character cut as setViewMode; a null merchant name
     * leaves the header unchanged.
     */
    public void updateMerchantHeader() {
        // tv_merchant_name show name
        if (merchantName == null) return;
        String shortMerchantName = merchantName;
        if (merchantName.length() > 20)
            shortMerchantName = merchantName.substring(0, 14) + "...";
        walletNameText.setText(walletName + " " + getString(R.string.hint_wallet).toLowerCase());
        merchantNameText.setText(shortMerchantName);
        amountText.setText(MelrodexUtils.getInrSymbol(this) + " " + amount);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful crop result that carries a file path is handled; any other result
        // leaves the list as it is.
        if (requestCode == 3 && resultCode == RESULT_OK && data != null && data.hasExtra("file")) {
            String mCurrentPhotoPath = data.getStringExtra("file");
            BillModel model = new BillModel();
            model.setUrl(mCurrentPhotoPath);
            bills.add(model);
            billAdapter.notifyDataSetChanged();
            ArrayList<String> billUrls = new ArrayList<>();
            billUrls.add(bills.get(bills.size() - 1).getUrl());
            // The new bill's index is sent as the upload's detail, so with only the index-0 entry
            // present the first bill is at 1, and event 182 uses it to replace the local path with
            // the uploaded URL.
            new BillUploadListener(this, billUrls, 182, transactionId, bills.size() - 1);
        }

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        // Home and expense open another screen and then close this one; close and filled home just
        // close.
        switch (v.getId()) {
            case R.id.btn_home:
                intent = new Intent(this, DashBoardActivity.class);
                startActivity(intent);
                setMode(RESULT_OK);
                return;
            case R.id.btn_exepense:
                // Opening the expense needs a transaction id, which only a payment reply provides.
                if (transactionId == null || transactionId.isEmpty()) {
                    Toast.makeText(this, getString(R.string.payment_failed_no_txn), Toast.LENGTH_LONG).show();
                    return;
                }
                intent = new Intent(this, ExpenseActivity.class);
                intent.putExtra("id", transactionId);
                startActivity(intent);
                setMode(RESULT_OK);
                return;
            case R.id.iv_close:
            case R.id.btn_home_fill:
                // finish with status RESULT_OK
                setMode(RESULT_OK);
                break;
            case R.id.btn_refresh:
                if (!MelrodexUtils.isNetworkConnected(this)) {
                    Toast.makeText(this, getString(R.string.no_internet_toast), Toast.LENGTH_SHORT).show();
                    return;
                }

                if (paymentId == null || paymentId.isEmpty()) {
                    Toast.makeText(this, getString(R.string.no_payment_id), Toast.LENGTH_SHORT).show();
                    return;
                }

                // Refresh marks the retry, forces view mode off and empties the saved state so
                // init neither closes, resends the payment nor redraws an old transaction, then
                // polls the status as event 51.
                isRetrying = true;

                getIntent().putExtra("view_mode", false);
                // clear Bundle
                extras.clear();
                init();
                TextView processing = findViewById(R.id.tv_processing);
                // Code 5 has no own case in getMessage, so the processing text reads "Payment
                // pending".
                processing.setText(getMessage(5));

                Log.d("network-call", "NETWORK_EVENT_CHECK_UPI_STATUS");
                new UpiPaymentCheckTask(this, paymentId, 51);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // extras is created before init because init reads its keys on every launch, including the
        // first, when it stays empty.
        extras = new Bundle();
        if (savedInstanceState != null) {
            extras.putAll(savedInstanceState);
            // DEBUG
            for (String key : extras.keySet()) {
                Log.d("Bundle-onCreate", key + " = " + extras.get(key));
            }
        } else {
            Log.d("Bundle-onCreate", "null");
        }
        init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(UPIPaymentFinal.class.getSimpleName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Everything collected in extras, including the payment flags and bills, is written to the
        // outgoing state for the next onCreate.
        outState.putAll(extras);
        // DEBUG
        for (String key : outState.keySet())
            Log.d("Bundle-onSave", key + " = " + outState.get(key));
    }

    @Override
    public void loadImage(String url, ImageView imageView) {
        // Attachment thumbnails are loaded at 80 by 80 with an add-photo drawable as the fallback
        // image.
        loadImageWithOptions(url, imageView, 80, 80, R.drawable.ic_add_a_photo_white_24dp);
    }

    @Override
    public void onImageClicked(String url, View view) {
        //Open image:
        if (url == null || url.isEmpty()) return;
        // The match is case-sensitive on the last three characters, so "bill.pdf" opens in the PDF
        // viewer while "bill.PDF" goes to the image screen.
        if (!url.endsWith("pdf")) {
            Intent intent;
            ActivityOptionsCompat transitionActivityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(this, view, getString(R.string.transition_expense_bill));
            intent = new Intent(this, ImageActivity.class);
            intent.putExtra("url", url);
            ContextCompat.startActivity(this, intent, transitionActivityOptions.toBundle());
        } else {
            // open pdf
            PdfOpener.openPdf(this, url);
        }
    }

    @Override
    public void onItemChanged(Object object, int eventType) {
        // Every reply is cast to ApiResponse; 50 to 53 are payment replies, 182 is a bill upload
        // and 70 an attachment delete.
        ApiResponse response = (ApiResponse) object;
        // 53 payment details, 51 status check, 52 payment request, 50 payment
        if (eventType == 53
                || eventType == 51
                || eventType == 52
                || eventType == 50) {
            // success
            if (response.getStatusCode() == HttpURLConnection.HTTP_OK || response.getStatusCode() == HttpURLConnection.HTTP_ACCEPTED) {
                // On 200 or 202 the body must be JSON with a status field; if it is missing the
                // JSONException skips the outcome and the payment_done save.
                try {
                    // get payment id from response
                    JSONObject responseObject = new JSONObject(response.getResponseBody());
                    // throws if the response has no status
                    responseObject.getString("status");
                    String resultId = MelrodexUtils.jsonStringOrNull(responseObject, "payment_id");
                    if (resultId != null && !resultId.isEmpty())
                        paymentId = resultId;
                    // txn_id is copied every time, so a reply without it clears any earlier
                    // transaction id.
                    transactionId = MelrodexUtils.jsonStringOrNull(responseObject, "txn_id");
                    // A details reply draws the stored transaction directly and returns, leaving
                    // isRetrying as it was.
                    if (eventType == 53) {
                        upiTransaction = UPITransactionsModel.upiTransactionsModelParser(responseObject.toString());
                        setViewMode();
                        return;
                    }
                    // The error code picks the outcome: 0 success, 2 pending, 1 failed with the
                    // server message; any other code changes nothing on screen but the reply is
                    // still saved.
                    if (response.getErrorCode() == 0) {

                        setSuccess();
                    } else if (response.getErrorCode() == 2) {

                        setPending();
                    } else if (response.getErrorCode() == 1) {
                        Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
                        setFailed();

                    }
                    // save in bundle
                    extras.putString("payment_done", responseObject.toString());
                } catch (JSONException e) {
                    // ignore
                }


            } else {
                try {
                    // A 408 timeout is shown as pending, since the payment may still complete;
                    // other failures first try to recover the ids from the body, and any parse
                    // error is ignored.
                    if (response.getStatusCode() == HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                        Toast.makeText(this, getString(R.string.upi_timeout_error), Toast.LENGTH_LONG).show();
                        // set pending
                        setPending();
                    } else {
                        // get payment id from response
                        JSONObject responseObject = new JSONObject(response.getResponseBody());
                        String resultId = MelrodexUtils.jsonStringOrNull(responseObject, "payment_id");
                        if (resultId != null && !resultId.isEmpty())
                            paymentId = resultId;
                        transactionId = MelrodexUtils.jsonStringOrNull(responseObject, "txn_id");
                        if (eventType == 53) {
                            upiTransaction = UPITransactionsModel.upiTransactionsModelParser(responseObject.toString());
                            setViewMode();
                            return;
                        }
                    }
                } catch (Exception e) {
                    // ignore error
                }
                // save data in bundle
                extras.putString("payment_done", response.getResponseBody());
                // a timeout was already shown as pending
                if (response.getStatusCode() != HttpURLConnection.HTTP_CLIENT_TIMEOUT) {
                    // Every non-timeout failure that reaches here, including a details reply whose
                    // body could not be parsed, ends in the failed state with the server message,
                    // after the raw body was saved as payment_done.
                    Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
                    setFailed();
                }
            }
            // Clearing the flag lets a later init behave as a normal launch again.
            isRetrying = false;
        } else if (eventType == 182) {
            try {
                // The detail carries the bill index sent with the upload; a non-numeric detail is
                // caught below and only logged.
                int pos = Integer.parseInt(response.getDetail());
                if (response.getStatusCode() == 200)
                    try {
                        String resp = response.getResponseBody();
                        JSONObject jsonObject = new JSONObject(resp);
                        JSONArray arr = jsonObject.getJSONArray("bill_urls");
                        // On success the local path at that index is replaced by the first URL in
                        // bill_urls, so later deletes send the server URL.
                        bills.get(pos).setUrl(arr.getString(0));
                    } catch (JSONException e) {
                    }
                else {
                    // A failed upload removes the bill at that index so the list shows only
                    // uploaded files.
                    bills.remove(pos);
                    Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                AppLogger.getInstance(this).log("UPI-attachment:"+e.getMessage(), AppLogger.LogLevel.ERROR,this);
            }
            // notify adapter
            billAdapter.notifyDataSetChanged();
            // Saving the list lets init restore these bills into the transaction after recreation.
            extras.putParcelableArrayList("bills", bills);
        } else if (eventType == 70) {
            // Only a confirmed delete removes the entry at the returned index; on failure the bill
            // stays and the message is shown.
            if (response.getStatusCode() == 200) {
                int position = Integer.parseInt(response.getDetail());
                //remove from list
                bills.remove(position);
            } else {
                Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
            }
            // notify adapter
            billAdapter.notifyDataSetChanged();
            // Keeps the saved list in step with the one on screen after each delete reply.
            extras.putParcelableArrayList("bills", bills);
        }
    }
}
