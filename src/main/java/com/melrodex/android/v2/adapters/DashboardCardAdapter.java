/*
 * Fills the dashboard RecyclerView with cards, one for each integer code in cardTypes, and each
 * code picks both a layout and a holder subclass. getItemViewType hands the code itself to
 * RecyclerView, onCreateViewHolder turns codes 0 to 15 into holders, and onBindViewHolder picks
 * its branch by holder class. Bound text comes from public totals and counts on the hosting
 * DashBoardActivity. The Activity passed in is cast to DashBoardActivity on every bind and in
 * every click handler, so it must be one. Taps open other screens, mostly through
 * startActivityForResult with fixed request codes that the host's result handling receives.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.CardLoadsActivity;
import com.melrodex.android.v2.activity.CardLoadsHistoryActivity;
import com.melrodex.android.v2.activity.CreateTRFNew;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.EmployeesActivity;
import com.melrodex.android.v2.activity.MakeMoneyRequestActivity;
import com.melrodex.android.v2.activity.MoneyRequestsActivity;
import com.melrodex.android.v2.activity.ReportPrivilegedHistoryActivity;
import com.melrodex.android.v2.activity.ReportsPrivilegedActivity;
import com.melrodex.android.v2.activity.RequestMoneyPrivilegedHistoryActivity;
import com.melrodex.android.v2.activity.TRFPrivilegedActivity;
import com.melrodex.android.v2.activity.TrfPrivilegedHistoryActivity;

import java.util.ArrayList;

/**
 * Item count, view types and bound values all come from cardTypes and the host's fields, and the
 * adapter keeps no counts of its own. A card therefore shows new host values only after
 * RecyclerView binds it again.
 */
public class DashboardCardAdapter extends RecyclerView.Adapter<DashboardCardAdapter.DashboardCardHolder> {

    /**
     * Cards appear in list order, and each entry must be a card code from 0 to 15. A code may
     * repeat, which gives one card for each occurrence. The constructor stores the caller's list
     * reference, not a copy.
     */
    ArrayList<Integer> cardTypes;
    /**
     * Used to start activities. It is also cast to DashBoardActivity, both to read its fields and
     * to act as a click listener.
     */
    private Activity activity;

    public DashboardCardAdapter(Activity activity, ArrayList<Integer> cardTypes) {
        this.activity = activity;
        this.cardTypes = cardTypes;
    }

    /**
     * The cast runs on every call instead of once in the constructor. A host that is not a
     * DashBoardActivity therefore throws ClassCastException only when a card is bound or tapped,
     * not when the adapter is built.
     */
    private DashBoardActivity getDashboardActivity() {
        return (DashBoardActivity) activity;
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the card code itself means RecyclerView passes that code to
        // onCreateViewHolder. RecyclerView also only recycles a holder into a position with the
        // same code, so holder class and card code always agree at bind time.
        return cardTypes.get(position);
    }

