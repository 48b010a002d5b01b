/*
 * Shows parsed bank SMS records as cards in a RecyclerView and turns a record into an expense.
 * onBindViewHolder writes each model into labelled text such as "Merchant : <b>…</b>". The expense
 * paths read those labels back, splitting on ":" and spaces, so the label format and the parsing
 * must change together. Filing builds a lookup key from the bank and card text and the company id,
 * then fetches saved defaults. With no defaults it opens the add-expense screen for a result; with
 * defaults it hands the transaction to a background service. The overflow popup repeats this flow
 * and adds an SMS viewer, and long clicks go to the hosting fragment's menu.
 */
package com.melrodex.android.v2.adapters;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.AlertDialogActivity;
import com.melrodex.android.v2.activity.SMSMerchantActivity;
import com.melrodex.android.v2.fragments.SmsExpenseListFragment;
import com.melrodex.models.SMSParseDataModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.services.AddExpenseService;
import com.melrodex.services.ReverseGeocodingForSMS;
import com.melrodex.utils.MelrodexUtils;

import app.constants.SmsConstants;
import app.provider.BankSmsDao;
import app.provider.SmsExpenseDefaultsDao;
import app.request.TransactionByIdRequest;

import java.util.ArrayList;

/**
 * Every row uses one layout and one holder type. models is the caller's own list, not a copy,
 * because assignment copies only the reference, so the caller's changes appear on the next bind
 * once it notifies the adapter.
 */
public class SmsParseAdapter extends RecyclerView.Adapter<SmsParseAdapter.BaseViewHolder>{

    Fragment fragment;
    Context context;
    ArrayList<SMSParseDataModel> models;

    /**
     * Request code passed to startActivityForResult when the add-expense screen opens. The host's
     * onActivityResult must compare against this value, 17, to recognise the result.
     */
    public static int REQUEST_CODE = 17;
    /**
     * When non-null, this host replaces the fragment for starting screens and building the
     * view-expense request, and onLongClick then skips the menu.
     */
    Activity activity;
    /**
     * Read once in the constructor from the "melrodex_pref" preferences key "melrodex-cid",
     * defaulting to an empty string. It prefixes every defaults lookup key and is sent to
     * analytics and to AddExpenseService.
     */
    String companyId="";

