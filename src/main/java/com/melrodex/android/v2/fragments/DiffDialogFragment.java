/*
 * A dialog that shows a heading and a block of change text, both passed in through the arguments
 * by newInstance. onCreateView binds them into the view and wires the close image to dismiss.
 * onStart then widens the dialog window to the full screen width.
 */
package com.melrodex.android.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.melrodex.android.v2.databinding.ShowChangeHistoryBinding;
import com.melrodex.utils.UiUtils;

public class DiffDialogFragment extends DialogFragment {

    public static final String TAG = DiffDialogFragment.class.getName();


    public static DiffDialogFragment newInstance(String heading, String value){

        Bundle args = new Bundle();
        args.putString("heading", heading);
        args.putString("diff_value", value);

        DiffDialogFragment fragment = new DiffDialogFragment();
        fragment.setArguments(args);

        return fragment;

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates through the fragment's own layout inflater and without the container; the
        // returned root becomes the dialog content.
        ShowChangeHistoryBinding diffBinding = ShowChangeHistoryBinding.inflate(getLayoutInflater());

        diffBinding.imageClose.setOnClickListener(v -> dismiss());

        // Without arguments, the two text views keep whatever the layout gives them.
        if (getArguments() != null) {
            String textHeading = getArguments().getString("heading");
            String textDetails = getArguments().getString("diff_value");

            diffBinding.textHeading.setText(textHeading);
            diffBinding.textChanges.setText(textDetails);
        }

        return diffBinding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(DiffDialogFragment.class.getSimpleName());
    }



    @Override
    public void onStart() {
        super.onStart();
        // Sizing is done in onStart, when the dialog and its window exist; the height still
        // follows the content.
        if (getDialog() != null && getDialog().getWindow() != null)
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