    @Override
    public DashboardCardAdapter.DashboardCardHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each code maps to one layout and one holder class. Several codes share a layout: 6, 9,
        // 10 and 14 use card_privileged_trf, 7, 11 and 12 use card_privileged_report, and 5 and 13
        // use card_type_privileged_money_request. Cards that share a layout are told apart only by
        // holder class, which decides their text and click target.
        if (viewType == 0) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_type_transactions, parent, false);
            return new TransactionsCardHolder(layoutView);
        } else if (viewType == 1) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_type_reports, parent, false);
            return new ReportsCardHolder(layoutView);
        } else if (viewType == 2) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_type_melrodex_info, parent, false);
            return new MoneyRequestCardHolder(layoutView);
        } else if (viewType == 3) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_type_trf, parent, false);
            return new TrfCardHolder(layoutView);
        } else if (viewType == 4) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_employees, parent, false);
            return new EmployeesHolder(layoutView);
        } else if (viewType == 5) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_type_privileged_money_request, parent, false);
            return new MoneyRequestPendingHolder(layoutView);
        } else if (viewType == 6) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_privileged_trf, parent, false);
            return new PrivilegedTrfHolder(layoutView);
        } else if (viewType == 7) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_privileged_report, parent, false);
            return new PrivilegedReportHolder(layoutView);
        } else if (viewType == 8) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_ta_trf, parent, false);
            return new TaTrfHolder(layoutView);
        } else if (viewType == 9) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_privileged_trf, parent, false);
            return new TrfHistoryHolder(layoutView);
        } else if (viewType == 10) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_privileged_trf, parent, false);
            return new RequestHistoryHolder(layoutView);
        } else if (viewType == 11) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_privileged_report, parent, false);
            return new ReportHistoryHolder(layoutView);
        } else if (viewType == 12) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_privileged_report, parent, false);
            return new ReportPlaceholderHolder(layoutView);
        } else if (viewType == 13) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_type_privileged_money_request, parent, false);
            return new CardLoadsApprovalHolder(layoutView);
        } else if (viewType == 14) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_privileged_trf, parent, false);
            return new CardLoadsHistoryHolder(layoutView);
        } else if (viewType == 15) {
            View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_layout_pending_items, parent, false);
            return new PendingItemsHolder(layoutView);
        }
        // Only codes 0 to 15 get a holder, and any other value in cardTypes reaches this return.
        return null;
    }

    /**
     * Common base so that one adapter type can carry every card. Each card holder extends it
     * directly and none extends another, so exactly one instanceof branch in onBindViewHolder
     * matches any holder made here.
     */
    public class DashboardCardHolder extends RecyclerView.ViewHolder {

        public DashboardCardHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Card for code 0. Its two text views get their click handling from the host activity in
     * onBindViewHolder, not here.
     */
    public class TransactionsCardHolder extends DashboardCardHolder {

        public TextView allExpensesView;
        public TextView createExpenseView;

        public TransactionsCardHolder(View itemView) {
            super(itemView);
            allExpensesView = (TextView) itemView.findViewById(R.id.text_all_expenses);
            createExpenseView = (TextView) itemView.findViewById(R.id.text_create_expense);
        }
    }

    /**
     * Card for code 4. The whole card is clickable and opens EmployeesActivity with plain
     * startActivity, so no result comes back to the dashboard.
     */
    public class EmployeesHolder extends DashboardCardHolder implements OnClickListener {

        TextView titleView;
        TextView countView;

        public EmployeesHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_employee);
            countView = (TextView) itemView.findViewById(R.id.text_employee_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getDashboardActivity(), EmployeesActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Card for code 1. Like the code 0 card, its clicks are wired to the host activity during
     * binding.
     */
    public class ReportsCardHolder extends DashboardCardHolder {

        public TextView allReportsView;
        public TextView createReportView;

        public ReportsCardHolder(View itemView) {
            super(itemView);
            allReportsView = (TextView) itemView.findViewById(R.id.text_all_reports);
            createReportView = (TextView) itemView.findViewById(R.id.text_create);
        }
    }

    /**
     * Card for code 2. Both of its click listeners are created in onBindViewHolder.
     */
    public class MoneyRequestCardHolder extends DashboardCardHolder {

        public TextView allRequestsView;
        public TextView createRequestView;

        public MoneyRequestCardHolder(View itemView) {
            super(itemView);
            allRequestsView = (TextView) itemView.findViewById(R.id.text_all_money_request);
            createRequestView = (TextView) itemView.findViewById(R.id.text_create);
        }
    }

    /**
     * Card for code 3. The all-TRFs view clicks go to the host, and the create view gets its own
     * listener during binding.
     */
    public class TrfCardHolder extends DashboardCardHolder {

        public TextView allTrfView;
        public TextView createTrfView;

        public TrfCardHolder(View itemView) {
            super(itemView);
            allTrfView = (TextView) itemView.findViewById(R.id.text_all_trf);
            createTrfView = (TextView) itemView.findViewById(R.id.text_create_trf);
        }
    }

    /**
     * Card for code 5. A tap opens MoneyRequestsActivity with the has_role extra under request
     * code 35. CardLoadsApprovalHolder also uses 35, so the host cannot tell these two cards apart
     * by request code alone.
     */
    public class MoneyRequestPendingHolder extends DashboardCardHolder implements OnClickListener {

        TextView titleView;
        TextView countView;

        public MoneyRequestPendingHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_money_request);
            countView = (TextView) itemView.findViewById(R.id.text_money_request_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getDashboardActivity(), MoneyRequestsActivity.class);
            intent.putExtra("has_role", "has_role");
            activity.startActivityForResult(intent, 35);
        }
    }

    /**
     * Card for code 13. It uses the same layout, view ids, extra and request code 35 as code 5,
     * but opens CardLoadsActivity.
     */
    public class CardLoadsApprovalHolder extends DashboardCardHolder implements OnClickListener {

        TextView titleView;
        TextView countView;

        public CardLoadsApprovalHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_money_request);
            countView = (TextView) itemView.findViewById(R.id.text_money_request_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getDashboardActivity(), CardLoadsActivity.class);
            intent.putExtra("has_role", "has_role");
            activity.startActivityForResult(intent, 35);
        }
    }

    /**
     * Card for code 6. A tap opens TRFPrivilegedActivity under request code 48, and
     * TrfHistoryHolder (code 9) shares that request code.
     */
    public class PrivilegedTrfHolder extends DashboardCardHolder implements OnClickListener {

        TextView titleView;
        TextView countView;

        public PrivilegedTrfHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_trf);
            countView = (TextView) itemView.findViewById(R.id.text_trf_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getDashboardActivity(), TRFPrivilegedActivity.class);
            activity.startActivityForResult(intent, 48);
        }
    }

    /**
     * Card for code 9. It shares card_privileged_trf and request code 48 with code 6 but opens
     * TrfPrivilegedHistoryActivity.
     */
    public class TrfHistoryHolder extends DashboardCardHolder implements OnClickListener {

        TextView titleView;
        TextView countView;

        public TrfHistoryHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_trf);
            countView = (TextView) itemView.findViewById(R.id.text_trf_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getDashboardActivity(), TrfPrivilegedHistoryActivity.class);
            activity.startActivityForResult(intent, 48);
        }
    }

    /**
     * Card for code 10. It reuses the TRF layout and view ids but opens
     * RequestMoneyPrivilegedHistoryActivity under its own request code, 99.
     */
    public class RequestHistoryHolder extends DashboardCardHolder implements OnClickListener {

        TextView titleView;
        TextView countView;

        public RequestHistoryHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_trf);
            countView = (TextView) itemView.findViewById(R.id.text_trf_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getDashboardActivity(), RequestMoneyPrivilegedHistoryActivity.class);
            activity.startActivityForResult(intent, 99);
        }
    }

    /**
     * Card for code 14. It also reuses the TRF layout and view ids, and opens
     * CardLoadsHistoryActivity under request code 100.
     */
    public class CardLoadsHistoryHolder extends DashboardCardHolder implements OnClickListener {

        TextView titleView;
        TextView countView;

        public CardLoadsHistoryHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_trf);
            countView = (TextView) itemView.findViewById(R.id.text_trf_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getDashboardActivity(), CardLoadsHistoryActivity.class);
            activity.startActivityForResult(intent, 100);
        }
    }

    /**
     * Card for code 7. A tap opens ReportsPrivilegedActivity under request code 60, which
     * ReportHistoryHolder (code 11) also uses.
     */
    public class PrivilegedReportHolder extends DashboardCardHolder implements OnClickListener {

        TextView titleView;
        TextView countView;

        public PrivilegedReportHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_report);
            countView = (TextView) itemView.findViewById(R.id.text_report_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getDashboardActivity(), ReportsPrivilegedActivity.class);
            activity.startActivityForResult(intent, 60);
        }
    }

    /**
     * Card for code 11. It uses the same report layout and request code 60 as code 7 but opens
     * ReportPrivilegedHistoryActivity.
     */
    public class ReportHistoryHolder extends DashboardCardHolder implements OnClickListener {

        TextView titleView;
        TextView countView;

        public ReportHistoryHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_report);
            countView = (TextView) itemView.findViewById(R.id.text_report_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getDashboardActivity(), ReportPrivilegedHistoryActivity.class);
            activity.startActivityForResult(intent, 60);
        }
    }

    /**
     * Card for code 12, inflated from card_privileged_report.
     */
    public class ReportPlaceholderHolder extends DashboardCardHolder implements OnClickListener {

        public ReportPlaceholderHolder(View itemView) {
            super(itemView);
            TextView titleView = (TextView) itemView.findViewById(R.id.text_report);
            TextView countView = (TextView) itemView.findViewById(R.id.text_report_count);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Card for code 8. Its count and title are filled from the host's listCount during binding.
     */
    public class TaTrfHolder extends DashboardCardHolder implements OnClickListener {

        TextView titleView;
        TextView countView;

        public TaTrfHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.text_trf);
            countView = (TextView) itemView.findViewById(R.id.text_trf_count);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Card for code 15, inflated from aa_layout_pending_items.
     */
    public class PendingItemsHolder extends DashboardCardHolder {

        public PendingItemsHolder(View itemView) {
            super(itemView);
            LinearLayout listLayout = (LinearLayout) itemView.findViewById(R.id.list_item);
            TextView tvNoPending = (TextView) itemView.findViewById(R.id.text_no_pending);
        }
    }

    @Override
    public void onBindViewHolder(DashboardCardHolder holder, int position) {
        if (holder instanceof TransactionsCardHolder) {
            TransactionsCardHolder transactionHolder = (TransactionsCardHolder) holder;

            // The host activity is the listener for both the create and all-expenses views, so
            // both taps arrive in the activity's own onClick.
            transactionHolder.createExpenseView.setOnClickListener(getDashboardActivity());
            // A null total leaves the label as it was, for example the layout's own text on a
            // first bind. A total of 12 gives "ALL EXPENSES (12)".
            if (getDashboardActivity().expenseTotal != null)
                transactionHolder.allExpensesView.setText("ALL EXPENSES ("+getDashboardActivity().expenseTotal+")");
            transactionHolder.allExpensesView.setOnClickListener(getDashboardActivity());

        } else if (holder instanceof ReportsCardHolder) {
            ReportsCardHolder reportHolder = (ReportsCardHolder) holder;

            reportHolder.createReportView.setOnClickListener(getDashboardActivity());
            // The label puts the host's selectedWalletId in parentheses, and it is skipped while
            // that value is null.
            if (getDashboardActivity().selectedWalletId != null)
                reportHolder.allReportsView.setText("ALL REPORTS ("+getDashboardActivity().selectedWalletId+")");
            reportHolder.allReportsView.setOnClickListener(getDashboardActivity());

        } else if (holder instanceof MoneyRequestCardHolder) {
            MoneyRequestCardHolder moneyRequestCardHolder = (MoneyRequestCardHolder) holder;

            // Unlike the other total labels, this label is set on every bind, with
            // pendingApprovalCount in the parentheses.
            moneyRequestCardHolder.allRequestsView.setText("ALL ADVANCE REQUESTS ("+getDashboardActivity().pendingApprovalCount+")");
            // New anonymous listeners are created on each bind and replace whatever an earlier
            // bind set on a recycled holder. This one opens MoneyRequestsActivity without the
            // has_role extra and without waiting for a result, unlike the code 5 card.
            moneyRequestCardHolder.allRequestsView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getDashboardActivity(), MoneyRequestsActivity.class);
                    activity.startActivity(intent);
                }
            });

            moneyRequestCardHolder.createRequestView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Request code 19 is shared with the create-TRF button below, so the host sees
                    // both screens' results under one code.
                    Intent intent = new Intent(activity, MakeMoneyRequestActivity.class);
                    activity.startActivityForResult(intent,19);
                }
            });
        } else if (holder instanceof TrfCardHolder) {
            TrfCardHolder trfCardHolder = (TrfCardHolder) holder;

            // Same null rule as the expense total: a null trfTotal keeps the current text, and 4
            // gives "ALL TRFs (4)".
            if (getDashboardActivity().trfTotal != null)
                trfCardHolder.allTrfView.setText("ALL TRFs ("+getDashboardActivity().trfTotal+")");
            trfCardHolder.allTrfView.setOnClickListener(getDashboardActivity());

            trfCardHolder.createTrfView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, CreateTRFNew.class);
                    // Opens the TRF form with the action extra set to create, under request code
                    // 19.
                    intent.putExtra("action", "create");
                    activity.startActivityForResult(intent,19);
                }
            });
        } else if (holder instanceof EmployeesHolder) {
            EmployeesHolder employeesHolder = (EmployeesHolder) holder;
            // Appending an empty string turns the number into text. Passing a bare int to setText
            // would instead be read as a string resource id.
            employeesHolder.countView.setText(getDashboardActivity().employeeCount+"");

            // A count of 0 gives "Employee" and any positive count gives "Employees". Every count
            // branch below picks its title by the same rule.
            if(getDashboardActivity().employeeCount > 0) {
                employeesHolder.titleView.setText("Employees");
            } else {
                employeesHolder.titleView.setText("Employee");
            }
        } else if (holder instanceof MoneyRequestPendingHolder) {
            // Each count card reads its own host field: code 5 reportCount, 13 noteCount, 6
            // selectedIndex, 9 advanceCount, 10 claimCount, 14 attachmentCount, 7 approvalCount,
            // 11 otherCount and 8 listCount. Changing which number a card shows means changing the
            // field read in its branch.
            MoneyRequestPendingHolder moneyRequestPendingHolder = (MoneyRequestPendingHolder) holder;
            moneyRequestPendingHolder.countView.setText(getDashboardActivity().reportCount+"");

            if(getDashboardActivity().reportCount > 0) {
                moneyRequestPendingHolder.titleView.setText("Advance Requests Pending");
            } else {
                moneyRequestPendingHolder.titleView.setText("Advance Request Pending");
            }
        } else if (holder instanceof CardLoadsApprovalHolder) {
            CardLoadsApprovalHolder cardLoadsApprovalHolder = (CardLoadsApprovalHolder) holder;
            // For example, a noteCount of 3 shows "3" under "Card Loads Approval Pending", while 0
            // shows "0" under the singular title.
            cardLoadsApprovalHolder.countView.setText(getDashboardActivity().noteCount+"");

            if(getDashboardActivity().noteCount > 0) {
                cardLoadsApprovalHolder.titleView.setText("Card Loads Approval Pending");
            } else {
                cardLoadsApprovalHolder.titleView.setText("Card Load Approval Pending");
            }
        } else if (holder instanceof PrivilegedTrfHolder) {
            PrivilegedTrfHolder trfPendingHolder = (PrivilegedTrfHolder) holder;
            // selectedIndex supplies both the count text and the title choice, so a value of 2
            // gives "2" with "TRFs Pending".
            trfPendingHolder.countView.setText(getDashboardActivity().selectedIndex+"");

            if(getDashboardActivity().selectedIndex > 0) {
                trfPendingHolder.titleView.setText("TRFs Pending");
            } else {
                trfPendingHolder.titleView.setText("TRF Pending");
            }
        }else if (holder instanceof TrfHistoryHolder) {
            TrfHistoryHolder trfHistoryHolder = (TrfHistoryHolder) holder;
            // advanceCount decides both the shown number and whether the history title is plural.
            trfHistoryHolder.countView.setText(getDashboardActivity().advanceCount+"");

            if(getDashboardActivity().advanceCount > 0) {
                trfHistoryHolder.titleView.setText("Travel Request Forms History");
            } else {
                trfHistoryHolder.titleView.setText("Travel Request Form History");
            }
        } else if (holder instanceof RequestHistoryHolder) {
            RequestHistoryHolder requestHistoryHolder = (RequestHistoryHolder) holder;
            // claimCount drives this card the same way, and 0 gives "Advance Request History".
            requestHistoryHolder.countView.setText(getDashboardActivity().claimCount+"");

            if(getDashboardActivity().claimCount > 0) {
                requestHistoryHolder.titleView.setText("Advance Requests History");
            } else {
                requestHistoryHolder.titleView.setText("Advance Request History");
            }
        } else if (holder instanceof CardLoadsHistoryHolder) {
            CardLoadsHistoryHolder cardLoadsHistoryHolder = (CardLoadsHistoryHolder) holder;
            // attachmentCount drives this card's count and title.
            cardLoadsHistoryHolder.countView.setText(getDashboardActivity().attachmentCount+"");

            if(getDashboardActivity().attachmentCount > 0) {
                cardLoadsHistoryHolder.titleView.setText("Card Loads Approval History");
            } else {
                cardLoadsHistoryHolder.titleView.setText("Card Load Approval History");
            }
        } else if (holder instanceof PrivilegedReportHolder) {
            PrivilegedReportHolder reportPendingHolder = (PrivilegedReportHolder) holder;
            // approvalCount drives this card, so 5 shows "5" with "Reports Pending".
            reportPendingHolder.countView.setText(getDashboardActivity().approvalCount+"");

            if(getDashboardActivity().approvalCount > 0) {
                reportPendingHolder.titleView.setText("Reports Pending");
            } else {
                reportPendingHolder.titleView.setText("Report Pending");
            }
        }  else if (holder instanceof ReportHistoryHolder) {
            ReportHistoryHolder reportHistoryHolder = (ReportHistoryHolder) holder;

            // otherCount drives both this card's number and its singular or plural title.
            reportHistoryHolder.countView.setText(getDashboardActivity().otherCount+"");
            if(getDashboardActivity().otherCount > 0) {
                reportHistoryHolder.titleView.setText("Reports History");
            } else {
                reportHistoryHolder.titleView.setText("Report History");
            }
        }  else if (holder instanceof TaTrfHolder) {
            TaTrfHolder taTrfHolder = (TaTrfHolder) holder;
            // listCount drives this card, so 0 shows "0" with "Travel Booking Pending".
            taTrfHolder.countView.setText(getDashboardActivity().listCount+"");
            if(getDashboardActivity().listCount > 0) {
                taTrfHolder.titleView.setText("Travel Bookings Pending");
            } else {
                taTrfHolder.titleView.setText("Travel Booking Pending");
            }
        } else if (holder instanceof PendingItemsHolder) {

        }
    }

    @Override
    public int getItemCount() {
        // One card for each list entry, duplicates included, so an empty list shows no cards.
        return cardTypes.size();
    }
}