    /**
     * The context comes from the fragment, so the fragment must be attached. If getContext()
     * returns null, the preference read below throws a NullPointerException.
     */
    public SmsParseAdapter(Fragment frag, ArrayList<SMSParseDataModel> list) {
        this.fragment = frag;
        this.context = frag.getContext();
        this.models = list;
        TelephonyManager mTm = (TelephonyManager) frag.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        SharedPreferences pref = context.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        companyId = pref.getString("melrodex-cid", "");
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {

        // getItemViewType returns 1 for every row and onCreateViewHolder only builds
        // SmsViewHolder, so this check passes for every row.
        if (holder instanceof SmsViewHolder) {
            SmsViewHolder smsHolder = (SmsViewHolder) holder;
            SMSParseDataModel model = models.get(position);
            // API 24 and above use the flags overload of Html.fromHtml; older versions use the
            // single-argument form. In both cases the bold tags only style the text:
            // getText().toString() later returns the plain form, e.g. "Merchant : ABC" for
            // merchant ABC.
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                smsHolder.merchantView.setText(
                        Html.fromHtml("Merchant : <b>" + model.getMerchant() + "</b>",Html.FROM_HTML_MODE_LEGACY));
                smsHolder.amountView.setText("Amount : " + model.getCurrency() + " " + model.getAmount());
                smsHolder.bankView.setText(Html.fromHtml("Bank : <b>" + model.getBankName() + "</b>",Html.FROM_HTML_MODE_LEGACY));
                smsHolder.dateView.setText(Html.fromHtml("Date : <b>" + model.getDate() + "</b>",Html.FROM_HTML_MODE_LEGACY));

                // The match is case-sensitive. "debit card" shows the card digits, while "Card" or
                // any type without "card" shows the account number. A null transaction type throws
                // here.
                if (model.getTransactionType().contains("card"))
                    smsHolder.cardView.setText(Html.fromHtml("Last 4 digits of Card/Accnt No. : <b>" + model.getCard() + "</b>",Html.FROM_HTML_MODE_LEGACY));
                else
                    smsHolder.cardView.setText(Html.fromHtml("Last 4 digits of Card/Accnt No. : <b>" + model.getAccountNumber() + "</b>",Html.FROM_HTML_MODE_LEGACY));
                smsHolder.txnTypeView.setText(Html.fromHtml("Transaction Type : <b>" + model.getTransactionType() + "</b>",Html.FROM_HTML_MODE_LEGACY));
            }else {
                smsHolder.merchantView.setText(
                        Html.fromHtml("Merchant : <b>" + model.getMerchant() + "</b>"));
                smsHolder.amountView.setText(Html.fromHtml("Amount : " + model.getCurrency() + " " + model.getAmount()));
                smsHolder.bankView.setText(Html.fromHtml("Bank : <b>" + model.getBankName() + "</b>"));
                smsHolder.dateView.setText(Html.fromHtml("Date : <b>" + model.getDate() + "</b>"));

                if (model.getTransactionType().contains("card"))
                    smsHolder.cardView.setText(Html.fromHtml("Last 4 digits of Card/Accnt No. : <b>" + model.getCard() + "</b>"));
                else
                    smsHolder.cardView.setText(Html.fromHtml("Last 4 digits of Card/Accnt No. : <b>" + model.getAccountNumber() + "</b>"));
                smsHolder.txnTypeView.setText(Html.fromHtml("Transaction Type : <b>" + model.getTransactionType() + "</b>"));
            }

            // Holders are recycled, so every view state is set again on each bind. Hiding the
            // progress bar here is what ends the spinner once notifyItemChanged rebinds a row
            // after filing.
            smsHolder.smsBodyView.setText(model.getSmsBody());
            smsHolder.selectCheckBox.setVisibility(View.GONE);
            smsHolder.senderView.setText(model.getSenderAddress());
            // Case-insensitive "y" marks the SMS as already filed. onClick and the overflow menu
            // test the same flag to choose between viewing and filing an expense.
            if (model.getIsExpFiled().equalsIgnoreCase("y")) {
                smsHolder.fileExpenseButton.setText("VIEW EXPENSE");
                smsHolder.fileExpenseButton.setTextColor(context.getResources().getColor(R.color.approve_green));
            } else {
                smsHolder.fileExpenseButton.setText("FILE EXPENSE");
                smsHolder.fileExpenseButton.setTextColor(context.getResources().getColor(R.color.old_accent));
            }
            smsHolder.progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_sms, parent, false);
        return new SmsViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return models.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type, so the value only needs to be constant.
        return 1;
    }

    public class BaseViewHolder extends RecyclerView.ViewHolder {

        public BaseViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holds the views of one card. The filing methods read merchant, date and amount back from the
     * shown text rather than from the model, so they depend on the labels written in
     * onBindViewHolder.
     */
    public class SmsViewHolder extends BaseViewHolder implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

        TextView merchantView, amountView, dateView, bankView, cardView, txnTypeView, smsBodyView, senderView;
        CheckBox selectCheckBox;
        ImageView overflowButton;
        Button fileExpenseButton, viewSmsButton;
        RelativeLayout smsLayout;
        ProgressBar progressBar;
        ScrollView smsScrollView;
        LinearLayout detailsLayout;

