/*
 * Shows the screen after UPI registration succeeds and passes its two button taps to the host
 * activity. onAttach requires the host to implement UpiSuccessListener and keeps it until
 * onDetach, so each click handler checks for null first. onCreateView binds the buttons and the
 * system-auth notice, then installs the layout's toolbar as the activity's action bar.
 */
package com.melrodex.android.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;
import com.melrodex.utils.BiometricAuthHelper;
import com.melrodex.utils.UiUtils;

public class UpiRegistrationSuccessFragment extends Fragment {


    /**
     * Set in onAttach and cleared in onDetach; clicks arriving after detaching are ignored.
     */
    private UpiSuccessListener listener;

    public UpiRegistrationSuccessFragment() {
        // Required empty public constructor
    }

    private void bindActions(View view) {
        TextView goToHomeTxt = (TextView) view.findViewById(R.id.btn_go_to_home);
        Button btnScanQrcodeAndPay = (Button) view.findViewById(R.id.btn_scan_qr_and_pay);
        TextView textSystemAuth = view.findViewById(R.id.textSystemAuth);

        // With no context the notice keeps the visibility set in the layout. INVISIBLE rather than
        // GONE keeps its space in the layout when system authentication is not required.
        if (getContext() != null) {
            boolean SystemAuthReq = BiometricAuthHelper.isSystemAuthRequired(getContext());
            textSystemAuth.setVisibility(SystemAuthReq ? View.VISIBLE : View.INVISIBLE);
        }

        btnScanQrcodeAndPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onScanQrAndPayClicked();
                }
            }
        });

        goToHomeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onHomeClicked();
                }
            }
        });
    }

    public static UpiRegistrationSuccessFragment newInstance() {
        UpiRegistrationSuccessFragment fragment = new UpiRegistrationSuccessFragment();

        return fragment;
    }

    /**
     * The host must be an AppCompatActivity for this cast; the toolbar gets a cross icon and an
     * empty title, and the up button is shown. Taps on that icon are not handled in this code.
     */
    private void setupToolbar(View view) {
        if (getActivity() == null) {
            return;
        }
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.cross);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);

        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle("");
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails right away at attach time if the host cannot receive the callbacks, instead of
        // later on a button tap.
        if (context instanceof UpiSuccessListener) {
            listener = (UpiSuccessListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_upi_registaration_success, container, false);
        bindActions(view);
        setupToolbar(view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(UpiRegistrationSuccessFragment.class.getSimpleName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }


    /**
     * Implemented by the host activity: onHomeClicked for the go-home text and
     * onScanQrAndPayClicked for the scan-and-pay button.
     */
    public interface UpiSuccessListener {
        public void onHomeClicked();

        public void onScanQrAndPayClicked();
    }
}
