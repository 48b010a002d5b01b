/*
 * Shows a report's expense transactions in a RecyclerView whose sticky headers group rows by each
 * transaction's view type: 0 for report expenses and 1 for TRF expenses. Each row is bound by
 * onBindViewHolder from one TransactionModelNew. Most of a row's look and behaviour comes from
 * public flags on the host ReportPrivilegedActivity, such as isRequestor, empAsActor, isHistory,
 * noAction and isPartApproval. The adapter and its caller share one transaction list: spinner
 * choices write the chosen action back into it. Taps store positions into host fields before
 * starting activities whose results return to the host under request codes 112, 130 and 187.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.CommentsActivity;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.android.v2.activity.ImageActivity;
import com.melrodex.android.v2.activity.MoneyRequestPrivilegedActivity;
import com.melrodex.android.v2.activity.ReportPrivilegedActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.PolicyModel;
import com.melrodex.models.TransactionModelNew;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.PdfOpener;

import app.ui.stickyheaders.StickyHeaderAdapter;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExpenseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyHeaderAdapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied, so the caller's changes and the action choices this adapter
     * writes are seen on both sides. The caller must notify the adapter after changing the list.
     */
    ArrayList<TransactionModelNew> transactions;
    /**
     * Expense rows need this to be a ReportPrivilegedActivity, because onBindViewHolder casts it
     * to that type without a check. It is also cast to EverythingDotMe to load bill images and to
     * read the stored melrodex_id.
     */
    Activity activity;

    public ExpenseListAdapter(Activity activity, ArrayList<TransactionModelNew> transactions) {
        super();

        this.activity = activity;
        this.transactions = transactions;
    }

    /**
     * Builds a holder from R.layout.header. Its text is filled later by onBindHeaderViewHolder().
     */
    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup viewGroup) {
        // viewGroup is passed only so the header's layout params are resolved against it;
        // attachToRoot is false, so the view comes back unattached.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.header, viewGroup, false);
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder viewholder, int position) {
        // position is the first row under the header, and its view type picks the title. Any type
        // other than 0 or 1 leaves whatever text the recycled holder last showed.
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) viewholder;

        if(transactions.get(position).getViewTrype() == 0) {
            headerViewHolder.headerText.setText("Report Expenses");
        } else if(transactions.get(position).getViewTrype() == 1) {
            headerViewHolder.headerText.setText("TRF Expenses");
        }
    }

    /**
     * Uses the row's view type as the header id, so rows with equal types share a header title.
     * Any exception from the lookup, such as a position outside the list, yields 0 and files the
     * row under the report-expense header.
     */
    @Override
    public long getHeaderId(int position) {
        try {
            return transactions.get(position).getViewTrype();
        } catch (Exception e) {
            return 0;
        }
    }

    public class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView headerText;

        public HeaderViewHolder(View itemView) {
            super(itemView);
            this.headerText = (TextView) itemView.findViewById(R.id.text_header);
        }
    }

    /**
     * Holds one expense row's views and wires the listeners that depend only on the host, not on
     * the row's data. onBindViewHolder sets the data-dependent listeners and can replace these.
     */
    public class ExpenseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView merchantText, descriptionText,
                amountText, statusText,
                categoryText, timeText, currencyText;
        ImageView transactionImage, deleteImage,
                commentImage, policyImage;
        Spinner actionSpinner;

        public ExpenseViewHolder(View itemView) {
            super(itemView);
            merchantText = (TextView) itemView.findViewById(R.id.text_merchant);
            descriptionText = (TextView) itemView.findViewById(R.id.text_description);
            timeText = (TextView) itemView.findViewById(R.id.text_date);
            amountText = (TextView) itemView.findViewById(R.id.text_amount);
            statusText = (TextView) itemView.findViewById(R.id.text_status);
            categoryText = (TextView) itemView.findViewById(R.id.text_category);
            transactionImage = (ImageView) itemView.findViewById(R.id.image_transaction);
            actionSpinner = (Spinner) itemView.findViewById(R.id.spinner_action);
            deleteImage = (ImageView) itemView.findViewById(R.id.image_delete);
            timeText = (TextView) itemView.findViewById(R.id.text_time);
            commentImage = (ImageView) itemView.findViewById(R.id.iv_comment_exp);
            policyImage = (ImageView) itemView.findViewById(R.id.policy);
            currencyText = (TextView) itemView.findViewById(R.id.text_currency);


            // Row taps, the spinner hiding and the delete icon are wired only for a
            // ReportPrivilegedActivity host; with any other host the row itself has no click
            // listener.
            if (activity instanceof ReportPrivilegedActivity) {
                final ReportPrivilegedActivity reportActivity = (ReportPrivilegedActivity) activity;
                // INVISIBLE rather than GONE keeps the spinner's space in the layout.
                if (reportActivity.noAction)
                    actionSpinner.setVisibility(View.INVISIBLE);
                itemView.setOnClickListener(this);

                // Delete is offered only when the viewer is the requestor, acting as employee and
                // allowed to add expenses. The position is read at tap time with
                // getLayoutPosition. For view type 0 rows, onBindViewHolder replaces this listener
                // with one that uses the bind-time position.
                if (reportActivity.isRequestor && reportActivity.empAsActor && reportActivity.canAddExpense) {
                    deleteImage.setVisibility(View.VISIBLE);
                    deleteImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reportActivity.confirmDelete(getLayoutPosition());
                        }
                    });
                } else {
                    deleteImage.setVisibility(View.GONE);
                }
            }

            // The comment icon opens CommentsActivity only for a ReportPrivilegedActivity host
            // with a non-empty twfId; in every other case the tap does nothing.
            commentImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (activity instanceof ReportPrivilegedActivity) {

                        // This local shadows the adapter's activity field, so the field is reached
                        // through ExpenseListAdapter.this.
                        ReportPrivilegedActivity activity = (ReportPrivilegedActivity) ExpenseListAdapter.this.activity;
                        if (activity.twfId != null && !activity.twfId.isEmpty()) {
                            // The report's lite JSON array is refreshed from its transaction
                            // models before the report itself is put into the intent.
                            activity.reportDetail.setTransactionModelsLiteJSONArray(activity.reportDetail.getTransactionModels());

                            Intent detail = new Intent(activity, CommentsActivity.class);
                            // com_type 3 and sub_type 4 are passed as literal codes, with the
                            // tapped expense's id as openExpenseId and the report id as object_id.
                            detail.putExtra("com_type", 3);
                            detail.putExtra("sub_type", 4);
                            detail.putExtra("openExpenseId", ExpenseListAdapter.this.transactions.get(getAdapterPosition()).getTxn_id());
                            detail.putExtra("twfId", activity.twfId);
                            detail.putExtra("object_id", activity.reportDetail.getReport_id());
                            detail.putExtra("reportDetail", activity.reportDetail);
                            detail.putExtra("requestor", MelrodexUtils.jsonStringOrNull(activity.requestor, "melrodex_id"));
                            // If the requestor JSON has no melrodex_id, the helper gives null and
                            // equalsIgnoreCase returns false. The flag is then left out, not set
                            // to false.
                            if (activity.currentUserId.equalsIgnoreCase(MelrodexUtils.jsonStringOrNull(activity.requestor, "melrodex_id"))) {
                                detail.putExtra("currentUserIsRequestor", true);
                            }
                            // Request code 187 lets the host tell the comments screen's result
                            // apart in onActivityResult.
                            activity.startActivityForResult(detail, 187);

                            // Any exception while sending the TransactionCommentClicked event is
                            // swallowed; the comments screen has already been started by then.
                            try {
                                MelrodexApplication globalVariable = (MelrodexApplication) activity.getApplication();
                                String cid = globalVariable.prefs.getString("melrodex-cid", "");
                                MelrodexUtils.sendTrackingEvent(cid, activity, "TransactionCommentClicked", new JSONObject(), globalVariable.appServices);
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            });


        }

        /**
         * Sends a row tap to ExpenseActivity in one of three ways. A requestor tapping an
         * actionable expense gets the report view with request code 130. Otherwise a viewer with
         * editExpenseAll or editExpenseBehalf gets an edit-capable view with code 112, whose flags
         * depend on role and on who added the expense. Anyone else gets an admin view, also with
         * code 112.
         */
        @Override
        public void onClick(View v) {

            if (activity instanceof ReportPrivilegedActivity) {
                // The check reads getAdapterPosition while the intent reads getLayoutPosition; the
                // two differ only while adapter updates are still waiting for layout.
                if (((ReportPrivilegedActivity) activity).isRequestor
                        && transactions.get(getAdapterPosition()).isTakeAction()) {
                    TransactionModelNew tmn = transactions.get(getLayoutPosition());
                    Intent transaction = new Intent(activity, ExpenseActivity.class);
                    transaction.putExtra("report", true);
                    transaction.putExtra("split", ((ReportPrivilegedActivity) activity).isSplitAllowed);
                    transaction.putExtra("transaction", tmn);
                    activity.startActivityForResult(transaction, 130);
                } else {
                    if (((ReportPrivilegedActivity) activity).editExpenseAll || ((ReportPrivilegedActivity) activity).editExpenseBehalf) {
                        ((ReportPrivilegedActivity) activity).pageIndex = getLayoutPosition();
                        Intent transaction = new Intent(activity, ExpenseActivity.class);
                        transaction.putExtra("split", ((ReportPrivilegedActivity) activity).isSplitAllowed);
                        transaction.putExtra("user_id", ((ReportPrivilegedActivity) activity).reportDetail.getUser());
                        transaction.putExtra("container", "1");
                        transaction.putExtra("parent_id", ((ReportPrivilegedActivity) activity).reportDetail.getReport_id());
                        transaction.putExtra("transaction", transactions.get(getLayoutPosition()));
                        // For the requestor acting as employee, history reports open as admin.
                        // With editExpenseBehalf, an expense added by someone else opens as admin,
                        // and one added by the current user opens with Edit and EditALL. With only
                        // editExpenseAll, Edit is set. A null addedById in the behalf case adds no
                        // flag.
                        if (((ReportPrivilegedActivity) activity).isRequestor
                                && ((ReportPrivilegedActivity) activity).empAsActor) {
                            if (((ReportPrivilegedActivity) activity).isHistory) {
                                transaction.putExtra("admin", true);
                            } else if (((ReportPrivilegedActivity) activity).editExpenseBehalf) {
                                // The comparison uses the melrodex_id stored in preferences. An
                                // empty stored id matches no real addedById.
                                if (transactions.get(getLayoutPosition()).getAddedById() != null) {
                                    if (!transactions.get(getLayoutPosition()).getAddedById().equals(((EverythingDotMe) activity).prefs.getString("melrodex_id", "")))
                                        transaction.putExtra("admin", true);
                                    else {
                                        transaction.putExtra("Edit", true);
                                        if (((ReportPrivilegedActivity) activity).isRequestor) {
                                            transaction.putExtra("EditALL", true);
                                        }
                                    }
                                }
                            } else if (((ReportPrivilegedActivity) activity).editExpenseAll) {
                                transaction.putExtra("Edit", true);
                            }
                        } else if (!((ReportPrivilegedActivity) activity).isRequestor) {
                            if (((ReportPrivilegedActivity) activity).isHistory) {
                                transaction.putExtra("admin", true);
                            } else if (((ReportPrivilegedActivity) activity).editExpenseBehalf) {
                                if (transactions.get(getLayoutPosition()).getAddedById() != null) {
                                    if (transactions.get(getLayoutPosition()).getAddedById().equals(((EverythingDotMe) activity).prefs.getString("melrodex_id", ""))) {
                                        transaction.putExtra("Edit", true);
                                        if (((ReportPrivilegedActivity) activity).isRequestor) {
                                            transaction.putExtra("EditALL", true);
                                        }
                                    }
                                } else {
                                    transaction.putExtra("admin", true);
                                }
                            } else if (((ReportPrivilegedActivity) activity).editExpenseAll) {
                                transaction.putExtra("Edit", true);
                            }
                        }
                        // Both the editing launch and the admin launch below use request code 112.
                        activity.startActivityForResult(transaction, 112);
                    } else {
                        ((ReportPrivilegedActivity) activity).pendingCount = getLayoutPosition();
                        TransactionModelNew tmn = transactions.get(getLayoutPosition());
                        Intent transaction = new Intent(activity, ExpenseActivity.class);
                        transaction.putExtra("transaction", tmn);
                        transaction.putExtra("admin", true);
                        activity.startActivityForResult(transaction, 112);
                    }
                }
            }
        }
    }

    public class MoneyRequestViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleText;

        protected MoneyRequestViewHolder() {
            super(null);
        }

        /**
         * Opens MoneyRequestPrivilegedActivity with the report's money request id; it uses
         * startActivity, so no result comes back to the host. The host is cast to
         * ReportPrivilegedActivity without a check.
         */
        @Override
        public void onClick(View v) {
            Intent money = new Intent(activity, MoneyRequestPrivilegedActivity.class);
            money.putExtra("money", ((ReportPrivilegedActivity) activity).reportDetail.getRm_id());
            activity.startActivity(money);
        }
    }

    public class TrfViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView titleText;

        protected TrfViewHolder() {
            super(null);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * A report host gets the model's view type, which matches getHeaderId. Any other host gets the
     * position itself, giving each row its own type, so a recycled holder only returns to the
     * position it was made for.
     */
    @Override
    public int getItemViewType(int position) {

        if (!(activity instanceof ReportPrivilegedActivity))
            return position;
        return (transactions.get(position).getViewTrype());
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    /**
     * viewType is not read: each row is inflated from item_privileged_expense into an
     * ExpenseViewHolder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewholder;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_privileged_expense, parent, false);
        viewholder = new ExpenseViewHolder(view);

        return viewholder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        if (holder instanceof MoneyRequestViewHolder) {
            MoneyRequestViewHolder rholder = (MoneyRequestViewHolder) holder;
            rholder.titleText.setText("Money Request Attached");
            transactions.get(position).setAction("0");
        } else if (holder instanceof ExpenseViewHolder) {
            final ExpenseViewHolder rholder = (ExpenseViewHolder) holder;
            // Holders are recycled, so any view this branch leaves untouched still shows the last
            // row bound to it; for example, statusText keeps its old text when
            // getApproval_status() is null.
            final TransactionModelNew tmn = transactions.get(position);

            try {

                // Capitalises the first letter and lowercases the rest, so "ACME CAFE" becomes
                // "Acme cafe". A null or empty name makes the substring call throw, and the catch
                // shows the raw value instead.
                rholder.merchantText.setText(tmn.getPayee_merchant().substring(0, 1).toUpperCase() + tmn.getPayee_merchant().substring(1).toLowerCase());
            } catch (Exception e) {

                rholder.merchantText.setText(tmn.getPayee_merchant());
            }

            // View type 0 rows may get a delete icon, and any other type hides it. The listener
            // set here replaces the constructor's and deletes by the bind-time position. A host
            // that isn't a ReportPrivilegedActivity leaves the icon as the layout or the last bind
            // left it.
            if (tmn.getViewTrype() == 0) {
                if (activity instanceof ReportPrivilegedActivity) {
                    final ReportPrivilegedActivity reportActivity = (ReportPrivilegedActivity) activity;
                    if (reportActivity.isRequestor
                            && reportActivity.empAsActor
                            && reportActivity.canAddExpense) {
                        rholder.deleteImage.setVisibility(View.VISIBLE);
                        rholder.deleteImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                reportActivity.confirmDelete(position);
                            }
                        });
                    } else {
                        rholder.deleteImage.setVisibility(View.GONE);
                    }
                }
            } else {
                rholder.deleteImage.setVisibility(View.GONE);
            }

            // The first currency flagged as default in the organisation's list labels the amount;
            // if none is flagged, defaultCurrency stays null.
            ArrayList<CurrencyModel> currencies = ((MelrodexApplication) activity.getApplication()).getOrgCurrencies();
            CurrencyModel defaultCurrency = null;
            for (CurrencyModel model : currencies) {
                if (model.isDefaultCurrency()) {
                    defaultCurrency = model;
                    break;
                }
            }
            // blocking marks rows whose amount can't be edited from this screen, and it makes a
            // tap on the amount open the read-only dialog at the end. canCrossCheckCurrency stays
            // true when no organisation currency has the transaction's code, which sends the row
            // to the fallback rendering below.
            boolean blocking = false;
            boolean canCrossCheckCurrency = true;
            // Every currency whose code equals the transaction's currency renders the amount; if
            // several match, the last match's texts and listener remain.
            for (CurrencyModel model : currencies) {
                if (model.getCode().equals(tmn.getCurrency())) {
                    canCrossCheckCurrency = false;

                    // A white rounded box with a 2 px grey outline is drawn behind the amount.
                    GradientDrawable gd = new GradientDrawable(
                            GradientDrawable.Orientation.TOP_BOTTOM,
                            new int[]{Color.parseColor("#ffffff"), Color.parseColor("#ffffff")});
                    gd.setCornerRadius(5f);
                    gd.setStroke(2, activity.getResources().getColor(R.color.background_grey));


                    // The requestor acting as employee sees the claimed amount until the report is
                    // completed, and the approved amount after that. Everyone else sees the
                    // approved amount. The value is parsed as a float and shown with two decimals,
                    // so "12.5" becomes "12.50"; a null or non-numeric string throws out of this
                    // method.
                    String amt;
                    if ((((ReportPrivilegedActivity) activity).isRequestor
                            && ((ReportPrivilegedActivity) activity).empAsActor)) {
                        if (!((ReportPrivilegedActivity) activity).isCompleted) {
                            amt = String.format("%.2f", Float.parseFloat(tmn.getAmount()));
                        } else {
                            amt = String.format("%.2f", Float.parseFloat(tmn.getApproved_amount()));
                        }
                    } else {
                        amt = String.format("%.2f", Float.parseFloat(tmn.getApproved_amount()));
                    }

                    // The default currency's alpha code labels the amount when one exists,
                    // otherwise the matched currency's code does, giving for example "INR 12.50".
                    if (defaultCurrency != null) {
                        rholder.amountText.setText(defaultCurrency.getAlphaCode() + " " + amt);
                    } else {
                        rholder.amountText.setText(model.getAlphaCode() + " " + amt);
                    }

                    // When the transaction's currency differs from the default, currencyText shows
                    // the original amount in that currency, for example "USD 20" beside "INR
                    // 12.50". When the two match, it is cleared; with no default currency, it is
                    // left as it was.
                    try {

                        if (defaultCurrency != null) {
                            if (!defaultCurrency.getAlphaCode().equals(model.getAlphaCode())) {
                                rholder.currencyText.setText(model.getAlphaCode() + " " + tmn.getCurrency_amount());

                            } else {
                                rholder.currencyText.setText("");
                            }
                        }
                    } catch (Exception e) {

                    }


                    rholder.amountText.setBackground(gd);

                    // The amount is editable only when the row is actionable, the report isn't
                    // history, the host allows actions and part approval is on. A requestor then
                    // gets an info icon and dialog 162 with only Cancel, and an approver gets an
                    // edit icon and dialog 159 with Done and Cancel. Every other case shows the
                    // info icon and sets blocking.
                    if (tmn.isTakeAction()
                            && !((ReportPrivilegedActivity) activity).isHistory) {
                        if (!((ReportPrivilegedActivity) activity).noAction) {

                            if (((ReportPrivilegedActivity) activity).isPartApproval) {
                                if (((ReportPrivilegedActivity) activity).isRequestor) {
                                    rholder.amountText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                                            activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);
                                } else {
                                    rholder.amountText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                                            activity.getResources().getDrawable(R.drawable.ic_mode_edit_black_24dp), null);
                                }
                                // selectedPosition is set before the dialog opens so the host
                                // knows which row the dialog is about; position is the bind-time
                                // index captured by this listener.
                                rholder.amountText.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        ((ReportPrivilegedActivity) activity).selectedPosition = position;
                                        if (((ReportPrivilegedActivity) activity).isRequestor) {

                                            new CustomDialogBuilder(activity, 162, tmn.getPayee_merchant()
                                                    , null, R.layout.edittext_approval, false, "Cancel");
                                        } else {
                                            new CustomDialogBuilder(activity, 159, tmn.getPayee_merchant()
                                                    , null, R.layout.edittext_approval, "Done", "Cancel");
                                        }
                                    }
                                });
                            } else {
                                rholder.amountText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                                        activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);
                                blocking = true;
                            }


                        } else {
                            rholder.amountText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                                    activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);
                            blocking = true;
                        }

                    } else {
                        if (((ReportPrivilegedActivity) activity).isRequestor) {
                            if (defaultCurrency != null) {
                                rholder.amountText.setText(defaultCurrency.getAlphaCode() + " " + amt);
                            } else {
                                rholder.amountText.setText(model.getAlphaCode() + " " + amt);
                            }
                        }

                        rholder.amountText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                                activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);
                        blocking = true;
                    }

                }
            }
            // Fallback for a currency missing from the organisation list. The same amount, icon
            // and dialog rules apply, but without a default currency the bare number is shown, and
            // currencyText is not touched.
            if (canCrossCheckCurrency) {
                GradientDrawable gd = new GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        new int[]{Color.parseColor("#ffffff"), Color.parseColor("#ffffff")});
                gd.setCornerRadius(5f);
                gd.setStroke(2, activity.getResources().getColor(R.color.background_grey));


                String amt;
                if ((((ReportPrivilegedActivity) activity).isRequestor
                        && ((ReportPrivilegedActivity) activity).empAsActor)) {
                    if (!((ReportPrivilegedActivity) activity).isCompleted) {
                        amt = String.format("%.2f", Float.parseFloat(tmn.getAmount()));
                    } else {
                        amt = String.format("%.2f", Float.parseFloat(tmn.getApproved_amount()));
                    }
                } else {
                    amt = String.format("%.2f", Float.parseFloat(tmn.getApproved_amount()));
                }

                if (defaultCurrency != null) {
                    rholder.amountText.setText(defaultCurrency.getAlphaCode() + " " + amt);
                } else {
                    rholder.amountText.setText(amt);
                }




                rholder.amountText.setBackground(gd);

                // Same icon, dialog and blocking rules as in the matched-currency branch above.
                if (tmn.isTakeAction()
                        && !((ReportPrivilegedActivity) activity).isHistory) {
                    if (!((ReportPrivilegedActivity) activity).noAction) {

                        if (((ReportPrivilegedActivity) activity).isPartApproval) {
                            if (((ReportPrivilegedActivity) activity).isRequestor) {
                                rholder.amountText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                                        activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);
                            } else {
                                rholder.amountText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                                        activity.getResources().getDrawable(R.drawable.ic_mode_edit_black_24dp), null);
                            }
                            rholder.amountText.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ((ReportPrivilegedActivity) activity).selectedPosition = position;
                                    if (((ReportPrivilegedActivity) activity).isRequestor) {

                                        new CustomDialogBuilder(activity, 162, tmn.getPayee_merchant()
                                                , null, R.layout.edittext_approval, false, "Cancel");
                                    } else {
                                        new CustomDialogBuilder(activity, 159, tmn.getPayee_merchant()
                                                , null, R.layout.edittext_approval, "Done", "Cancel");
                                    }
                                }
                            });
                        } else {
                            rholder.amountText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                                    activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);
                            blocking = true;
                        }


                    } else {
                        rholder.amountText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                                activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);
                        blocking = true;
                    }

                } else {
                    if (((ReportPrivilegedActivity) activity).isRequestor) {
                        if (defaultCurrency != null) {
                            rholder.amountText.setText(defaultCurrency.getAlphaCode() + " " + amt);
                        } else {
                            rholder.amountText.setText(amt);
                        }
                    }

                    rholder.amountText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            activity.getResources().getDrawable(R.drawable.ic_info_black_24dp), null);
                    blocking = true;
                }
            }

            // For rows that can't be edited here, a tap on the amount stores the row in
            // selectedPosition and opens dialog 162 with only Cancel. When blocking is false, the
            // part-approval listener set above stays in place.
            if (blocking) {
                rholder.amountText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ReportPrivilegedActivity) activity).selectedPosition = position;
                        new CustomDialogBuilder(activity, 162, tmn.getPayee_merchant()
                                , null, R.layout.edittext_approval, false, "Cancel");

                    }
                });
            }


            // approval_status holds a JSON object with "name" and an optional "color_code". A
            // missing or empty color_code gives hint_grey, and a code Color.parseColor rejects
            // keeps the previous color. Malformed JSON or a missing name turns the text hint_grey
            // but keeps the old text.
            if (tmn.getApproval_status() != null) {
                try {
                    JSONObject approvalStatus = new JSONObject(tmn.getApproval_status());
                    rholder.statusText.setText(approvalStatus.getString("name"));
                    if (MelrodexUtils.jsonStringOrNull(approvalStatus, "color_code") == null
                            || MelrodexUtils.jsonStringOrNull(approvalStatus, "color_code").equals("")) {
                        rholder.statusText.setTextColor(activity.getResources().getColor(R.color.hint_grey));
                    } else {
                        try {
                            rholder.statusText.setTextColor(Color.parseColor(approvalStatus.getString("color_code")));
                        } catch (Exception e) {

                        }
                    }
                } catch (JSONException e) {
                    rholder.statusText.setTextColor(activity.getResources().getColor(R.color.hint_grey));
                }
            }
            if (tmn.getDescription() != null) {
                rholder.descriptionText.setText(tmn.getDescription());
            } else {
                rholder.descriptionText.setText("");
            }
            // category holds a JSON object whose "name" is shown; malformed JSON or a missing name
            // leaves the previous row's text. A null or empty value shows "Category : None".
            if (tmn.getCategory() != null && !tmn.getCategory().equals("")) {
                try {
                    JSONObject category = new JSONObject(tmn.getCategory());
                    rholder.categoryText.setText(category.getString("name"));
                } catch (JSONException e) {

                }
            } else {
                rholder.categoryText.setText("Category : None");
            }

            // Only the first bill URL is shown and opened. An empty array, a null or a malformed
            // value loads an empty URL into the image.
            rholder.transactionImage.setOnClickListener(null);
            // Clearing the listener and clickability first means a recycled row never opens an
            // earlier row's bill; setOnClickListener below makes the image clickable again.
            rholder.transactionImage.setClickable(false);
            if (tmn.getBill_urls() != null) {
                try {
                    final JSONArray billUrls = new JSONArray(tmn.getBill_urls());
                    String billUrl;
                    if (billUrls.length() > 0) {
                        billUrl = billUrls.getString(0);
                        ((EverythingDotMe) activity).loadImage2(billUrl, rholder.transactionImage);

                        // At tap time the listener reads the first URL again from the array it
                        // captured. A URL ending in "pdf" goes to PdfOpener. Any other URL opens
                        // ImageActivity with a shared-element transition from the tapped image,
                        // named by transition_expense_bill. An empty or null URL does nothing.
                        rholder.transactionImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    String billUrl = billUrls.getString(0);
                                    if (billUrl != null && !billUrl.isEmpty()) {
                                        if (!billUrl.endsWith("pdf")) {
                                            String transitionName = activity.getString(R.string.transition_expense_bill);
                                            ActivityOptionsCompat options =
                                                    ActivityOptionsCompat.makeSceneTransitionAnimation(activity, v, transitionName);
                                            Intent imaged = new Intent(activity, ImageActivity.class);
                                            imaged.putExtra("url", billUrl);
                                            ContextCompat.startActivity(activity, imaged, options.toBundle());
                                        } else {//case of pdf file
                                            PdfOpener.openPdf(activity, billUrl);
                                        }
                                    }
                                } catch (JSONException e) {

                                }
                            }
                        });
                    } else {
                        billUrl = "";
                        ((EverythingDotMe) activity).loadImage2(billUrl, rholder.transactionImage);
                    }
                } catch (JSONException e) {
                    ((EverythingDotMe) activity).loadImage2("", rholder.transactionImage);
                }
            } else {
                ((EverythingDotMe) activity).loadImage2("", rholder.transactionImage);
            }

            // The spinner is visible only for actionable rows outside history when the host allows
            // actions; otherwise it is INVISIBLE.
            rholder.actionSpinner.setVisibility(
                    tmn.isTakeAction()
                            && !((ReportPrivilegedActivity) activity).isHistory
                            && !((ReportPrivilegedActivity) activity).noAction ?
                            View.VISIBLE : View.INVISIBLE);
            if (rholder.actionSpinner.getVisibility() == View.VISIBLE) {
                // A new ArrayAdapter over the transaction's action labels is set only when that
                // list is non-null and non-empty.
                if (tmn.getActions() != null
                        && tmn.getActions().size() > 0) {
                    ArrayAdapter adapter = new ArrayAdapter(activity, android.R.layout.simple_spinner_dropdown_item, tmn.getActions());
                    rholder.actionSpinner.setAdapter(adapter);
                }
            }
            // Index 0 counts as no choice: it clears the action but leaves actionPos as it was. A
            // higher index stores the selected label and its index in the shared list, so the
            // choice survives recycling and the host can read it. It then sends a
            // ReportExpenseActionSelection tracking event, ignoring any failure. position is the
            // bind-time index.
            rholder.actionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    if (pos > 0) {
                        transactions.get(position).setAction((String) rholder.actionSpinner.getSelectedItem());
                        transactions.get(position).setActionPos(pos);
                        try {
                            JSONObject data = new JSONObject();
                            data.put("Action", (String) rholder.actionSpinner.getSelectedItem());
                            MelrodexApplication globalVariable = (MelrodexApplication) activity.getApplication();
                            String cid = globalVariable.prefs.getString("melrodex-cid", "");
                            MelrodexUtils.sendTrackingEvent(cid, activity, "ReportExpenseActionSelection", data, globalVariable.appServices);
                        } catch (Exception e) {

                        }
                    } else if (pos == 0) {
                        transactions.get(position).setAction(null);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            // Restores this row's stored index after the listener is attached, so a recycled
            // spinner shows this row's choice rather than the previous row's.
            rholder.actionSpinner.setSelection(transactions.get(position).getActionPos());

            // policyError and policyReportLevel are parsed the same way into one list. Each is a
            // JSON array of objects. From each object, only the first key's value is read: an
            // object whose values are objects holding "msg" and "notification". For example,
            // [{"p1":{"r1":{"msg":"Over limit","notification":"B"}}}] gives one blocking policy.
            // Entries without msg are skipped; a notification of "B" in any case is blocking, and
            // any other value is a warning.
            final ArrayList<PolicyModel> policies = new ArrayList<PolicyModel>();
            boolean isBlocking = false;
            try {
                if (tmn.getPolicyError() != null) {
                    try {
                        // Any exception in this list, such as a missing notification key or a
                        // value that isn't an object, stops its parsing; policies added before it
                        // stay in the list.
                        JSONArray warnings = new JSONArray(tmn.getPolicyError());
                        for (int i = 0; i < warnings.length(); i++) {
                            JSONObject item = warnings.getJSONObject(i);
                            JSONObject subItem = item.getJSONObject(String.valueOf(item.keys().next()));

                            Iterator<String> keys = subItem.keys();
                            while (keys.hasNext()) {
                                JSONObject currentSubItem = subItem.getJSONObject(keys.next());
                                String msg = MelrodexUtils.jsonStringOrNull(currentSubItem, "msg");
                                if (msg != null) {
                                    PolicyModel policy = new PolicyModel();
                                    policy.setMessage(msg);

                                    String notification = currentSubItem.getString("notification");
                                    if (notification != null && notification.equalsIgnoreCase("B")){
                                        isBlocking = true;
                                        policy.setType("B");
                                    } else {
                                        policy.setType("W");
                                    }
                                    policies.add(policy);

                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }

                if (tmn.getPolicyReportLevel() != null) {
                    try {
                        JSONArray warnings = new JSONArray(tmn.getPolicyReportLevel());
                        for (int i = 0; i < warnings.length(); i++) {
                            JSONObject item = warnings.getJSONObject(i);
                            JSONObject subItem = item.getJSONObject(String.valueOf(item.keys().next()));

                            Iterator<String> keys = subItem.keys();
                            while (keys.hasNext()) {
                                JSONObject currentSubItem = subItem.getJSONObject(keys.next());
                                String msg = MelrodexUtils.jsonStringOrNull(currentSubItem, "msg");
                                if (msg != null) {
                                    PolicyModel policy = new PolicyModel();
                                    policy.setMessage(msg);

                                    String notification = currentSubItem.getString("notification");
                                    if (notification != null && notification.equalsIgnoreCase("B")){
                                        isBlocking = true;
                                        policy.setType("B");
                                    } else {
                                        policy.setType("W");
                                    }
                                    policies.add(policy);

                                }
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            } catch (Exception e){

            }

            // With no policies, the icon is hidden. Otherwise the icon is the blocking variant if
            // any policy blocks, and the orange warning variant if not; isBlocking is copied into
            // a final local for the popup listener.
            if (policies.size() == 0) {
                rholder.policyImage.setVisibility(View.GONE);
            } else {
                rholder.policyImage.setVisibility(View.VISIBLE);
                rholder.policyImage.setImageDrawable(activity.getResources().getDrawable(isBlocking ? R.drawable.policy_violation_copy : R.drawable.policy_violation_orange));
                final boolean blockingPolicy = isBlocking;
                rholder.policyImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Each tap builds a new popup from the policies captured at bind time. Its
                        // white rounded background is outlined in the failure color when any
                        // policy blocks, and in logo_orange otherwise.
                        PopupWindow popupWindow = new PopupWindow(activity);

                        LayoutInflater layoutInflater
                                = (LayoutInflater) activity
                                .getApplicationContext()
                                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View popupView = layoutInflater.inflate(R.layout.layout_policy, null);

                        GradientDrawable gd = new GradientDrawable(
                                GradientDrawable.Orientation.TOP_BOTTOM,
                                new int[] {Color.parseColor("#ffffff") ,Color.parseColor("#ffffff")});
                        gd.setCornerRadius(5f);
                        gd.setStroke(2, blockingPolicy ? activity.getResources().getColor(R.color.failure) : activity.getResources().getColor(R.color.logo_orange));

                        popupWindow.setFocusable(true);
                        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
                        popupWindow.setContentView(popupView);
                        popupWindow.setBackgroundDrawable(gd);

                        LinearLayout viewPolicyLayout = (LinearLayout) popupView.findViewById(R.id.view_policy_layout);


                        viewPolicyLayout.setPadding((int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin_small),
                                (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin_small),
                                (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin_small),
                                (int) activity.getResources().getDimension(R.dimen.activity_horizontal_margin_small));
                            viewPolicyLayout.removeAllViews();

                        try {

                            // Blocking messages use the warning text style, and warnings use the
                            // info style; entries with a null message are skipped.
                            for (int i = 0; i < policies.size(); i++) {
                                PolicyModel policy = policies.get(i);
                                String msg = policy.getMessage();
                                if (msg != null) {
                                    TextView textView = new TextView(activity);
                                    textView.setText(msg);

                                    String type = policy.getType();
                                    if (type != null && type.equalsIgnoreCase("B")){
                                        textView.setTextAppearance(activity, R.style.MelrodexSmallWarningText);
                                    } else {
                                        textView.setTextAppearance(activity, R.style.MelrodexSmallInfoText);

                                    }

                                    viewPolicyLayout.addView(textView);
                                }
                            }

                            // The negative y offset moves the popup up from its default spot below
                            // the icon by the icon's height plus 20 px, so its top sits 20 px
                            // above the icon's top. Any exception while filling or showing it
                            // dismisses the popup.
                            popupWindow.showAsDropDown(rholder.policyImage, 0, -(rholder.policyImage.getHeight() + 20));

                        } catch (Exception e){
                            popupWindow.dismiss();

                        }

                    }
                });
            }
            // txn_date is shown exactly as stored, with no date formatting.
            rholder.timeText.setText(tmn.getTxn_date());

            // The comment icon is tinted black when the expense has comments and error_color when
            // it has none; SRC_ATOP keeps the icon's shape and replaces its color.
            rholder.commentImage.setColorFilter(tmn.isCommented() ? activity.getResources().getColor(R.color.black) : activity.getResources().getColor(R.color.error_color), PorterDuff.Mode.SRC_ATOP);
        } else {
            TrfViewHolder rholder = (TrfViewHolder) holder;
            rholder.titleText.setText("TRF Attached");
            transactions.get(position).setAction("0");
        }
    }
}
