/*
 * Shows payment cards in a RecyclerView, one item_cards row per CardModel, and starts card screens
 * from each row. onBindViewHolder fills in the card number and brand and picks a brand icon. It
 * also sets the wallet switch from the card status and shows the set-PIN and manage buttons only
 * for eligible cards. The button listeners in CardViewHolder look up their card when pressed,
 * through getLayoutPosition, in the same cards list the adapter was built with. Touching the
 * wallet switch does not flip it; it opens a password dialog for that row's position.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.CreatePINActivity;
import com.melrodex.android.v2.activity.ManageCardActivity;
import com.melrodex.models.CardModel;
import com.melrodex.utils.CustomDialogBuilder;

import java.util.ArrayList;

public class CardListAdapter extends RecyclerView.Adapter
{
    /**
     * Used to start the card screens and to supply the resources and theme for the brand icons.
     */
    Activity activity;
    /**
     * The caller's list is kept by reference, so the adapter reads that list directly and shows
     * changes to it only after being notified.
     */
    ArrayList<CardModel> cards;

    public CardListAdapter(Activity activity, ArrayList<CardModel> cards)
    {
        this.activity = activity;
        this.cards = cards;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_cards, parent, false);
        return new CardViewHolder(v);
    }

    @Override
    public int getItemCount()
    {
        return cards.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // Returning the position gives every row its own view type, so RecyclerView only reuses a
        // holder for the row at that same position.
        return position;
    }

    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        TextView cardNumberText;
        TextView brandText;
        SwitchCompat walletToggle;
        Button setPinButton;
        View cardSeparator;
        Button manageButton;

        public CardViewHolder(View itemView)
        {
            super(itemView);
            cardNumberText = (TextView) itemView.findViewById(R.id.text_card_no);
            TextView balanceText = (TextView) itemView.findViewById(R.id.text_balance);
            brandText = (TextView) itemView.findViewById(R.id.text_card_type);
            walletToggle = (SwitchCompat) itemView.findViewById(R.id.toggleWallet);
            setPinButton = (Button) itemView.findViewById(R.id.btn_set_pin);
            cardSeparator = (View) itemView.findViewById(R.id.view_sep_set_pin);
            manageButton = (Button) itemView.findViewById(R.id.btn_manage_card);
            // The card is read from the list when the button is pressed, not when the holder is
            // built, because getLayoutPosition gives the row's current position at that moment.
            manageButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent i = new Intent(activity, ManageCardActivity.class);
                    // The whole CardModel is passed under "melrodex_card". For putExtra to accept
                    // it, it must be Parcelable or Serializable.
                    i.putExtra("melrodex_card", cards.get(getLayoutPosition()));
                    activity.startActivity(i);
                }
            });
            setPinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(activity, CreatePINActivity.class);
                    // CreatePINActivity gets only the card number and card id, under card_num and
                    // card_id, not the whole model.
                    i.putExtra("card_num", cards.get(getLayoutPosition()).getCardNumber());
                    i.putExtra("card_id", cards.get(getLayoutPosition()).getCard_id());
                    activity.startActivity(i);
                }
            });
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view)
        {

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
    {
        final CardViewHolder cardViewHolder = (CardViewHolder) holder;
        CardModel model = cards.get(position);
        cardViewHolder.cardNumberText.setText(model.getCardNumber());
        cardViewHolder.brandText.setText(model.getBrandPartner());
        // getBrandPartner must not be null, because equalsIgnoreCase is called on it. Only visa
        // and mastercard, in any case, set an icon. Other brands do not touch the compound
        // drawables.
        if (model.getBrandPartner().equalsIgnoreCase("visa"))
        {
            // The getDrawable overload that takes a Theme exists only from API 21 (Lollipop), so
            // older devices use the one-argument form.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                // The icon goes in the end slot, after the brand text, and keeps its intrinsic
                // size.
                cardViewHolder.brandText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.bitmap), null);
            } else
            {
                cardViewHolder.brandText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.bitmap, activity.getTheme()), null);
            }
        } else if (model.getBrandPartner().equalsIgnoreCase("mastercard"))
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            {
                cardViewHolder.brandText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.group), null);
            } else
            {
                cardViewHolder.brandText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.group, activity.getTheme()), null);
            }
        }
        // The padding is in pixels and is set for every brand, with or without an icon.
        cardViewHolder.brandText.setCompoundDrawablePadding(5);
        if (model.isStatus())
        {
            cardViewHolder.walletToggle.setChecked(true);
        } else
        {
            cardViewHolder.walletToggle.setChecked(false);
        }

        // The listener returns true for every event, which consumes the touch, so touching the
        // switch does not change its checked state. Only ACTION_DOWN opens the password dialog, so
        // one press opens one dialog rather than one per move or release event.
        cardViewHolder.walletToggle.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN)
                {
                    // position is the value captured as final when this row was bound.
                    new CustomDialogBuilder(activity, 71, activity.getString(R.string.tittle_password), null,
                            R.layout.dialog_password_change_wallet_status, position);
                }
                return true;
            }
        });

        // The set-PIN button, the manage button and the separator between them show only when
        // is_switch is the text true, in any case, and the card is assigned. getIs_switch must not
        // be null. Example: is_switch "TRUE" on an unassigned card hides all three views.
        if (model.getIs_switch().equalsIgnoreCase("true") && model.isCardAssigned())
        {
            cardViewHolder.setPinButton.setVisibility(View.VISIBLE);
            cardViewHolder.cardSeparator.setVisibility(View.VISIBLE);
            cardViewHolder.manageButton.setVisibility(View.VISIBLE);
        } else
        {
            cardViewHolder.setPinButton.setVisibility(View.GONE);
            cardViewHolder.cardSeparator.setVisibility(View.GONE);
            cardViewHolder.manageButton.setVisibility(View.GONE);
        }
    }
}