        /**
         * Wires the file and view-SMS buttons and the overflow icon to onClick, and the details
         * layout, SMS layout and ll_root to onLongClick. Every id must exist in layout_sms, or
         * findViewById returns null and the listener call throws.
         */
        public SmsViewHolder(View v) {
            super(v);
            merchantView = (TextView)v.findViewById(R.id.tv_merchant);
            amountView = (TextView)v.findViewById(R.id.tv_amount);
            bankView = (TextView)v.findViewById(R.id.tv_bank);
            dateView = (TextView)v.findViewById(R.id.tv_date);
            cardView = (TextView)v.findViewById(R.id.tv_card_or_accnt);
            smsBodyView = (TextView)v.findViewById(R.id.tv_sms);
            txnTypeView = (TextView)v.findViewById(R.id.tv_txn_type);
            selectCheckBox = (CheckBox)v.findViewById(R.id.cb_select);
            fileExpenseButton = (Button)v.findViewById(R.id.btn_file_expense);
            viewSmsButton = (Button)v.findViewById(R.id.btn_view_sms);
            smsLayout = (RelativeLayout)v.findViewById(R.id.rl_sms);
            smsScrollView = (ScrollView)v.findViewById(R.id.sv_sms);
            detailsLayout = (LinearLayout)v.findViewById(R.id.ll);
            senderView = (TextView)v.findViewById(R.id.tv_sender);
            progressBar = (ProgressBar)v.findViewById(R.id.pb_filing);
            overflowButton = (ImageView)v.findViewById(R.id.iv_overflow);
            fileExpenseButton.setOnClickListener(this);
            viewSmsButton.setOnClickListener(this);
            detailsLayout.setOnLongClickListener(this);
            smsLayout.setOnLongClickListener(this);
            smsLayout.setLongClickable(true);
            overflowButton.setOnClickListener(this);
            (v.findViewById(R.id.ll_root)).setOnLongClickListener(this);
        }

