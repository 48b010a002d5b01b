/*
 * Feeds a wallet list into a spinner, with one layout for the closed spinner and two for the
 * drop-down. Position 0 of the drop-down always uses a separate hint layout. View tags keep each
 * layout type from being reused for another, so a recycled view always matches the layout its
 * position needs.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melrodex.android.v2.R;
import com.melrodex.models.WalletModel;

import java.util.ArrayList;

public class WalletSpinnerAdapter extends ArrayAdapter<WalletModel> {

    private Context context;
    private ArrayList<WalletModel> wallets;
    LayoutInflater inflater;

    public WalletSpinnerAdapter(Context context, ArrayList<WalletModel> wallets) {
        super(context, R.layout.toolbar_spinner_item, wallets);
        this.context = context;
        this.wallets = wallets;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public WalletModel getItem(int position) {
        // Items are read straight from the list passed in, so the count and items follow changes
        // to that list.
        return wallets.get(position);
    }

    @Override
    public int getCount() {
        return this.wallets.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view=convertView;

        // The hint row is inflated fresh on every call and never reuses convertView, so a normal
        // row view is never turned into the hint.
        if (position == 0) {
            view = inflater.inflate(R.layout.select_hint_spinner_item_dropdown, parent, false);
            view.setTag("FIRST_DROPDOWN");
        }
        else
        {

            // A convertView is reused only when it carries the "DROPDOWN" tag; a recycled hint row
            // is replaced.
            if (view == null || !view.getTag().toString().equals("DROPDOWN")) {
                view = inflater.inflate(R.layout.toolbar_spinner_item_dropdown, parent, false);
                view.setTag("DROPDOWN");
            }
        }

        // Every layout used here must contain android.R.id.text1, because the wallet name is
        // written into it.
        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        tv.setText(getItem(position).getWallet_name());

        return view;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {


        View view = convertView;

        // The "NON_DROPDOWN" tag keeps a drop-down view from being reused for the closed spinner.
        if (view == null || !view.getTag().toString().equals("NON_DROPDOWN")) {
            view = inflater.inflate(R.layout.toolbar_spinner_item, parent, false);
            view.setTag("NON_DROPDOWN");
        }

        TextView tv = (TextView) view.findViewById(android.R.id.text1);
        tv.setText(getItem(position).getWallet_name());
        return view;
    }
}
