/*
 * Binds a mixed list of dashboard items into a RecyclerView, using each item's type to pick a view
 * holder: grid cards that open list or create screens, a running trip timer, message and min-KYC
 * banners, a dismissible payment-request bar, a wallets card and an invisible placeholder.
 * onCreateViewHolder maps the type to a layout and onBindViewHolder fills it. The wallets card
 * waits for a layout pass, then lays out up to two card slots side by side with separators. The
 * adapter shares its item list with the host and removes from it when a payment request is
 * dismissed. The host fragment must be an EmployeeHomeFragment, because the adapter reads its
 * wallets and preferences.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.CalenderActivity;
import com.melrodex.android.v2.activity.CreateReportActivity;
import com.melrodex.android.v2.activity.CreateTRFNew;
import com.melrodex.android.v2.activity.MakeMoneyRequestActivity;
import com.melrodex.android.v2.activity.MoneyRequestsActivity;
import com.melrodex.android.v2.activity.ReportsNewActivity;
import com.melrodex.android.v2.activity.TRFsNewActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;
import com.melrodex.android.v2.activity.UPITransactionsActivity;
import com.melrodex.android.v2.fragments.EmployeeHomeFragment;
import app.core.common.logging.AppLogger;
import com.melrodex.models.CardModel;
import com.melrodex.models.ItemModel;
import com.melrodex.models.WalletModel;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;

public class DashboardAdapter extends RecyclerView.Adapter {
    /**
     * Kept by reference from the caller; getItemCount and getItemViewType read it directly, and
     * the payment-request dismiss removes from it in place.
     */
    ArrayList<ItemModel> items;
    /**
     * Opened from the location-service preferences file; the trip card reads its start time and
     * stop flag from here.
     */
    SharedPreferences prefs;
    /**
     * Set through setCardListener; taps on the min-KYC banner and the grid's type 12 are forwarded
     * to it with code 12, and nothing happens while it is null.
     */
    EmployeeHomeFragment.HomeListener cardClickListener;
    private Fragment fragment;

    /**
     * Receives the wallets card taps and the payment-request bar taps and dismissals.
     */
    private DashboardListener listener;

    /**
     * Callbacks from the wallets card and the payment-request bar back to the host.
     */
    public interface DashboardListener {

        void onWalletClick(RecyclerView.ViewHolder holder, int position);

        void onDefaultWalletClick();

        void onPaymentRequestClick();

        void onPaymentRequestDismiss();
    }


    /**
     * The fragment must already be attached, because its context opens the preferences file here.
     */
    public DashboardAdapter(Fragment fragment, ArrayList<ItemModel> items, DashboardListener listener) {
        this.items = items;
        this.fragment = fragment;
        prefs = fragment.getContext().getSharedPreferences("pref_location_service", Context.MODE_PRIVATE);
        this.listener = listener;
    }

    /**
     * Reads the host's wallets, puts defaults first and registers a one-time global layout
     * listener that draws the slots once walletsLayout has a width. Returns early, leaving the
     * layout as it was, when the fragment is detached or there are no wallets.
     */
    private void drawWallets(WalletsViewHolder holder) {
        if (fragment.getActivity() == null) return;

        // This cast requires the host fragment to be an EmployeeHomeFragment.
        final ArrayList<WalletModel> wallets = ((EmployeeHomeFragment) fragment).wallets;
        if (wallets.size() == 0) return;

        // Default wallet goes first
        final ArrayList<WalletModel> sorted = new ArrayList<>();
        // Each default wallet is inserted at index 0. With A (default), B, C (default) the order
        // becomes C, A, B: defaults in reverse input order, then the rest in input order.
        // isDefault is a string compared with "true" ignoring case.
        for (int i = 0; i < wallets.size(); i++) {
            if (wallets.get(i).isDefault().equalsIgnoreCase("true"))
                sorted.add(0, wallets.get(i));
            else
                sorted.add(wallets.get(i));
        }
        final LayoutInflater inflater = fragment.getLayoutInflater();
        ViewTreeObserver viewTreeObserver = holder.walletsLayout.getViewTreeObserver();
        final int maxWallets = 3;
        final int walletCount = Math.min(sorted.size(), maxWallets);
        // Slots can only be measured once the layout has its width
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Failures while drawing, including the fragment cast inside drawWalletSlots, are
                // logged instead of thrown, so the layout pass carries on.
                try {

                    drawWalletSlots(holder.walletsLayout, inflater, sorted);

                } catch (Exception e) {
                    AppLogger.getInstance(fragment.getContext()).log("calcWidthAndDraw: " + e.getMessage(), AppLogger.LogLevel.ERROR, "EmpHomeAdap");
                }
                // Removed after the first pass so later layout passes don't redraw the slots; each
                // bind registers a fresh listener.
                holder.walletsLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own type is the view type, so onCreateViewHolder's mapping decides which
        // holder each item gets.
        return items.get(position).getType();
    }

    /**
     * Draw cards/wallets in layout
     */
    public void drawWalletSlots(RelativeLayout wLayout, LayoutInflater inflater, ArrayList<WalletModel> wallets) {
        // Clears slots from an earlier draw, since the slots are redrawn on every bind.
        wLayout.removeAllViews();

        ArrayList<CardModel> cardList;
        // Cards come from the application object and are filtered by CardModel.getValidCards. Any
        // failure is logged and returns with the layout empty, because removeAllViews has already
        // run.
        try {
            MelrodexApplication application = (MelrodexApplication) fragment.getContext().getApplicationContext();
            cardList = CardModel.getValidCards(application.getCardList());
        } catch (Exception e) {
            AppLogger.getInstance(fragment.getContext()).log("cards/wallets draw ex:" + e.getMessage(), AppLogger.LogLevel.ERROR, "EmpHomeAdap");
            return;
        }
        // Usable width is the layout's measured width less 16dp; before a layout pass getWidth is
        // 0, which is why this runs from the layout listener.
        int maxWidth = wLayout.getWidth() - MelrodexUtils.dpToPx(16);
        final int maxStaticCards = 2;
        // At most two cards are considered; with one valid card only one slot is measured and
        // drawn.
        int cardStaticCount = Math.min(maxStaticCards, cardList.size());
        int cardDynamicCount;

        int[] widths = new int[cardStaticCount];
        int sum = 0;
        int maxWalletNameTextWidth = 0;
        int maxAmountTextWidth = 0;
        int maxDigitTextWidth = 0;
        ImageView dummyImageView;

        // A stored currency of inr, in any case, becomes the symbol from MelrodexUtils; any other
        // stored value, including the empty default, is shown as stored before the balance.
        String currency = ((EmployeeHomeFragment) fragment).melrodexPrefs.getString("defaultCurrency", "");
        if (currency.equalsIgnoreCase("inr")) {
            currency = MelrodexUtils.getCurrencySymbol(fragment.getContext());
        }

        // This slot view is inflated once and reused only for measuring; it is never added to the
        // layout.
        RelativeLayout wallet = (RelativeLayout) inflater.inflate(R.layout.aa_layout_wallet_slot, null);
        for (int i = 0; i < cardStaticCount; i++) {

            TextView tv_card = wallet.findViewById(R.id.tv_card_num);
            tv_card.setText("xxxx " + cardList.get(i).getDigits());

            // A card whose default wallet is not in the list keeps width 0 in widths.
            WalletModel w = findWalletById(cardList.get(i).getDefaulWalletId(), wallets);
            if (w != null) {
                TextView tv_wallet = wallet.findViewById(R.id.tv_wallet_name);
                tv_wallet.setText(w.getWallet_name());

                TextView tv_amount = wallet.findViewById(R.id.tv_amount);
                tv_amount.setText(currency + " " + w.getBalance());

                // Each row is measured with its width capped at maxWidth.
                maxDigitTextWidth = measureTextWidth(tv_card.getText().toString(), maxWidth, tv_card);
                maxWalletNameTextWidth = measureTextWidth(tv_wallet.getText().toString(), maxWidth, tv_wallet);
                maxAmountTextWidth = measureTextWidth(tv_amount.getText().toString(), maxWidth, tv_amount);

                dummyImageView = wallet.findViewById(R.id.iv_card);
                // Slot width is the widest of its rows. With digits 80px, icon 40px, name 100px
                // and amount 90px it is max(max(120, 100), 90) = 120px.
                int cardWidth = Math.max(maxDigitTextWidth + dummyImageView.getDrawable().getIntrinsicWidth(),
                        maxWalletNameTextWidth);
                widths[i] = Math.max(cardWidth,
                        maxAmountTextWidth);
            }
        }

        // Calculate Sum of all individualWidth
        for (int i = 0; i < cardStaticCount; i++) {
            sum = sum + widths[i];
        }
        // cards/wallets don't fit: drop the last one and recalculate sum
        if (sum >= maxWidth) {
            // Only the last card is dropped. With widths 200 and 180 and maxWidth 340, the sum 380
            // doesn't fit, so one slot is drawn and sum becomes 200. With a single card that
            // doesn't fit, no slot is drawn.
            cardDynamicCount = cardStaticCount - 1;
            sum = 0;
            for (int i = 0; i < cardStaticCount - 1; i++) {
                sum = sum + widths[i];
            }
        } else {
            cardDynamicCount = cardStaticCount;
        }

        // Free space left after the slots and two 1dp allowances for separators. With maxWidth
        // 340, sum 200 and 1dp equal to 2px it is 136px.
        int leftMargin = maxWidth - sum - 2 * MelrodexUtils.dpToPx(1);


        // Dynamically Draw card/wallets
        int avgleftMargin = leftMargin / 2;

        // Holds the separator drawn after slot i, so that slot i+1 can be placed to its right.
        View[] vwarray = new View[cardDynamicCount];
        for (int i = 0; i < cardDynamicCount; i++) {
            wallet = (RelativeLayout) inflater.inflate(R.layout.aa_layout_wallet_slot, null);

            // Slot IDs start at 50 and separator IDs at 10, so the RIGHT_OF rules can name each
            // view within this layout.
            wallet.setId(i + 50);

            TextView tv_card = wallet.findViewById(R.id.tv_card_num);
            tv_card.setText("xxxx " + cardList.get(i).getDigits());

            WalletModel w = findWalletById(cardList.get(i).getDefaulWalletId(), wallets);
            if (w != null) {
                TextView tv_wallet = wallet.findViewById(R.id.tv_wallet_name);
                tv_wallet.setText(w.getWallet_name());

                TextView tv_amount = wallet.findViewById(R.id.tv_amount);
                tv_amount.setText(currency + " " + w.getBalance());

            }

            // Layout Parameters
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            final View vw = inflater.inflate(R.layout.aa_layout_separator, null);
            vw.setId(i + 10);

            // The last slot gets no right margin, so the row ends at its edge.
            if (i < cardDynamicCount - 1) {
                params.rightMargin = avgleftMargin;
            }

            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            // The separator is a 1dp by 60dp line placed right of its own slot and bottom-aligned
            // like the slots.
            params1.rightMargin = avgleftMargin;
            params1.addRule(RelativeLayout.RIGHT_OF, wallet.getId());
            params1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params1.height = MelrodexUtils.dpToPx(60);
            params1.width = MelrodexUtils.dpToPx(1);

            if (i > 0) {
                // Slots after the first sit right of the previous separator, which exists because
                // every slot except the last gets one.
                params.addRule(RelativeLayout.RIGHT_OF, vwarray[i - 1].getId());
                Log.e("rightOfId", vwarray[i - 1].getId() + ",");
            }


            wLayout.addView(wallet, params);
            // Separators go only between slots, so vwarray's last entry stays null.
            if (i < cardDynamicCount - 1) {
                wLayout.addView(vw, params1);
                vwarray[i] = vw;
            }
        }

        wLayout.invalidate();
    }

    /**
     * Linear search by wallet ID, ignoring case. Returns the first match or null; an empty list
     * always gives null.
     */
    public WalletModel findWalletById(String wId, ArrayList<WalletModel> wallets) {
        for (WalletModel w : wallets) {
            if (w.getWallet_id().equalsIgnoreCase(wId))
                return w;
        }
        return null;
    }

    /**
     * Puts the text on the given view, measures it with width at most maxWidth and unbounded
     * height, and returns the measured width, so text wider than maxWidth reports maxWidth. The
     * view keeps the measured text afterwards.
     */
    public int measureTextWidth(String text, int maxWidth, TextView textView) {

        textView.setText(text, TextView.BufferType.SPANNABLE);
        textView.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return textView.getMeasuredWidth();
    }

    /**
     * Clicks read the field at click time, so the listener can be set after the adapter is built.
     */
    public void setCardListener(EmployeeHomeFragment.HomeListener listener) {
        this.cardClickListener = listener;
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HomeGridViewHolder) {
            // Grid cards set their counts, icon, string tags and add action by item type. An
            // exception while binding is caught and leaves the card as far as binding got.
            try {

                HomeGridViewHolder viewHolder = ((HomeGridViewHolder) holder);
                ItemModel item = items.get(position);
                // Calendar cards (type 0) hide both counts, and further down the add button too.
                if (item.getType() == 0) {
                    viewHolder.savedText.setVisibility(View.INVISIBLE);
                    viewHolder.addButton.setTag("Add Calendar");
                    viewHolder.rootLayout.setTag("Calendar");
                    viewHolder.dummyImage.setTag("Calendar");

                } else if (item.getType() == 4) {
                    viewHolder.savedText.setVisibility(View.VISIBLE);
                    viewHolder.savedText.setText("Pending: " + item.getSaved());
                    viewHolder.addButton.setTag("Add Money Request");
                    viewHolder.rootLayout.setTag("Money Request");
                } else {
                    viewHolder.savedText.setVisibility(View.VISIBLE);
                    viewHolder.savedText.setText("Pending: " + Integer.toString(item.getSaved()));
                }
                // Every type except the calendar shows Submitted from getHistory next to Pending
                // from getSaved.
                if (item.getType() != 0) {
                    viewHolder.historyText.setVisibility(View.VISIBLE);
                    viewHolder.historyText.setText("Submitted: " + Integer.toString(item.getHistory()));
                } else {
                    viewHolder.historyText.setVisibility(View.INVISIBLE);
                }

                if (item.getType() == 0) {
                    if (fragment.getActivity() != null) {
                        viewHolder.dummyImage.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.calendar_home));
                        viewHolder.addButton.setTag("Add Calendar");
                        viewHolder.rootLayout.setTag("Calendar");
                        viewHolder.dummyImage.setTag("Calendar");
                    }

                    viewHolder.header.setText("Calender Events");
                    viewHolder.addButton.setVisibility(View.INVISIBLE);

                } else {
                    viewHolder.addButton.setVisibility(View.VISIBLE);
                    if (item.getType() == 4) {
                        if (fragment.getActivity() != null) {
                            viewHolder.dummyImage.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.aa_advance_requests_logo));
                            viewHolder.dummyImage.setTag("Money Request");
                        }

                        viewHolder.header.setText("Advance Request");
                        // Add actions start through the fragment, so results come back to its
                        // onActivityResult. Codes are 114 advance request, 110 expense, 46 TRF and
                        // 111 report, the same codes used when the card itself is tapped.
                        viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (fragment.getActivity() != null) {
                                    Intent intent = new Intent(fragment.getActivity(), MakeMoneyRequestActivity.class);
                                    fragment.startActivityForResult(intent, 114);
                                }
                            }
                        });
                    } else if (item.getType() == 1) {
                        if (fragment.getActivity() != null) {
                            viewHolder.dummyImage.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.aa_expense_logo));
                            viewHolder.dummyImage.setTag("Expense");
                        }

                        viewHolder.addButton.setTag("Add Expense");
                        viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (fragment.getActivity() != null) {
                                    Intent intent = new Intent(fragment.getActivity(), AddExpenseActivity.class);
                                    fragment.startActivityForResult(intent, 110);
                                }
                            }
                        });
                        viewHolder.addButton.setTag("Add Expense");
                        viewHolder.rootLayout.setTag("Expense");
                    } else if (item.getType() == 3) {
                        if (fragment.getActivity() != null) {
                            viewHolder.dummyImage.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.aa_travel_logo));
                            viewHolder.dummyImage.setTag("TRF");
                        }
                        viewHolder.addButton.setTag("Add TRF");
                        viewHolder.rootLayout.setTag("TRF");
                        viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (fragment.getActivity() != null) {
                                    Intent intent = new Intent(fragment.getActivity(), CreateTRFNew.class);
                                    fragment.startActivityForResult(intent, 46);
                                }
                            }
                        });
                    } else if (item.getType() == 2) {
                        if (fragment.getActivity() != null) {
                            viewHolder.dummyImage.setImageDrawable(fragment.getActivity().getResources().getDrawable(R.drawable.aa_reports_logo));
                            viewHolder.dummyImage.setTag("Report");
                        }
                        viewHolder.addButton.setTag("Add Report");
                        viewHolder.rootLayout.setTag("Report");
                        viewHolder.addButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (fragment.getActivity() != null) {
                                    Intent intent = new Intent(fragment.getActivity(), CreateReportActivity.class);
                                    fragment.startActivityForResult(intent, 111);
                                }
                            }
                        });
                    } else if (item.getType() == 5) {
                        viewHolder.historyText.setVisibility(View.VISIBLE);
                        viewHolder.historyText.setText("00:00:00");
                        viewHolder.savedText.setVisibility(View.GONE);
                        viewHolder.addButton.setVisibility(View.GONE);

                    } else if (item.getType() == 9) {
                        // UPI cards (type 9) relabel the counts as pending and failed from string
                        // resources, hide the add button, and open UPITransactionsActivity on tap
                        // without expecting a result.
                        viewHolder.savedText.setVisibility(View.VISIBLE);
                        viewHolder.historyText.setVisibility(View.VISIBLE);

                        viewHolder.savedText.setText(fragment.getString(R.string.title_pending) + ": " + item.getSaved());
                        viewHolder.historyText.setText(fragment.getString(R.string.title_failed)+ ": " + item.getHistory());

                        viewHolder.addButton.setVisibility(View.GONE);
                        viewHolder.dummyImage.setImageDrawable(fragment.getResources().getDrawable(R.drawable.aa_upi_logo));
                        viewHolder.dummyImage.setTag("UPIExpense");


                        viewHolder.rootLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(fragment.getContext(), UPITransactionsActivity.class);
                                fragment.startActivity(intent);
                            }
                        });

                    }
                }
                // The item's heading replaces the fixed headers set in the branches above.
                viewHolder.header.setText(item.getHeading());

            } catch (Exception e) {
            }
        } else if (holder instanceof TripViewHolder) {

            final TripViewHolder trip = (TripViewHolder) holder;
            trip.rootLayout.setTag("Auto Mileage");

            // Start time is read again on each bind, with 0 when nothing is stored.
            trip.startTime = prefs.getLong("pref_key_duration", 0L);
            trip.chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    // Elapsed time is wall-clock now minus the chronometer base, so the stored
                    // start is read as a System.currentTimeMillis value. For example, 3725 seconds
                    // gives 1 hour, 2 minutes and 5 seconds.
                    trip.elapsedSeconds = (System.currentTimeMillis() - chronometer.getBase()) / 1000;
                    trip.seconds = trip.elapsedSeconds % 60;
                    trip.minutes = (trip.elapsedSeconds / 60) % 60;
                    // Hours are not wrapped, so a 30-hour trip shows 30 Hrs.
                    trip.hours = (trip.elapsedSeconds / 60) / 60;

                    // On every tick this text replaces the chronometer's own display, e.g. 01 Hrs
                    // 02 Mins 05 Secs.
                    chronometer.setText(String.format("%02d", trip.hours) + " Hrs " + String
                            .format("%02d", trip.minutes) + " Mins " + String
                            .format("%02d", trip.seconds) + " Secs ");
                }
            });
            trip.chronometer.setBase(trip.startTime);
            trip.chronometer.start();
        } else if (holder instanceof MessageViewHolder) {
            MessageViewHolder messagehHolder = (MessageViewHolder) holder;
            final int pos = position;
            messagehHolder.messageText.setText(items.get(pos).getHeading());
        } else if (holder instanceof PaymentRequestViewHolder) {
            PaymentRequestViewHolder paymentHolder = (PaymentRequestViewHolder) holder;
            final int pos = position;
            // The payment bar shows getPaymentRequestMessage, not the heading.
            paymentHolder.messageText.setText(items.get(pos).getPaymentRequestMessage());
        } else if (holder instanceof WalletsViewHolder) {

            final WalletsViewHolder walletvHolder = (WalletsViewHolder) holder;
            // Shown before drawing; the slots themselves appear only after the next layout pass.
            walletvHolder.walletsLayout.setVisibility(View.VISIBLE);

            drawWallets(walletvHolder);

        } else if (holder instanceof MinKycViewHolder) {
            MinKycViewHolder minKycViewHolder = (MinKycViewHolder) holder;
            minKycViewHolder.messageText.setText(items.get(position).getHeading());
        } else {
            // Any holder not matched above is the empty placeholder, hidden with GONE so it takes
            // no space.
            EmptyViewHolder vh = (EmptyViewHolder) holder;
            vh.itemView.setVisibility(View.GONE);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // View types: 5 trip timer, 8 message, 10 payment-request bar, 11 wallets card, -1
        // placeholder, 12 min-KYC banner. Every other type, such as the grid's 0 to 4 and 9, gets
        // a grid card.
        if (viewType == 5) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_layout_item_trip_grid, parent, false);
            TripViewHolder vh = new TripViewHolder(v);
            return vh;
        } else if (viewType == 8) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_dashboard_message, parent, false);
            MessageViewHolder vh = new MessageViewHolder(v);
            return vh;
        } else if (viewType == 10) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.dashboad_payment_req_notification_bar, parent, false);
            PaymentRequestViewHolder vh = new PaymentRequestViewHolder(v);
            return vh;
        } else if (viewType == 11) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_layout_wallets_card, parent, false);
            WalletsViewHolder vh = new WalletsViewHolder(v);
            return vh;
        } else if (viewType == -1) {
            // The placeholder is a bare View with no layout, so there is nothing in it to bind.
            return new EmptyViewHolder(new View(parent.getContext()));
        } else if (viewType == 12) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_dashboard_card_min_kyc, parent, false);
            MinKycViewHolder vh = new MinKycViewHolder(v);
            return vh;
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_item_home_grid_card, parent, false);
            HomeGridViewHolder vh = new HomeGridViewHolder(v);
            return vh;
        }
    }

    /**
     * Holds one grid card's views. Tapping the whole item opens the list screen for its type,
     * while the add button's action is set in onBindViewHolder.
     */
    public class HomeGridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView header;
        TextView historyText;
        TextView savedText;
        ImageView dummyImage;
        ImageView addButton;
        RelativeLayout rootLayout;


        public HomeGridViewHolder(View view) {
            super(view);
            header = (TextView) view.findViewById(R.id.header);
            savedText = (TextView) view.findViewById(R.id.text_saved);
            historyText = (TextView) view.findViewById(R.id.text_history);
            dummyImage = (ImageView) view.findViewById(R.id.image_dummy);
            addButton = (ImageView) view.findViewById(R.id.add);
            rootLayout = (RelativeLayout) view.findViewById(R.id.rl_root);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The layout position indexes items directly, so it has to match the list the adapter
            // shows.
            int pos = getLayoutPosition();
            ItemModel item = items.get(pos);
            Intent intent;
            // Tapping opens the list screen for the type with the same request code as its add
            // action: 110 transactions, 111 reports, 114 money requests, 46 TRFs. The calendar
            // opens through the activity without a result.
            if (item.getType() == 0) {
                intent = new Intent(fragment.getActivity(), CalenderActivity.class);
                fragment.getActivity().startActivity(intent);
            } else if (item.getType() == 1) {
                if (fragment.getActivity() == null) return;

                intent = new Intent(fragment.getActivity(), TransactionsNewActivity.class);
                fragment.startActivityForResult(intent, 110);
            } else if (item.getType() == 2) {
                if (fragment.getActivity() == null) return;
                intent = new Intent(fragment.getActivity(), ReportsNewActivity.class);
                fragment.startActivityForResult(intent, 111);
            } else if (item.getType() == 4) {
                if (fragment.getActivity() == null) return;
                intent = new Intent(fragment.getActivity(), MoneyRequestsActivity.class);
                fragment.startActivityForResult(intent, 114);
            } else if (item.getType() == 3) {
                if (fragment.getActivity() == null) return;
                intent = new Intent(fragment.getActivity(), TRFsNewActivity.class);
                fragment.startActivityForResult(intent, 46);

            } else if (item.getType() == 12) {
                if (cardClickListener != null) {
                    cardClickListener.onItemClicked(itemView, 12);
                }
            }
        }
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {
        TextView messageText;

        public MessageViewHolder(View view) {
            super(view);
            messageText = (TextView) view.findViewById(R.id.text_message);
        }
    }

    public class WalletsViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout walletsLayout;
        TextView defaultText;

        /**
         * Tapping the card root reports this holder and its adapter position to the listener; the
         * default label has its own callback.
         */
        public WalletsViewHolder(View view) {
            super(view);
            walletsLayout = (RelativeLayout) view.findViewById(R.id.ll_wallets);
            defaultText = (TextView) view.findViewById(R.id.tv_default);

            view.findViewById(R.id.rl_wallet_card_root).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onWalletClick(WalletsViewHolder.this, getAdapterPosition());
                }
            });
            defaultText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDefaultWalletClick();
                }
            });

        }
    }

    public class MinKycViewHolder extends RecyclerView.ViewHolder {
        TextView messageText;

        public MinKycViewHolder(View view) {
            super(view);
            messageText = (TextView) view.findViewById(R.id.text_message);
            // The whole banner forwards to cardClickListener with code 12 when one is set.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cardClickListener != null) {
                        cardClickListener.onItemClicked(itemView, 12);
                    }
                }
            });
        }
    }

    private class PaymentRequestViewHolder extends RecyclerView.ViewHolder {
        private TextView messageText;

        /**
         * The close icon removes this item and notifies the host; tapping the message's parent
         * view calls onPaymentRequestClick.
         */
        private PaymentRequestViewHolder(View itemView) {
            super(itemView);
            messageText = itemView.findViewById(R.id.textMessage);
            ImageView dismissBtn = itemView.findViewById(R.id.image_close);

            dismissBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = getAdapterPosition();
                    // already removed, e.g. on a repeated tap
                    if (pos == RecyclerView.NO_POSITION)
                        return;
                    // Removing from items before notifyItemRemoved keeps getItemCount in step with
                    // the removal the RecyclerView animates.
                    items.remove(pos);
                    notifyItemRemoved(pos);
                    if (listener !=null)
                        listener.onPaymentRequestDismiss();
                }
            });

            ((View)messageText.getParent()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener!=null)
                        listener.onPaymentRequestClick();
                }
            });
        }


    }

    /**
     * The time fields keep the parts last computed between ticks; startTime is refreshed on each
     * bind.
     */
    public class TripViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        Chronometer chronometer;
        long seconds;
        long minutes;
        long hours;
        long startTime;
        RelativeLayout rootLayout;
        long elapsedSeconds;

        public TripViewHolder(View view) {
            super(view);
            chronometer = (Chronometer) view.findViewById(R.id.chronometer);
            rootLayout = (RelativeLayout) view.findViewById(R.id.rl_root);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            Intent intent;
            // The stop flag defaults to true, so with nothing stored the tap takes the second
            // branch. While a trip runs (flag false) the expense screen opens with the trip extra
            // under code 110; otherwise it opens with fromDashboard and selfAutoRedirect under
            // code 133.
            if (!prefs.getBoolean("pref_key_is_trip_stop", true)) {
                intent = new Intent(fragment.getActivity(), AddExpenseActivity.class);
                intent.putExtra("trip", true);
                fragment.startActivityForResult(intent, 110);
            } else {
                intent = new Intent(fragment.getActivity(), AddExpenseActivity.class);
                intent.putExtra("fromDashboard", true);
                intent.putExtra("selfAutoRedirect", true);
                fragment.startActivityForResult(intent, 133);
            }
        }
    }

    public class EmptyViewHolder extends RecyclerView.ViewHolder {
        public EmptyViewHolder(View itemView) {
            super(itemView);
        }
    }
}
