/*
 * Copies edited field text into a transaction model, choosing the target property by the id of the
 * watched view, and tells the hosting activity about non-empty edits. The activity constructor
 * sets the listener and the transaction but not the context; the context constructor sets only the
 * context, which the required-field error branch needs.
 */
package com.melrodex.utils;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.EditExpensePrivillegedActivity;
import com.melrodex.models.TransactionModelNew;

public class ExpenseTextWatcher implements TextWatcher {

    public interface ExpenseChangeListener{
        void onExpenseChanged(View view);
    }
    private Context context;
    private ExpenseChangeListener listener;
    private TransactionModelNew transaction;
    private View view;

    public ExpenseTextWatcher(Activity activity, View view, TransactionModelNew transaction) {
        this.view = view;
        this.transaction = transaction;
        if(activity != null) {
            // The cast throws ClassCastException if the activity does not implement
            // ExpenseChangeListener.
            this.listener = (ExpenseChangeListener) activity;
        }
    }

    public ExpenseTextWatcher(Context context, View view) {
        this.view = view;
        this.context = context;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        String text = editable.toString();

        // Clearing a field to empty does not notify the listener, but the model below is still
        // updated with the empty text.
        if(listener != null && !text.isEmpty()){
            listener.onExpenseChanged(view);
        }

        switch (view.getId()){
            case R.id.edit_description:
                transaction.setDescription(text);
                break;

            case R.id.edit_amount:
                // The host decides where the amount goes: the privileged edit activity writes the
                // approved amount, and any other host writes the currency amount.
                if(listener instanceof EditExpensePrivillegedActivity){
                    transaction.setApproved_amount(text);
                }else{
                    transaction.setCurrency_amount(text);
                }
                break;

            case R.id.edit_conversion_amount:
                transaction.setAmount(text);
                break;

            case R.id.edit_merchant:
                transaction.setPayee_merchant(text);
                break;

            case R.id.til_wallet:
            case R.id.til_currency:
            case R.id.til_merchant:
                TextInputLayout textInputLayout = (TextInputLayout) view;
                if (text.isEmpty()){
                    // Only layouts tagged with Boolean true get the error; with no tag or a false
                    // tag nothing happens, and non-empty text does not clear an earlier error
                    // here.
                    if(textInputLayout.getTag() != null && (boolean)textInputLayout.getTag()){
                        textInputLayout.setError(context.getResources().getString(R.string.error_field_required));
                    }
                }
                break;
        }

    }
}
