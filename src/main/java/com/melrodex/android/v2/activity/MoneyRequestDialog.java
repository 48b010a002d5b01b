/*
 * Shows a dialog-style summary of a UPI money request and lets the user pay now or later.
 * loadRequest passes the "upi_money_request" string to MoneyRequestDetailsListener with api id 1.
 * That reply comes back through onItemChanged, is parsed into moneyRequest, and is bound to the
 * views. Pay now forwards the parsed model to UPIPaymentActivity and closes this screen, and both
 * close and pay later just finish.
 */
package com.melrodex.android.v2.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.melrodex.android.v2.R;
import com.melrodex.models.UpiMoneyRequest;
import com.melrodex.utils.ImageUtils;
import com.melrodex.utils.UiUtils;

import app.category.ApiResponse;
import app.callbacks.ItemChangeListener;
import app.request.MoneyRequestDetailsListener;
import api.parser.UpiMoneyRequestParser;

public class MoneyRequestDialog extends AppCompatActivity implements ItemChangeListener {
    String requestJson;

    private TextView payLaterText;

    private Button payNowButton;

    private TextView merchantNameText, merchantUpiText, amountText;

    private ImageView closeImage, merchantImage;

    private UpiMoneyRequest moneyRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /** Removing title bar **/
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        // The window feature request comes before setContentView, which Android requires for
        // window features.
        setContentView(R.layout.upi_payment_req_dialog);

        /** We shall load MoneyRequest from intent content **/

        loadRequest();

        // bindRequest dereferences these views, so it relies on findViews having run before the
        // reply arrives.
        findViews();

        setClickListeners();
    }

    private void bindRequest() {

        merchantNameText.setText(moneyRequest.getMerchantName());

        merchantUpiText.setText(moneyRequest.getMerchantVpa());

        // A leading space separates the amount from whatever precedes it in the layout.
        amountText.setText(" "+moneyRequest.getAmount());

        // The logo is loaded at 50 by 50 with R.drawable.merchant as the fallback image.
        ImageUtils.loadResizedImage(this, moneyRequest.getMerchantLogo(), merchantImage, 50, 50, R.drawable.merchant);
    }

    private void loadRequest() {
        /** We shall get the string content from intent*/

        requestJson = getIntent().getStringExtra("upi_money_request");

        MoneyRequestDetailsListener moneyRequestItemsReceiver = new MoneyRequestDetailsListener(this,requestJson,1);
    }

    private void findViews() {

        closeImage = findViewById(R.id.image_close);

        merchantImage = findViewById(R.id.merchant_image);

        merchantNameText = findViewById(R.id.text_merchant_name);

        merchantUpiText = findViewById(R.id.text_merchant_upi_id);

        amountText = findViewById(R.id.text_amount);

        payNowButton = findViewById(R.id.btn_pay_now);

        payLaterText = findViewById(R.id.text_pay_later);
    }

    private void setClickListeners() {

        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoneyRequestDialog.this.finish();
            }
        });

        payLaterText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MoneyRequestDialog.this.finish();

            }
        });

        payNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent upiIntent = new Intent(MoneyRequestDialog.this, UPIPaymentActivity.class);
                // moneyRequest is still null if the reply has not arrived or did not parse, and
                // the intent then carries null.
                upiIntent.putExtra("upi_money_request", moneyRequest);
                startActivity(upiIntent);
                MoneyRequestDialog.this.finish();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(MoneyRequestDialog.class.getSimpleName());
    }

    @Override
    public void onItemChanged(Object object, int apiId) {
        switch (apiId) {

            case 1 : {

                ApiResponse apiResponse = (ApiResponse) object;

                if (apiResponse.getStatusCode() == 200)
                {
                    moneyRequest = UpiMoneyRequestParser.parseUpiMoneyRequestString(apiResponse.getResponseBody());

                    // A failed parse leaves the views with their layout defaults.
                    if(moneyRequest != null) {
                        /** We shall bind the details to the views**/
                        bindRequest();
                    }

                }

                break;
            }

        }
    }
}
