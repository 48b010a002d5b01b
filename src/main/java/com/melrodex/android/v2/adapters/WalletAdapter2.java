/*
 * Shows a user's wallets, each with its name, default tag, card numbers, shadow credit, balance
 * with currency symbol, category icon and on/off switch. The edit button opens one of two menus
 * depending on the fragment field. When it is null, the menu offers request advance, passbook and
 * bank transfer. When it is set, the menu offers load and withdraw, which start
 * CardLoadRequestActivity for the WalletFragment2's employee. Touching the switch opens a password
 * dialog through CustomDialogBuilder instead of toggling it. The KYC status is read from the
 * application's user info at construction, and an optional one-shot flag opens the first wallet's
 * menu after it binds.
 */
package com.melrodex.android.v2.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.BankTransferActivity;
import com.melrodex.android.v2.activity.CardLoadRequestActivity;
import com.melrodex.android.v2.activity.PassBookActivity;
import com.melrodex.android.v2.fragments.WalletFragment2;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.EmployeeModel;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.ActionDialog;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for showing user's wallets
 *
 */
public class WalletAdapter2 extends RecyclerView.Adapter {

    /**
     * The class cast here, and those on this field further down, need the activity to be a
     * MelrodexApplication-backed EverythingDotMe that implements
     * ActionDialog.DialogActivityListener.
     */
    public Activity activity;
    /**
     * Passed whole as the parcelable "wallets" list in load and withdraw intents, together with
     * the tapped position.
     */
    ArrayList<WalletModel> wallets;
    /**
     * Chooses the menu and switch behaviour in onBindViewHolder. It must be a WalletFragment2 with
     * an employee set when load or withdraw is picked.
     */
    Fragment fragment;
  /**
   * One-shot flag, cleared as soon as position 0 schedules its delayed click.
   */
  public  boolean pendingAutoClick = false;
    /**
     * May be null, in which case shadow credit taps are ignored.
     */
    WalletItemListener listener;
    /**
     * constructor for instantiating wallet adapter for wallet list
     * @param activity
     * @param wallets
     */
    public WalletAdapter2(Activity activity, WalletItemListener listener, ArrayList<WalletModel> wallets) {

        this.activity = activity;
        this.wallets = wallets;
        this.listener = listener;
        try {
            ((MelrodexApplication) activity.getApplication()).getCardList();
        } catch (Exception e) {
            new ArrayList<>();
        }
        // kyc_status 0 or 4 sets kycCompleted to true and any other value, such as 2, sets it to
        // false. Only JSONException is caught, so a missing or non-int key leaves the field at
        // false.
        try {
            JSONObject jsonObject = ((MelrodexApplication) activity.getApplication()).
                    getUserInfo();
            kycCompleted = (jsonObject.getInt("kyc_status") == 0 || jsonObject.getInt("kyc_status") == 4)
                    ? true : false;
        } catch (JSONException e) {

        }
    }

