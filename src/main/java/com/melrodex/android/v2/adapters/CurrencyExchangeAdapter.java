/*
 * Shows currency exchange rate records in a RecyclerView, one card per CurrencyExchangeModel. Each
 * card's title is built from the two amounts and the from and to currency JSON, whose alpha_code
 * values CurrencyFormatter turns into symbols. The rate, the validity dates and the defining
 * category are then filled in through string resources. The category label comes from the static
 * categoryNames map, which each constructor call fills with the same four code-to-label entries.
 */
package com.melrodex.android.v2.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.fragments.CurrencyExchangeFragment;
import com.melrodex.models.CurrencyExchangeModel;
import com.melrodex.utils.CurrencyFormatter;
import com.melrodex.utils.MelrodexUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyExchangeAdapter extends RecyclerView.Adapter<CurrencyExchangeAdapter.ExchangeBaseViewHolder> {

    ArrayList<CurrencyExchangeModel> exchanges;

    Activity activity;

    /**
     * Static, so all instances share it. It maps the model's currency type codes "0" to "3" to
     * labels; any other code yields null, and that null is passed into the defined-by string.
     */
    public static HashMap<String, String> categoryNames = new HashMap<>();

    /**
     * The fragment argument is not stored. Putting the same four keys again on each construction
     * leaves the map's contents unchanged.
     */
    public CurrencyExchangeAdapter(Activity activity, CurrencyExchangeFragment fragment, ArrayList<CurrencyExchangeModel> exchanges) {
        this.activity = activity;
        this.exchanges = exchanges;
        categoryNames.put("0", "System");
        categoryNames.put("1", "Organization");
        categoryNames.put("2", "Travel Admin");
        categoryNames.put("3", "User");
    }

    @Override
    public int getItemViewType(int position) {

        // Only one view type exists, so onCreateViewHolder always takes its case 0.
        return 0;
    }

    @NotNull
    @Override
    public ExchangeBaseViewHolder onCreateViewHolder(@NotNull ViewGroup parent, int viewType) {

        // Any viewType other than 0 would return null here, but getItemViewType never produces
        // one.
        ExchangeBaseViewHolder viewHolder = null;

        switch (viewType) {
            case 0:
                View view_hit_list = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_item_currency_exchange, parent, false);
                viewHolder = new CurrencyExchangeViewHolder(view_hit_list);
                break;
            default:
                break;
        }
        return viewHolder;
    }


    @Override
    public void onBindViewHolder(@NotNull ExchangeBaseViewHolder holder, int position) {

        if (holder instanceof CurrencyExchangeViewHolder) {

            CurrencyExchangeViewHolder viewHolderHitList = (CurrencyExchangeViewHolder) holder;
            CurrencyExchangeModel currencyExchangeModel = exchanges.get(position);

            try {
                String fromCurrencyAmount = currencyExchangeModel.getFromCurrencyAmount();
                String toCurrencyAmount = currencyExchangeModel.getToCurrencyAmount();
                JSONObject fromCurrency = new JSONObject(currencyExchangeModel.getFromCurrencyJSON());
                String fromCurrencyAlpha = MelrodexUtils.jsonStringOrNull(fromCurrency, "alpha_code");
                JSONObject toCurrency = new JSONObject(currencyExchangeModel.getToCurrencyJSON());
                String toCurrencyAlpha = MelrodexUtils.jsonStringOrNull(toCurrency, "alpha_code");

                // Both amounts are parsed as doubles and formatted to two decimals with the
                // default locale. For example, from "100" and to "1.2" give the from symbol,
                // "100.00 to ", the to symbol, then "1.20". Only JSONException is caught below, so
                // a non-numeric amount is not handled by it.
                String title = CurrencyFormatter.getCurrencySymbol(activity, fromCurrencyAlpha) +
                        String.format("%.2f", Double.parseDouble(fromCurrencyAmount)) +
                        " to " +
                        CurrencyFormatter.getCurrencySymbol(activity, toCurrencyAlpha) +
                        String.format("%.2f", Double.parseDouble(toCurrencyAmount));
                viewHolderHitList.titleText.setText(title);
            } catch (JSONException e) {
                viewHolderHitList.titleText.setText("");
            }

            // The rate, dates and definer are bound even when malformed currency JSON left the
            // title blank.
            viewHolderHitList.rateText.setText(currencyExchangeModel.getConversionRate());
            viewHolderHitList.fromDateText.setText(activity.getString(R.string.text_currency_exchange_from_date, currencyExchangeModel.getFromDate()));
            viewHolderHitList.toDateText.setText(activity.getString(R.string.text_currency_exchange_to_date, currencyExchangeModel.getToDate()));
            viewHolderHitList.definedByText.setText(activity.getString(R.string.text_currency_exchange_defined_by, categoryNames.get(currencyExchangeModel.getCurrencyType())));
        }
    }

    @Override
    public int getItemCount() {

        return exchanges.size();
    }

    public class CurrencyExchangeViewHolder extends ExchangeBaseViewHolder {

        TextView titleText, rateText, fromDateText, toDateText, definedByText;

        public CurrencyExchangeViewHolder(@NotNull View itemView) {
            super(itemView);
            titleText = itemView.findViewById(R.id.tv_currency_exchange_title);
            rateText = itemView.findViewById(R.id.tv_exchange_rate);
            fromDateText = itemView.findViewById(R.id.tv_exchange_from);
            toDateText = itemView.findViewById(R.id.tv_exchange_to);
            definedByText = itemView.findViewById(R.id.tv_exchange_defined_by);
        }
    }

    /**
     * The common type the adapter is declared with. It adds nothing beyond
     * RecyclerView.ViewHolder.
     */
    public class ExchangeBaseViewHolder extends RecyclerView.ViewHolder {

        public ExchangeBaseViewHolder(@NotNull View itemView) {
            super(itemView);

        }
    }
}
