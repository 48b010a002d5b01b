/*
 * Converts an amount between two currencies picked on screen. The From and To buttons hold the
 * currency codes as their text. The Exchange button, the swap button, the keyboard action and an
 * accepted pick returned from SelectCurrencyActivity all call convert. convert starts a
 * CurrencyRateRequest with hint 1, and onItemChanged handles the reply under that same hint: it
 * reads "to_amount" from the JSON body and writes a sentence into the label. The button texts are
 * the only state these steps share, so To starts as USD and From starts as the application's
 * default currency.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.CurrencyModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.CurrencyRateRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrencyConverterActivity extends EverythingDotMe implements ItemChangeListener {
    /**
     * The button texts double as the selected From and To codes, and convert and onItemChanged
     * read them back, so any text set on these buttons changes what gets converted.
     */
    Button fromCurrencyBtn, toCurrencyBtn, exchangeBtn;
    TextInputEditText amountEditText;
    ImageButton switchCurrencyBtn;
    TextView converterTextLbl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_currency_converter);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(MelrodexUtils.getFlexText("118", "Currency Converter"));

        // The views are looked up only after setContentView, because before it these lookups would
        // find nothing.
        fromCurrencyBtn = activity.findViewById(R.id.fromCurrencyBtn);
        toCurrencyBtn = activity.findViewById(R.id.toCurrencyBtn);
        switchCurrencyBtn = activity.findViewById(R.id.switchCurrencyBtn);
        exchangeBtn = activity.findViewById(R.id.exchangeBtn);
        converterTextLbl = activity.findViewById(R.id.converterTextLbl);
        amountEditText = activity.findViewById(R.id.currency_converter_editAmount_txtFld);
        TextInputLayout editTextDate = activity.findViewById(R.id.till_currency_converter_editAmount_Layout);

        fromCurrencyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(activity, SelectCurrencyActivity.class);
                // Request code 1 marks a From pick and 2 marks a To pick. onActivityResult routes
                // on these codes and treats any code other than 1 as the To side.
                startActivityForResult(i, 1);
            }
        });

        toCurrencyBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(activity, SelectCurrencyActivity.class);
                startActivityForResult(i, 2);
            }
        });
        // The To side starts as USD. The From side is filled below from the default currency,
        // after all listeners are set.
        toCurrencyBtn.setText("USD");

        switchCurrencyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swapping the two codes and converting again shows the reverse rate for the same
                // amount; for example, EUR to USD becomes USD to EUR.
                String fromCurr = (String) fromCurrencyBtn.getText();
                String toCurr = (String) toCurrencyBtn.getText();
                fromCurrencyBtn.setText(toCurr);
                toCurrencyBtn.setText(fromCurr);
                convert();
            }
        });

        exchangeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                convert();
            }
        });

        amountEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Any editor action, such as Done on the keyboard, converts. Returning false
                // leaves the action unconsumed, so the system's default handling still runs.
                convert();
                return false;
            }
        });

        MelrodexApplication application = (MelrodexApplication) activity.getApplication();

        // Every currency flagged as default writes its code, so if more than one is flagged, the
        // last one in the list wins. If none is flagged, the From button keeps its layout text.
        for (CurrencyModel model : application.getAllCurrencies()) {
            if (model.isDefaultCurrency()) {
                fromCurrencyBtn.setText(model.getAlphaCode());
            }
        }
    }

    /**
     * Builds the request from the current texts. An empty amount only shows a toast and sends
     * nothing; otherwise the raw field text goes out as the amount string, not a parsed number.
     * The request object is not kept, and hint 1 ties its reply to onItemChanged.
     */
    void convert() {
        String fromCurr = (String) fromCurrencyBtn.getText();
        String toCurr   = (String) toCurrencyBtn.getText();
        String amount   = String.valueOf(amountEditText.getText());

        if (amount.length() > 0) {
            new CurrencyRateRequest(activity, 1, fromCurr, toCurr, amount);
        } else {
            showToast("Enter amount field is empty.");
        }
    }

    void showToast(String str) {
        Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so backing out of the picker leaves both codes unchanged and
        // sends no request.
        if (resultCode == RESULT_OK) {
            String curr = data.getStringExtra("selectedCurrency");

            // A pick equal to the other side's code is refused with a toast and returns before
            // convert. For example, choosing USD for From while To shows USD keeps the old From.
            switch (requestCode) {
                case 1:
                    if (curr.equals(toCurrencyBtn.getText().toString())) {
                        showToast("'From' and 'To' Currency value must be different");
                        return;
                    }
                    fromCurrencyBtn.setText(curr);
                    break;
                default:
                    if (curr.equals(fromCurrencyBtn.getText().toString())) {
                        showToast("'From' and 'To' Currency value must be different");
                        return;
                    }
                    toCurrencyBtn.setText(curr);
                    break;
            }

            // Reached only when the pick was accepted, so a refused pick does not send a new
            // request.
            convert();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(CurrencyConverterActivity.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object o, int hint) {
        // The cast assumes every notification to this listener carries an ApiResponse.
        ApiResponse response = (ApiResponse) o;
        switch (hint) {
            case 1: // currency conversion result
                if (response.getStatusCode() == 200) {
                    try {
                        String data = response.getResponseBody();
                        JSONObject object = new JSONObject(data);
                        // The reply's "to_amount" is shown as it arrives. For example, amount 10,
                        // From EUR, To USD and to_amount 10.85 give "10EUR = 10.85USD", with no
                        // space between number and code. The sentence uses the field and button
                        // texts at reply time, so edits made while the request was pending show up
                        // in it.
                        String fromAmt = object.getString("to_amount");
                        String strText = "" + amountEditText.getText() + fromCurrencyBtn.getText() + " = " + fromAmt + toCurrencyBtn.getText();
                        converterTextLbl.setText(strText);
                    } catch (JSONException e) {
                    }
                } else {
                    // Any status other than 200 shows the response message instead and leaves the
                    // label unchanged.
                    Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