    /**
     * constructor that can open the first wallet's menu automatically
     * @param activity
     * @param wallets
     */
    public WalletAdapter2(Activity activity,WalletItemListener listener, ArrayList<WalletModel> wallets, boolean pendingAutoClick) {

        // The constructor above also reads kyc_status.
        this(activity, listener, wallets);
        // Assigned after delegating, so this value replaces the constructor's default of false.
        this.pendingAutoClick = pendingAutoClick;
    }
    @Override
    public WalletViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_item_wallets, parent, false);
        return new WalletViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return wallets.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is only recycled for the same position.
        return position;
    }

    /**
     * Set by the constructors; read when the bank transfer item is tapped.
     */
    boolean kycCompleted = false;
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final WalletViewHolder holder = (WalletViewHolder) viewHolder;
        final WalletModel model = wallets.get(position);
        if (model.getWallet_name() != null) {
            holder.walletName.setText(model.getWallet_name());
        }
        // The default tag shows only when isDefault returns the text "true" in any case. A null
        // value hides it, because equalsIgnoreCase(null) is false.
        holder.itemView.findViewById(R.id.tv_default).setVisibility("true".equalsIgnoreCase(model.isDefault()) ? View.VISIBLE : View.GONE);
        try {

            // Both card strings must be non-empty, but only the numbers are displayed. For
            // example, "1111,,2222" shows "1111, 2222", because empty entries are skipped.
            if (model.getCard_nums() != null && model.getCard_ids() != null &&
                    !model.getCard_ids().isEmpty() && !model.getCard_nums().isEmpty()) {

                String[] cardIds = model.getCard_ids().split(",");
                String[] card_nums = model.getCard_nums().split(",");

                // Cleared first because append adds to whatever the view held from an earlier
                // bind.
                holder.cardNumbers.setText("");
                for (int i = 0; i < card_nums.length; i++) {
                    if (!card_nums[i].isEmpty()) {
                        if (i != card_nums.length - 1) {
                            holder.cardNumbers.append(card_nums[i] + ", ");
                        } else {
                            holder.cardNumbers.append(card_nums[i]);
                        }
                    }
                }
                // split drops trailing empty strings, so a value such as "," yields an empty array
                // and shows "N/A".
                if (card_nums.length == 0) {
                    holder.cardNumbers.setText("N/A");
                }
            }else {
                holder.cardNumbers.setText("N/A");
            }
        }catch (Exception e){

        }

        // Shown for any non-null value other than the exact text "0", so "0.00" is still shown.
        if (model.getShadowCredit() != null && !model.getShadowCredit().equals("0")) {
            holder.shadowCredit.setVisibility(View.VISIBLE);
            holder.shadowCredit.setText(activity.getString(R.string.text_wallet_shadow_credit_amount,
                    CurrencyModel.getDefaultCurrencyText(activity), model.getShadowCredit()));
        } else {
            holder.shadowCredit.setVisibility(View.GONE);
        }

        // Activity mode: the popup is built fresh on each tap from aa_wallet_menu.
        if(fragment==null)
        {
            holder.editButton.setOnClickListener(new View.OnClickListener() {

                @SuppressLint("RestrictedApi")
                @Override
                public void onClick(View view) {

                    PopupMenu popup = new PopupMenu(activity, holder.editButton);

                    Menu pop_menu = popup.getMenu();
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.aa_wallet_menu, pop_menu);

                    // The request item's title comes from MelrodexUtils.getFlexText with "Request
                    // Advance" as fallback, and the item is hidden when isFlexHidden reports so
                    // for the same key.
                    pop_menu.findItem(R.id.request).setTitle(MelrodexUtils.getFlexText
                            ("16","Request Advance"));

                    if(MelrodexUtils.isFlexHidden("16")){
                        pop_menu.findItem(R.id.request).setVisible(false);
                    }

                    // Shown through MenuPopupHelper with icons forced on, instead of popup.show().
                    // These are library-restricted classes, hence the RestrictedApi suppression.
                    MenuPopupHelper menuHelper = new MenuPopupHelper(activity,
                            (MenuBuilder) pop_menu, holder.editButton);
                    menuHelper.setForceShowIcon(true);
                    menuHelper.show();


                    // Hides the bank transfer item for wallets where isBankTransferAllowed is
                    // false.
                    pop_menu.findItem(R.id.bank_transfer).setVisible(model.isBankTransferAllowed());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.request:
                                    // Needs the activity to implement
                                    // ActionDialog.DialogActivityListener, and passes the wallet
                                    // position with request code 102.
                                    new ActionDialog(activity, (ActionDialog.DialogActivityListener) activity,
                                            position, activity.getString(R.string.message_confirmation_raise_money_on_wallet), 102);
                                    return true;
                                case R.id.passbook:
                                    Intent intent = new Intent(activity, PassBookActivity.class);
                                    // The passbook receives an EmployeeModel that carries only the
                                    // id from prefs, together with this wallet.
                                    EmployeeModel emp = new EmployeeModel();
                                    // Falls back to an empty employee id when "melrodex_id" is not
                                    // stored.
                                    emp.setEmployee_id(((EverythingDotMe) activity).prefs.getString("melrodex_id", ""));
                                    intent.putExtra("employee", emp);
                                    intent.putExtra("wallets", model);
                                    activity.startActivity(intent);
                                    return true;
                                case R.id.bank_transfer: {
                                    Intent bankIntent;
                                    // Medical and Food wallets (any case) are refused with a toast
                                    // before the KYC check. Only KYC-complete users reach
                                    // BankTransferActivity, which receives the wallet id.
                                    if ("Medical".equalsIgnoreCase(model.getWallet_name()) ||
                                            "Food".equalsIgnoreCase(model.getWallet_name()))
                                    {
                                        UiUtils.showToast(activity, activity.getString(R.string.message_money_transfer_not_allowed  , model.getWallet_name()));
                                        return true;
                                    }
                                    if (!kycCompleted) {
                                        UiUtils.showToast(activity, activity.getString(R.string.message_non_kyc_user_bank_transfer));
                                        return true;
                                    }
                                    bankIntent = new Intent(activity, BankTransferActivity.class);
                                    bankIntent.putExtra("walletId", model.getWallet_id());
                                    activity.startActivity(bankIntent);
                                    return true;
                                }

                                // Any other item is reported as handled without doing anything.
                                default:
                                    return true;
                            }
                        }
                    });

                }
            });
        }else {
            // Fragment mode: a plain popup from wallet_employee_menu, shown with popup.show(), so
            // icons are not forced.
            holder.editButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    PopupMenu popup = new PopupMenu(activity, holder.editButton);

                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.wallet_employee_menu, popup.getMenu());

                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                case R.id.load:
                                    // Load and withdraw differ only in the "load" boolean; both
                                    // pass the employee id, the whole wallet list and this
                                    // position.
                                    Intent cardLoad = new Intent(fragment.getActivity(), CardLoadRequestActivity.class);
                                    cardLoad.putExtra("employee", ((WalletFragment2) fragment).employee.getEmployee_id());
                                    cardLoad.putExtra("load", true);
                                    cardLoad.putParcelableArrayListExtra("wallets", wallets);
                                    cardLoad.putExtra("pos", position);
                                    activity.startActivity(cardLoad);
                                    break;

                                case R.id.withdraw:
                                    Intent cardWithdraw = new Intent(fragment.getActivity(), CardLoadRequestActivity.class);
                                    cardWithdraw.putExtra("employee", ((WalletFragment2) fragment).employee.getEmployee_id());
                                    cardWithdraw.putExtra("load", false);
                                    cardWithdraw.putParcelableArrayListExtra("wallets", wallets);
                                    cardWithdraw.putExtra("pos", position);
                                    activity.startActivity(cardWithdraw);
                                    break;
                            }

                            return true;
                        }
                    });

                    popup.show();

                }
            });
        }


        if (model.getBalance() != null) {
            // The currency code comes from prefs, and "inr" in any case is replaced by the rupee
            // symbol from MelrodexUtils. For example, "INR" with balance "500" shows the symbol
            // followed by " 500". No stored value gives "", so the text becomes " 500" with a
            // leading space.
            String symbol = ((EverythingDotMe) activity).prefs.getString("defaultCurrency", "");
            if (symbol != null) {
                if (symbol.equalsIgnoreCase("inr")) {
                    symbol = MelrodexUtils.getInrSymbol(activity);
                }

                holder.balance.setText(symbol + " " + model.getBalance());
            } else
                holder.balance.setText(model.getBalance());


        } else {
            holder.balance.setText("");
        }

        holder.walletIcon.setImageResource(UiUtils.getCategoryIcon(model.getWallet_name()));
        // Status 0 shows the switch as on; any other value shows it off.
        if (model.isWalletStatus() == 0) {
            holder.walletToggle.setChecked(true);
        } else {
            holder.walletToggle.setChecked(false);
        }

        if (fragment!=null) {
            // Returning true consumes every touch, so touches never reach the switch's own
            // toggling. ACTION_DOWN only opens the password dialog with this position. This branch
            // builds the dialog from the fragment and checks the activity is non-null first.
            holder.walletToggle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            if (activity != null) {
                                new CustomDialogBuilder(fragment, 5, activity.getString(R.string.tittle_password), null, R.layout.dialog_password_change_wallet_status, position);
                            }
                            break;
                    }

                    return true;
                }
            });
        }
        else
        {
            // Same as the fragment branch, but the dialog is built from the activity, without a
            // null check.
            holder.walletToggle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            new CustomDialogBuilder(activity, 5, activity.getString(R.string.tittle_password), null, R.layout.dialog_password_change_wallet_status, position);
                            break;
                    }

                    return true;
                }
            });
        }
        // Runs on every bind, so each wallet that has been displayed has this flag set on its
        // model.
        model.setWalletSlidded(true);

        // Opens the first wallet's menu one second after binding. The flag is cleared when the
        // click is posted, so rebinding position 0 within that second posts no second click.
        if (pendingAutoClick && position==0){
            pendingAutoClick = false;
            // The Handler uses the looper of the binding thread. Each position is its own view
            // type, so this holder can only be rebound to position 0, and the delayed click still
            // targets the first wallet's edit button.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    holder.editButton.performClick();
                    pendingAutoClick = false;
                }
            }, 1000);

        }
    }

    /**
     * viewholder for binding data with view in recyclerview for wallet list
     */
    public class WalletViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        /**
         * View references looked up once in the constructor and reused across binds.
         */
        TextView walletName;
        TextView balance;
        ImageView editButton;
        SwitchCompat walletToggle;
        ImageView walletIcon;
        TextView cardNumbers;
        TextView shadowCredit;

        public WalletViewHolder(View itemView) {
            super(itemView);
            walletName = (TextView) itemView.findViewById(R.id.text_wallet_name);
            balance = (TextView) itemView.findViewById(R.id.text_balance);
            editButton = (ImageView) itemView.findViewById(R.id.action_edit_request);
            walletToggle = (SwitchCompat) itemView.findViewById(R.id.toggleWallet);
            walletIcon = (ImageView) itemView.findViewById(R.id.iv_wallet_icon);
            TextView tv_default = (TextView) itemView.findViewById(R.id.tv_default);
            cardNumbers = (TextView) itemView.findViewById(R.id.tv_card_num);
            shadowCredit = (TextView) itemView.findViewById(R.id.text_shadow_credit);
            // Both the row and the shadow credit view use this handler, but onClick acts only on
            // the text_shadow_credit id.
            itemView.setOnClickListener(this);
            shadowCredit.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.text_shadow_credit:
                    if (listener != null) {
                        // Passes the tapped view and the current adapter position.
                        listener.onShadowCreditClick(v, getAdapterPosition());
                    }
                    break;
            }
        }
    }

    /**
     * Implemented by the caller to react to taps on a wallet's shadow credit.
     */
    public interface WalletItemListener {

        void onShadowCreditClick(View view, int position);
    }
}
