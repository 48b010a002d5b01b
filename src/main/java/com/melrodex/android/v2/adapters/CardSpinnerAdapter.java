/*
 * Shows cards in a spinner as a masked number with a brand logo. getView builds the closed spinner
 * and keeps a reference to its arrow icon. getDropDownView builds the open rows, giving the row at
 * selectedPosition its own layout, and turns the arrow to 90 degrees once per opening; the next
 * getView turns it back to 0. View tags record which layout a recycled view holds, so a view is
 * reused only for the same kind of row.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrodex.android.v2.R;
import com.melrodex.models.CardModel;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;

public class CardSpinnerAdapter extends ArrayAdapter<CardModel> {
    private Context context;
    private ArrayList<CardModel> cards;
    LayoutInflater inflater;

    ImageView dropDownIcon;

    /**
     * Row drawn with the highlighted dropdown layout; 0 until setSelectedPosition changes it.
     */
    int selectedPosition = 0;

    /**
     * Stops the arrow animation from restarting for every dropdown row; getView resets it.
     */
    boolean arrowRotated = false;

    public CardSpinnerAdapter(Context context, ArrayList<CardModel> cardModelArrayList) {
        super(context, R.layout.toolbar_spinner_item, cardModelArrayList);
        this.context = context;
        this.cards = cardModelArrayList;
        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public CardModel getItem(int position) {
        return cards.get(position);
    }

    public void setSelectedPosition(int i) {
        this.selectedPosition = i;
    }

    @Override
    public int getCount() {
        return cards.size();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The selected row is always inflated fresh, because a recycled view could hold the plain
        // layout.
        if (position == selectedPosition) {
            convertView = inflater.inflate(R.layout.aa_layout_card_dd_selected_item, parent, false);
            convertView.setTag("FIRST_DROPDOWN");
        } else {
            // Inflate unless convertView is already a DROPDOWN view
            if (convertView == null || !convertView.getTag().toString().equals("DROPDOWN")) {
                convertView = inflater.inflate(R.layout.aa_layout_card_dd_item, parent, false);
                convertView.setTag("DROPDOWN");
            }
        }
        TextView dropDownText = convertView.findViewById(R.id.tv_dd_content);

        // Shows getDigits after a fixed masked prefix, so digits "1234" display as "xxxx xxxx
        // 1234".
        dropDownText.setText("xxxx xxxx " + getItem(position).getDigits());

        ImageView cardIcon = convertView.findViewById(R.id.iv_card_type);

        String brand = getItem(position).getBrandPartner();

        Drawable d = MelrodexUtils.getCardLogoDrawable(brand, context);
        cardIcon.setImageDrawable(d);

        if(dropDownIcon != null && !arrowRotated) {
            dropDownIcon.animate().rotation(90).start();
            arrowRotated = true;
            ((View)dropDownIcon.getParent()).invalidate();
        }

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflate unless convertView is already a NON_DROPDOWN view
        if (convertView == null || !convertView.getTag().toString().equals("NON_DROPDOWN")) {
            convertView = inflater.inflate(R.layout.aa_spinner_textview, parent, false);
            convertView.setTag("NON_DROPDOWN");
            // The arrow reference is updated only when a new closed view is inflated; a reused
            // NON_DROPDOWN view keeps the earlier reference.
            dropDownIcon = convertView.findViewById(R.id.iv_drop_down_expand);
        }
        TextView selectedText = convertView.findViewById(R.id.tv_spinner_content);
        selectedText.setText("xxxx xxxx " + getItem(position).getDigits());
        // Runs on every bind of the closed view, putting the arrow back to its resting angle after
        // the dropdown closes.
        dropDownIcon.animate().rotation(0).start();
        arrowRotated = false;
        return convertView;
    }
}
