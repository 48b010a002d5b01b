/*
 * Supplies the three steps of a stepper flow for creating a PIN: mobile entry, OTP validation and
 * PIN setting, in that order. Each step fragment gets a Bundle holding its position under
 * KEY_STEP_POSITION, and only the first step also receives the card number and id passed to the
 * constructor. Step titles are taken from CreatePINActivity.stepTitles by position.
 */
package com.melrodex.android.v2.adapters;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.melrodex.android.v2.activity.CreatePINActivity;
import com.melrodex.android.v2.fragments.EnterMobileFragment;
import com.melrodex.android.v2.fragments.SetPinFragment;
import com.melrodex.android.v2.fragments.ValidateOtpFragment;
import com.stepstone.stepper.Step;
import com.stepstone.stepper.adapter.AbstractFragmentStepAdapter;
import com.stepstone.stepper.viewmodel.StepViewModel;

@SuppressWarnings("CanBeFinal")
public class PinStepperAdapter extends AbstractFragmentStepAdapter {
    /**
     * Key under which each step's position is stored in that step's arguments.
     */
    public static String KEY_STEP_POSITION = "CURRENT_STEP_POSITION_KEY";

    String cardId, cardNumber;

    public PinStepperAdapter(FragmentManager fm, Context context, String cardNumber, String cardId) {
        super(fm, context);
        this.cardId = cardId;
        this.cardNumber = cardNumber;
    }

    @Override
    public Step createStep(int position) {
        final Step step;
        Bundle b;
        // Position 0 is the only step given card_num and card_id. Any position other than 0 or 1
        // builds the PIN-setting step.
        if (position == 0) {
            step = new EnterMobileFragment();
            b = new Bundle();
            b.putInt(KEY_STEP_POSITION, position);
            b.putString("card_num", cardNumber);
            b.putString("card_id", cardId);
        } else if (position == 1) {
            step = new ValidateOtpFragment();
            b = new Bundle();
            b.putInt(KEY_STEP_POSITION, position);


        } else {
            step = new SetPinFragment();
            b = new Bundle();
            b.putInt(KEY_STEP_POSITION, position);

        }
        ((Fragment) step).setArguments(b);
        return step;
    }

    @Override
    public int getCount() {
        // Fixed at three, matching the branches of createStep. CreatePINActivity.stepTitles must
        // therefore have at least three entries for getViewModel to index.
        return 3;
    }

    @NonNull
    @Override
    public StepViewModel getViewModel(@IntRange(from = 0) int position) {
        //Override this method to set ViewModel for each Step of the Stepper
        StepViewModel.Builder builder = new StepViewModel.Builder(this.context);
        builder.setTitle(CreatePINActivity.stepTitles[position]);
        return builder.create();
    }
}
