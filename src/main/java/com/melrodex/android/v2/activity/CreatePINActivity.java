/*
 * Walks the user through setting a card PIN in three steps shown by a StepperLayout, with the
 * steps supplied by PinStepperAdapter for the card from the intent. When the stepper completes, it
 * is hidden and a done panel is shown whose button closes the activity. API results arrive at
 * onItemChanged and are sorted by purpose code: on a 200 answer codes 1 and 4 read
 * "otp_request_token", and code 3 shows the server message. Code 2 shows the message only on a
 * non-200 answer.
 */
package com.melrodex.android.v2.activity;

import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.PinStepperAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;
import com.stepstone.stepper.StepperLayout;
import com.stepstone.stepper.VerificationError;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePINActivity extends EverythingDotMe implements StepperLayout.StepperListener, ItemChangeListener {

    /**
     * One title per step, in step order.
     */
    public static final String[] stepTitles = { "Enter Mobile Number", "Validate OTP", "Set New PIN"};

    StepperLayout stepperLayout;
    String cardNumber;
    String cardId;

    @Override
    public void onStepSelected(int newStepPosition) {
    }

    @Override
    public void onError(VerificationError step) {

    }

    @Override
    public void onReturn() {
        Toast.makeText(this, "onReturn", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCompleted(View completeButton) {
        // Relies on doneLayout having been found in onCreate; the done button is wired only here,
        // on completion.
        stepperLayout.setVisibility(View.GONE);
        doneLayout.setVisibility(View.VISIBLE);
        doneLayout.findViewById(R.id.btn_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }



    RelativeLayout doneLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_activity_create_pin);

        if(getSupportActionBar()!= null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Both are null when the extras are absent, and both go to the step adapter as they are.
        cardNumber = getIntent().getStringExtra("card_num");
        cardId = getIntent().getStringExtra("card_id");


        DisplayMetrics metrics = new DisplayMetrics();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        }else {
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }


        stepperLayout = findViewById(R.id.stepperLayout);
        // Registering this activity as listener is what routes the final step to onCompleted.
        stepperLayout.setAdapter(new PinStepperAdapter(getSupportFragmentManager(), this, cardNumber,cardId));
        stepperLayout.setListener(this);

        doneLayout = findViewById(R.id.rl_done);


    }


    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(CreatePINActivity.class.getSimpleName());
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }



    @Override
    public void onItemChanged(Object item, int purpose) {

        // The purpose codes 1 to 4 come from the callers; any other code is ignored.
        switch (purpose) {
            case 1 : {
                ApiResponse response = (ApiResponse) item;
                if (response.getStatusCode() != 200) {
                    return;
                }

                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    MelrodexUtils.jsonString(jsonObject, "otp_request_token");
                }catch (JSONException e){}

            }break;
            case 2 : {
                ApiResponse response = (ApiResponse) item;
                // A 200 answer returns without a toast; any other status shows the server's
                // message.
                if (response.getStatusCode() == 200) {
                    try {
                        JSONObject jsonObject = new JSONObject(response.getResponseBody());

                    }catch (JSONException e){}
                    return;
                }

                Toast.makeText(CreatePINActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
            }break;
            case 3 : {
                ApiResponse response = (ApiResponse) item;
                // The reverse of code 2: the message is shown only on a 200 answer, and failures
                // are silent.
                if (response.getStatusCode() != 200) {
                    return;
                }

                Toast.makeText(CreatePINActivity.this, response.getMessage(), Toast.LENGTH_SHORT).show();
            }break;
            case 4 : {
                ApiResponse response = (ApiResponse) item;
                if (response.getStatusCode() != 200) {
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response.getResponseBody());
                    MelrodexUtils.jsonString(jsonObject, "otp_request_token");
                }catch (JSONException e){}
            }break;

        }
    }
}