        /**
         * arr comes from getDefaultValues: arr[0] is a saved TransactionModelNew or null, and
         * arr[2] is a String[] of defaults or null. A fresh model with isDefaultValuesSet false
         * tells the screen no saved defaults exist. ef otherwise stays an array of four nulls.
         */
        private void addExpenseManually(Object[] arr) {
            try {
                TransactionModelNew tmn = null;
                if (arr[0] != null)
                    tmn = (TransactionModelNew) arr[0];
                String ef[] = new String[4];
                if (arr[2] != null)
                    ef = (String[]) arr[2];
                Intent addExpenseIntent = new Intent(context, AddExpenseActivity.class);
                boolean isDefaultValuesSet = true;
                if (tmn == null) {
                    tmn = new TransactionModelNew();
                    isDefaultValuesSet = false;
                }
                // "Merchant : ABC" splits at ":" into " ABC", which trims to "ABC". Only the text
                // between the first and second colon is kept, so a merchant of "A:B" becomes "A".
                String tempString = merchantView.getText().toString().contains(":") ? merchantView.getText().toString().split(":")[1] : merchantView.getText().toString();
                tmn.setPayee_merchant(tempString.trim());
                // If the holder has no position, getLayoutPosition returns -1, models.get throws,
                // and the catch shows the toast.
                tmn.setTimestamp(String.valueOf(models.get(getLayoutPosition()).getTime()));
                String dateString = dateView.getText().toString();
                // indexOf finds the first colon, the one after "Date", so colons inside the time
                // survive. "Date : X Y" becomes "X Y", giving txn date "X" and time "Y".
                if (dateString.contains("Date"))
                    dateString = dateString.substring(dateString.indexOf(":") + 1).trim();
                // If the date text has no space, index 1 below throws. The catch then ends the
                // method, so no screen opens and a message is shown instead.
                tmn.setTxn_date(dateString.split(" ")[0]);
                tmn.setTime(dateString.split(" ")[1]);
                // "Amount : INR 1,250.00" becomes "INR 1,250.00" after the colon split and trim,
                // then "1,250.00" as the second word, then "1250.00" once commas are removed. With
                // an empty currency the text trims to a single word, so index 1 throws and the
                // toast is shown.
                String amount = amountView.getText().toString().contains(":") ? amountView.getText().toString().split(":")[1].trim().split(" ")[1] : amountView.getText().toString().trim().split(" ")[1];
                amount = amount.replace(",", "");
                tmn.setCurrency_amount(amount);
                tmn.setCurrency_alpha_code(models.get(getLayoutPosition()).getCurrency());
                addExpenseIntent.putExtra("transaction", tmn);
                addExpenseIntent.putExtra("autoExpense", true);
                addExpenseIntent.putExtra("model", models.get(getLayoutPosition()));
                addExpenseIntent.putExtra("ef", ef);
                addExpenseIntent.putExtra("isDefaultValuesSet", isDefaultValuesSet);
                // Only an SMSMerchantActivity host starts the screen itself. Otherwise the
                // fragment starts it, so the result reaches the fragment's onActivityResult under
                // REQUEST_CODE.
                if (activity != null && activity instanceof SMSMerchantActivity)
                    activity.startActivityForResult(addExpenseIntent, REQUEST_CODE);
                else
                    fragment.startActivityForResult(addExpenseIntent, REQUEST_CODE);


                // Runs the BankSmsDao location lookup off the main thread and then starts
                // ReverseGeocodingForSMS with the stored location. The surrounding try covers only
                // thread.start(), so exceptions thrown inside run() are not caught there.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Intent serviceIntent = new Intent(context, ReverseGeocodingForSMS.class);
                        serviceIntent.putExtra("autoExpense", true);
                        BankSmsDao dao = new BankSmsDao(context);
                        Location location = dao.findLocation(models.get(getLayoutPosition()));
                        serviceIntent.putExtra(SmsConstants.startLocationKey, location);
                        context.startService(serviceIntent);
                    }
                });
                thread.start();

            }
            catch (Exception ex){
                Toast.makeText(context,"Could not read the SMS details to create an expense.",Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Parses the card the same way as addExpenseManually, but sends the transaction, model,
         * defaults and company id to AddExpenseService instead of opening a screen. Parse errors
         * are caught and shown as a toast.
         */
        private void autoAddExpense(Object[] arr) {
            try{
                TransactionModelNew tmn = null;
                if (arr[0] != null)
                    tmn = (TransactionModelNew) arr[0];
                String ef[] = new String[4];
                if (arr[2] != null)
                    ef = (String[]) arr[2];
                Intent serviceIntent = new Intent(context, AddExpenseService.class);
                boolean isDefaultValuesSet = true;
                if (tmn == null) {
                    tmn = new TransactionModelNew();
                    isDefaultValuesSet = false;
                }
                String tempString = merchantView.getText().toString().contains(":") ? merchantView.getText().toString().split(":")[1] : merchantView.getText().toString();
                tmn.setPayee_merchant(tempString.trim());
                String dateString = dateView.getText().toString();
                if (dateString.contains("Date"))
                    dateString = dateString.substring(dateString.indexOf(":") + 1).trim();
                tmn.setCurrency_alpha_code(models.get(getLayoutPosition()).getCurrency());
                tmn.setTxn_date(dateString.split(" ")[0]);
                tmn.setTime(dateString.split(" ")[1]);
                String amount = amountView.getText().toString().contains(":") ? amountView.getText().toString().split(":")[1].trim().split(" ")[1] : amountView.getText().toString().trim().split(" ")[1];
                amount = amount.replace(",", "");
                tmn.setCurrency_amount(amount);
                tmn.setTimestamp(String.valueOf(models.get(getLayoutPosition()).getTime()));
                serviceIntent.putExtra("transaction", tmn);
                serviceIntent.putExtra("autoExpense", true);
                serviceIntent.putExtra("model", models.get(getLayoutPosition()));
                serviceIntent.putExtra("ef", ef);
                serviceIntent.putExtra("isDefaultValuesSet", isDefaultValuesSet);
                serviceIntent.putExtra("cid", companyId);
                // Auto filing only when the saved defaults use the SMS currency
                if((tmn.getCurrencyModel()!=null)&&(tmn.getCurrencyModel().getAlphaCode().equalsIgnoreCase(tmn.getCurrency_alpha_code())))
                    context.startService(serviceIntent);
                else
                {
                    // Schedules a rebind of this row. onBindViewHolder then hides the progress bar
                    // that the caller turns on after this method returns.
                    notifyItemChanged(getLayoutPosition());
                    Toast.makeText(context,"SMS currency and saved currency mismatch. Redirecting to manual expense creation screen.",Toast.LENGTH_LONG).show();
                    // Passes the same arr so the manual screen is still prefilled with the saved
                    // defaults.
                    addExpenseManually(arr);
                }
            }catch(Exception ex){
                notifyItemChanged(getLayoutPosition());
                Toast.makeText(context,"Could not read the SMS details to create an expense.",Toast.LENGTH_LONG).show();
            }
        }

        private void scaleView(View v, float startScale, float endScale) {
            // Animates both axes to endScale over 200 ms, starting from the view's current scale.
            v.animate().scaleX(endScale).scaleY(endScale).setDuration(200).start();

        }

        /**
         * Slides from_view left by its own width in 500 ms, then hides it and slides to_view in
         * from the right. For a width of 400, from_view goes 0 to -400 and to_view goes 400 to 0.
         * to_view must sit in a LinearLayout, or the LayoutParams cast throws.
         */
        private void slideToView(final View from_view, final View to_view) {
            // Captured before the slide so the incoming view gets the card's current height and
            // the card does not change size.
            final int from_height = from_view.getHeight();

            int to_width = from_view.getWidth();
            ObjectAnimator animation = ObjectAnimator.ofFloat(from_view, "translationX", 0, to_width * -1);
            animation.setDuration(500);
            animation.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    int from_width = from_view.getWidth();
                    from_view.setVisibility(View.GONE);
                    to_view.setVisibility(View.VISIBLE);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) to_view.getLayoutParams();
                    params.height = from_height;
                    to_view.setLayoutParams(params);
                    // The hidden view keeps its -400 offset, but it is reset when it later becomes
                    // to_view and slides in from from_width back to 0.
                    ObjectAnimator.ofFloat(to_view, "translationX", from_width, 0).setDuration(500).start();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            animation.start();
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_file_expense) {
                 SMSParseDataModel model= models.get(getLayoutPosition());
                // For a filed SMS, the expense id is looked up by SMS id and a
                // TransactionByIdRequest is built with code 119, using the activity when set and
                // otherwise the fragment.
                if(model.getIsExpFiled().equalsIgnoreCase("y")){
                    BankSmsDao bankSmsDao = new BankSmsDao(context);
                    String expenseId = bankSmsDao.findExpenseId(model.getId());
                    TransactionByIdRequest transactionByIdRequest=null;
                    if(activity!=null)
                         transactionByIdRequest= new TransactionByIdRequest(activity,119,expenseId);
                    else
                        transactionByIdRequest= new TransactionByIdRequest(fragment,119,expenseId);

                    // Analytics calls sit in try blocks with empty catches, so a logging failure
                    // never interrupts the click.
                    try{
                        Bundle params=new Bundle();
                        params.putString("cid", companyId);
                        params.putString("time",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                        params.putString("eventMsg","Auto Expense View Expense clicked");
                        MelrodexApplication.analytics.logEvent("AutoExpView", params);
                    }catch(Exception e){}
                }else {

                    // Expense defaults are looked up by "<company id>:<bank>-<card or account digits>"
                    String key = "";
                    // onBindViewHolder always writes "Bank : " and "…Accnt No. : ", so the colon
                    // branch is the usual one. Bank "<bank>" and account "1234" give
                    // "<bank>-1234", looked up as "<cid>:<bank>-1234". A bank name containing ":"
                    // is cut at that colon.
                    if(!bankView.getText().toString().contains(":")||!cardView.getText().toString().contains(":"))
                    {
                        key= bankView.getText().toString().trim() + "-" + cardView.getText().toString().trim();
                    }
                    else{
                        key = bankView.getText().toString().split(":")[1].trim() + "-" + cardView.getText().toString().split(":")[1].trim();
                    }
                    SmsExpenseDefaultsDao expenseDefaultsDao = new SmsExpenseDefaultsDao(context);
                    Object[] arr = expenseDefaultsDao.getDefaultValues(companyId+":"+key);
                    // arr[1] selects the path: false opens the manual screen and true files
                    // through the service. Unboxing a null arr[1] would throw a
                    // NullPointerException.
                    if (!(boolean) arr[1]) {
                        addExpenseManually(arr);
                        try{
                            Bundle params=new Bundle();
                            params.putString("cid", companyId);
                            params.putString("time",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            params.putString("eventMsg","Auto Expense Manual clicked");
                            MelrodexApplication.analytics.logEvent("AutoExpManual", params);
                        }catch(Exception e){}
                    }
                    else {
                        autoAddExpense(arr);
                        try{
                            Bundle params=new Bundle();
                            params.putString("cid", companyId);
                            params.putString("time",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                            params.putString("eventMsg","Auto Expense Auto clicked");
                            MelrodexApplication.analytics.logEvent("AutoExpAuto", params);
                        }catch(Exception e){}
                        // Shown after autoAddExpense returns, including when that method fell back
                        // to the manual screen. The scheduled rebind then hides it again.
                        progressBar.setVisibility(View.VISIBLE);
                    }}
            } else if (v.getId() == R.id.btn_view_sms) {
                // Toggles between the parsed details and the raw SMS text. The button label always
                // names what the next click will show.
                if (detailsLayout.getVisibility() == View.VISIBLE) {
                    slideToView(detailsLayout, smsScrollView);
                    viewSmsButton.setText("VIEW DETAILS");
                }
                else {
                    slideToView(smsScrollView, detailsLayout);
                    viewSmsButton.setText("VIEW SMS");
                }
            }
            else if(v.getId()==R.id.iv_overflow){
                showOverflowMenu(this,getLayoutPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            // The menu only opens when hosted by a fragment, and the cast requires that fragment
            // to be an SmsExpenseListFragment.
            if(activity==null&&fragment!=null){
                SmsExpenseListFragment fragment= (SmsExpenseListFragment)SmsParseAdapter.this.fragment;
                fragment.showSmsMenu(v,models.get(getLayoutPosition()));
            }
            // Returning true consumes the long click, so no click also fires for the same press.
            return true;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Scales the view up to 1.1 on press and back to 1 on release; the release event also
            // runs the button action.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    scaleView(v, 1f, 1.1f);
                    break;
                case MotionEvent.ACTION_UP:
                    scaleView(v, 1.1f, 1f);
                    if (v.getId() == R.id.btn_file_expense) {
                        // Unlike onClick, this key has no company id prefix and no check for a
                        // missing ':'. A label without a colon throws
                        // ArrayIndexOutOfBoundsException here, with no surrounding catch.
                        String key = bankView.getText().toString().split(":")[1].trim() + "-" + cardView.getText().toString().split(":")[1].trim();
                        SmsExpenseDefaultsDao expenseDefaultsDao = new SmsExpenseDefaultsDao(context);
                        Object[] arr = expenseDefaultsDao.getDefaultValues(key);
                        if (!(boolean) arr[1])
                            addExpenseManually(arr);
                        else
                            autoAddExpense(arr);
                    } else if (v.getId() == R.id.btn_view_sms) {
                        if (detailsLayout.getVisibility() == View.VISIBLE) {
                            slideToView(detailsLayout, smsScrollView);
                            viewSmsButton.setText("VIEW DETAILS");
                        }
                        else {
                            slideToView(smsScrollView, detailsLayout);
                            viewSmsButton.setText("VIEW SMS");
                        }
                    }
                    break;
            }
            // Returning true consumes every touch event this listener receives.
            return true;
        }
    }

    /**
     * RestrictedApi is suppressed because MenuPopupHelper and MenuBuilder are internal to
     * AppCompat. The helper with setForceShowIcon draws the menu items with their icons.
     */
    @SuppressLint("RestrictedApi")
    public void showOverflowMenu(SmsViewHolder holder,int pos){
        PopupMenu popup=new PopupMenu(context,holder.overflowButton);
        Menu menu=popup.getMenu();
        MenuInflater inflater=popup.getMenuInflater();
        inflater.inflate(R.menu.aa_menu_sms,menu);
        // A filed SMS gets the same menu item, retitled to view the expense, mirroring the filed
        // check in onClick.
        if(models.get(pos).getIsExpFiled().equalsIgnoreCase("y")){
            MenuItem item=menu.findItem(R.id.action_file_expense);
            item.setTitle(context.getResources().getString(R.string.title_view_expense));
        }
        MenuPopupHelper menuHelper= new MenuPopupHelper(context,(MenuBuilder) menu,holder.overflowButton);
        menuHelper.setForceShowIcon(true);
        menuHelper.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()){
                    case R.id.action_file_expense:
                        // pos is fixed when the menu opens, so this reads the record at that index
                        // at the moment the item is chosen.
                        SMSParseDataModel model= models.get(pos);
                        if(model.getIsExpFiled().equalsIgnoreCase("y")){
                            BankSmsDao bankSmsDao = new BankSmsDao(context);
                            String expenseId = bankSmsDao.findExpenseId(model.getId());
                            TransactionByIdRequest transactionByIdRequest=null;
                            if(activity!=null)
                                transactionByIdRequest= new TransactionByIdRequest(activity,119,expenseId);
                            else
                                transactionByIdRequest= new TransactionByIdRequest(fragment,119,expenseId);

                            try{
                                Bundle params=new Bundle();
                                params.putString("cid", companyId);
                                params.putString("time",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                                params.putString("eventMsg","Auto Expense View Expense clicked");
                                MelrodexApplication.analytics.logEvent("AutoExpView", params);
                            }catch(Exception e){}
                        }else {

                            String key = "";
                            // Builds the same "<cid>:<bank>-<digits>" key as onClick, but from the
                            // passed holder's views.
                            if(!holder.bankView.getText().toString().contains(":")||!holder.cardView.getText().toString().contains(":"))
                            {
                                key= holder.bankView.getText().toString().trim() + "-" + holder.cardView.getText().toString().trim();

                            }
                            else
                                key= holder.bankView.getText().toString().split(":")[1].trim() + "-" + holder.cardView.getText().toString().split(":")[1].trim();
                            SmsExpenseDefaultsDao expenseDefaultsDao = new SmsExpenseDefaultsDao(context);
                            Object[] arr = expenseDefaultsDao.getDefaultValues(companyId+":"+key);
                            if (!(boolean) arr[1]) {
                               holder. addExpenseManually(arr);
                                try{
                                    Bundle params=new Bundle();
                                    params.putString("cid", companyId);
                                    params.putString("time",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                                    params.putString("eventMsg","Auto Expense Manual clicked");
                                    MelrodexApplication.analytics.logEvent("AutoExpManual", params);
                                }catch(Exception e){}
                            }
                            else {
                                holder.autoAddExpense(arr);
                                try{
                                    Bundle params=new Bundle();
                                    params.putString("cid", companyId);
                                    params.putString("time",MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                                    params.putString("eventMsg","Auto Expense Auto clicked");
                                    MelrodexApplication.analytics.logEvent("AutoExpAuto", params);
                                }catch(Exception e){}
                                holder.progressBar.setVisibility(View.VISIBLE);
                            }}
                        break;
                    case R.id.action_view_sms:
                         // Shows the raw SMS in AlertDialogActivity, with the bank name as the
                         // heading and a single confirm button label.
                         Intent intent= new Intent(context, AlertDialogActivity.class);
                         intent.putExtra("head",models.get(pos).getBankName());
                         intent.putExtra("body",models.get(pos).getSmsBody());
                         intent.putExtra("pos_btn",context.getString(R.string.ok_got_it));
                         context.startActivity(intent);
                        break;
                    default:
                        break;
                }
                // Returns false, so the listener reports the item as not handled.
                return false;
            }
        });
    }

}
