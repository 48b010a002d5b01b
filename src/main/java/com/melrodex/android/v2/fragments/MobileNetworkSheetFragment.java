/*
 * A bottom sheet dialog that only shows a fixed layout; it keeps no state and takes no arguments,
 * so newInstance just calls the constructor.
 */
package com.melrodex.android.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melrodex.android.v2.R;
import com.melrodex.utils.UiUtils;

public class MobileNetworkSheetFragment extends BottomSheetDialogFragment {

    public static MobileNetworkSheetFragment newInstance() {
        return new MobileNetworkSheetFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The view is inflated without attaching it to the container, which is then left to the
        // bottom sheet dialog.
        return inflater.inflate(R.layout.fragment_switch_to_mobile_network_layout, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

    }



    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(MobileNetworkSheetFragment.class.getSimpleName());
    }
}
