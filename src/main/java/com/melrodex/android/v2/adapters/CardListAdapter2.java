/*
 * Binds a list of card records into rows that show the card id, type, number or a details image,
 * holder name, wallet switch, network logo and action buttons, and passes taps on to a
 * CardListener. When a card has a details image source, onBindViewHolder hides the number and
 * calls startDetailTimer. That timer fills the row's progress bar and, when it finishes, sets the
 * image source to null and rebinds the row so the number shows again. The running timers are kept
 * in detailTimers, keyed by each row's progress bar. Binding a row without details cancels its
 * timer, and detaching from the RecyclerView cancels them all.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.models.CardModel;
import com.melrodex.utils.CustomDialogBuilder;
import com.melrodex.utils.ImageUtils;

import app.callbacks.CardListener;

import java.util.ArrayList;
import java.util.HashMap;

public class CardListAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context context;
    ArrayList<CardModel> cards;
    /**
     * Receives the card action, selection and removal callbacks; the view holder's click handlers
     * check it for null before each call.
     */
    CardListener listener;
    // The running details timer of each row, keyed by the row's progress bar.
    private final HashMap<ProgressBar, CountDownTimer> detailTimers = new HashMap<>();

    public CardListAdapter2(Context context, CardListener listener, ArrayList<CardModel> cards) {
        this.context = context;
        this.cards = cards;
        this.listener = listener;
    }

    // Shows the timer progress for the given minutes, then clears the card details of the item.
    private void startDetailTimer(int minutes, ProgressBar progressBar, int position) {
        // The card object is captured rather than its position, so onFinish can find the card
        // again even if the list has shifted in the meantime.
        final CardModel timedCard = cards.get(position);
        // A rebind of the same card keeps the row's running timer, so the details clear on time.
        if (detailTimers.containsKey(progressBar) && progressBar.getTag() == timedCard) return;
        // Otherwise the bar now shows a different card, or has no timer yet; any old timer is
        // cancelled so that two timers never drive the same bar.
        CountDownTimer previous = detailTimers.remove(progressBar);
        if (previous != null) previous.cancel();
        // The tag records which card the bar's timer belongs to; the identity check above compares
        // against it.
        progressBar.setTag(timedCard);

        // Runs for the given minutes and ticks once a second; for 2 minutes that is 120000 ms.
        CountDownTimer timer = new CountDownTimer(minutes * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // 120 is the length of a two-minute run in seconds, so for 2 minutes the bar goes from
                // 0 to 100. With 90 s left, (120 - 90) * 100 / 120 = 25.
                long progress = (minutes * 60 - millisUntilFinished / 1000) * 100 / 120;
                progressBar.setProgress((int) progress);
            }

            @Override
            public void onFinish() {
                // Looks up the card's current position. Clearing the image source and rebinding
                // hides the details image and shows the card number again.
                detailTimers.remove(progressBar);
                timedCard.setCardDetailImgSource(null);
                int current = cards.indexOf(timedCard);
                // indexOf matches by equals; a card that has left the list gives -1, and no row is
                // rebound.
                if (current >= 0) notifyItemChanged(current);
            }
        };
        // The timer is registered before it starts, so the next bind of this row finds it and
        // keeps it.
        detailTimers.put(progressBar, timer);
        timer.start();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_search_cards, parent, false);
        return new CardViewHolder(view);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        // Cancelling stops pending ticks and finishes that would otherwise update views and call
        // notifyItemChanged after the adapter is detached.
        for (CountDownTimer t : detailTimers.values()) t.cancel();
        detailTimers.clear();
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        return cards.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type, so RecyclerView only reuses a
        // holder at the same position; onCreateViewHolder ignores the type and always inflates the
        // same layout.
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CardViewHolder h2 = (CardViewHolder) holder;
        CardModel card = cards.get(position);
        h2.cardIdText.setText(card.getCard_id());

        if (card.isVirtualCard()) {
            h2.cardTypeText.setText("Virtual");
        } else {
            h2.cardTypeText.setText("Physical");
        }

        h2.cardNumberText.setText(card.getCardDisplayNumber());

        h2.cardNameText.setText(card.getEmbossingName());
        if (card.getCardDetailImgSource() != null) {
            ImageUtils.loadImage(context, card.getCardDetailImgSource(), h2.cardDetailImage);
            h2.cardDetailImage.setVisibility(View.VISIBLE);
            h2.timerProgress.setVisibility(View.VISIBLE);
            h2.cardNumberText.setVisibility(View.GONE);
            // A two-minute timer runs while the details image is set; a rebind of the same card keeps it.
            startDetailTimer(2, h2.timerProgress, position);
        } else {
            // Stops any timer left on this bar from an earlier bind that showed details, so it
            // cannot clear or refill the row later.
            CountDownTimer running = detailTimers.remove(h2.timerProgress);
            if (running != null) running.cancel();
            h2.cardDetailImage.setVisibility(View.GONE);
            h2.timerProgress.setVisibility(View.GONE);
            h2.cardNumberText.setVisibility(View.VISIBLE);
        }
        if (card.isStatus())
            h2.walletSwitch.setChecked(true);
        else
            h2.walletSwitch.setChecked(false);
        try {
            // The background and accent colouring are applied only above API level N; on older
            // devices the row keeps the layout's defaults.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N) {
                int resId = R.drawable.ic_background_physical_card;
                if (card.isVirtualCard()) {
                    try {
                        // This cycles virtual cards through six backgrounds: seqNo 7 gives 7 % 6 +
                        // 1 = 2, so ic_virtual_card2. A negative seqNo that is not a multiple of 6
                        // gives 0 or less, matches no branch and keeps the physical background.
                        int number = card.getSeqNo() % 6 + 1;
                        if (number == 1) {
                            resId = R.drawable.ic_virtual_card1;
                        } else if (number == 2) {
                            resId = R.drawable.ic_virtual_card2;
                        } else if (number == 3) {
                            resId = R.drawable.ic_virtual_card3;
                        } else if (number == 4) {
                            resId = R.drawable.ic_virtual_card4;
                        } else if (number == 5) {
                            resId = R.drawable.ic_virtual_card5;
                        } else if (number == 6) {
                            resId = R.drawable.ic_virtual_card6;
                        }

                    } catch (Exception e) {
                        Log.e("cardbackground", Log.getStackTraceString(e));
                    }

                }
                h2.background.setBackgroundResource(resId);
                // The dominant colour of the chosen background bitmap tints the type label, with
                // hep_accent used when the palette yields none.
                int resultColor = ImageUtils.createPalette(ImageUtils.drawableToBitmap(context, resId)).getDominantColor(context.getResources().getColor(R.color.hep_accent));
                h2.cardTypeText.setTextColor(resultColor);
                Drawable background = h2.cardTypeText.getBackground();
                if (background != null){
                    // Only a GradientDrawable background gets a 5 px outline in that colour; other
                    // backgrounds are left unchanged.
                    if (background instanceof GradientDrawable) {
                        ((GradientDrawable) background).setStroke(5, resultColor);
                    }
                }

            }
        } catch (Exception e) {
        }
        // Any partner other than a case-insensitive MASTERCARD, including null, shows the Visa
        // logo.
        if (card.getBrandPartner() != null && card.getBrandPartner().equalsIgnoreCase("MASTERCARD")) {
            h2.partnerImage.setBackgroundResource(R.drawable.ic_mastercard_logo);
        } else {
            h2.partnerImage.setBackgroundResource(R.drawable.ic_visa_seeklogo);

        }

        // Consuming ACTION_DOWN keeps the touch from toggling the switch and opens the password
        // dialog instead, so the switch's state comes only from isStatus at bind time. The context
        // must be an Activity, or the cast throws ClassCastException.
        h2.walletSwitch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    new CustomDialogBuilder(CardListAdapter2.this.listener, (Activity) context, 71, context.getString(R.string.tittle_password), null, R.layout.dialog_password_change_wallet_status, position);
                    return true;
                }
                return false;
            }
        });

        // Set PIN is shown only for assigned physical cards whose is_switch value is the text
        // true, ignoring case; manage is shown for any assigned card that meets the same flag
        // check.
        if(card.getIs_switch().equalsIgnoreCase("true")&&card.isCardAssigned()){
            if(!card.isVirtualCard()) {
                h2.setPinButton.setVisibility(View.VISIBLE);
            }else {
                h2.setPinButton.setVisibility(View.GONE);
            }
            h2.manageCardButton.setVisibility(View.VISIBLE);
        }else{
            h2.setPinButton.setVisibility(View.GONE);
            h2.manageCardButton.setVisibility(View.GONE);

        }

    }

    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ViewGroup background;
        TextView cardIdText, cardTypeText, cardNumberText, cardNameText;
        ImageView cardDetailImage, partnerImage;
        ProgressBar timerProgress;
        SwitchCompat walletSwitch;
        Button setPinButton;
        Button manageCardButton;

        public CardViewHolder(View itemView) {
            super(itemView);

            background = itemView.findViewById(R.id.layout_background_card);
            cardIdText = itemView.findViewById(R.id.text_card_id);
            cardTypeText = itemView.findViewById(R.id.text_card_type);
            cardNumberText = itemView.findViewById(R.id.text_card_no);
            cardNameText = itemView.findViewById(R.id.text_name);
            cardDetailImage = itemView.findViewById(R.id.image_card_details);
            partnerImage = itemView.findViewById(R.id.image_partner);
            timerProgress = itemView.findViewById(R.id.progress_timer);
            walletSwitch = itemView.findViewById(R.id.toggleWallet);
            setPinButton = itemView.findViewById(R.id.btn_set_pin);
            manageCardButton = itemView.findViewById(R.id.btn_manage_card);

            // Each button reports the card at the holder's current layout position, not the
            // position it was bound at.
            manageCardButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCardRemoved(cards.get(getLayoutPosition()));
                    }
                }
            });

            setPinButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCardSelected(cards.get(getLayoutPosition()));
                    }
                }
            });


            // A tap anywhere on the row goes to onClick below.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                // Only when the card details are not shown yet
                if(cards.get(getLayoutPosition()).getCardDetailImgSource() == null)
                    listener.onCardAction(cards.get(getLayoutPosition()), getLayoutPosition());
            }
        }
    }
}
