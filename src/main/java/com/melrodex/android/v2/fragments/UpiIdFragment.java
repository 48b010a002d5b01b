/*
 * Shows the payment address passed in as the "vpa" argument inside a pulsing border and gates the
 * continue step. When device authentication is available, continue opens a ConfirmBottomSheet as a
 * child fragment, and its answer comes back through onYesClicked or onNoClicked. Yes runs
 * BiometricAuthHelper and proceeds authorized on SUCCESS; no proceeds unauthorized. Without
 * authentication, continue calls the host's onProceed directly. The host activity must implement
 * UpiIdListener, which is held from onAttach to onDetach, and the views are bound in onCreateView
 * before onViewCreated fills them.
 */
package com.melrodex.android.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.melrodex.android.v2.R;
import com.melrodex.utils.BiometricAuthHelper;
import com.melrodex.utils.BiometricAuthHelper.AuthState;
import com.melrodex.utils.FragmentNavigator;
import com.melrodex.utils.UiUtils;

public class UpiIdFragment extends Fragment implements ConfirmBottomSheet.ConfirmListener {

    /**
     * Bundle key written by newInstance and read back in onCreate; both sides must use the same
     * key or upiId stays null.
     */
    private static String argKey = "vpa";

    private TextView upiIdText;
    private Button continueButton;
    private String upiId;
    private UpiIdListener listener;
    private ImageView border;

    public UpiIdFragment() {
    }

    /**
     * Scales the border from 100% to 103% around its own centre, since both pivots are 0.5 of the
     * view's size. REVERSE with INFINITE repeat makes it grow for 400 ms and shrink for 400 ms for
     * as long as the view shows it.
     */
    private void startBorderAnimation() {

        ScaleAnimation sAnim = new ScaleAnimation(1f,
                1.03f, 1f, 1.03f, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        sAnim.setFillAfter(true);
        sAnim.setDuration(400);
        sAnim.setRepeatCount(Animation.INFINITE);
        sAnim.setRepeatMode(Animation.REVERSE);
        border.startAnimation(sAnim);
    }

    private void bindViews(View view) {
        this.upiIdText = view.findViewById(R.id.text_upi_id);
        this.continueButton = view.findViewById(R.id.btn_continue);
        this.border = view.findViewById(R.id.image_upi_id_boarder);

        // Marquee scrolling in a TextView only runs while the view is selected, which lets a long
        // address scroll if the layout uses marquee ellipsizing.
        upiIdText.setSelected(true);
    }

    /**
     * Storing the address in the arguments Bundle rather than a field lets the framework restore
     * it when it recreates the fragment through the empty constructor.
     */
    public static UpiIdFragment newInstance(String vpa) {
        UpiIdFragment fragment = new UpiIdFragment();
        Bundle b = new Bundle();
        b.putString(argKey, vpa);
        fragment.setArguments(b);
        return fragment;
    }

    private void setupContinueClick() {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sheet is added to this fragment's child manager, and this fragment
                // implements ConfirmListener for its answer. The direct branch calls onProceed
                // without setAuthorized, so the host keeps whatever authorized value it already
                // had.
                if (getActivity() != null && BiometricAuthHelper.isAuthAvailable(getContext())) {
                    ConfirmBottomSheet.newInstance().show(getChildFragmentManager(), "active_system_auth_fragment");
                } else {
                    listener.onProceed();
                }
            }
        });
    }

    private void setupToolbar(View view) {
        // The host must be an AppCompatActivity, or the cast throws. The layout's toolbar replaces
        // the activity's action bar, with an empty title and an up arrow.
        if (getActivity() == null) return;
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        if (((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle("");
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void onNoClicked() {
        // The "no" answer still lets the user continue, but only after recording authorized as
        // false.
        if (listener == null || getActivity() == null) return;
        listener.setAuthorized(false);
        listener.onProceed();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks UpiIdListener fails at once, instead of failing later on
        // a click.
        if (context instanceof UpiIdListener) {
            listener = (UpiIdListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments upiId stays null, and onViewCreated then shows an empty text.
        if (getArguments() != null) {
            upiId = getArguments().getString(argKey);
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // While FragmentNavigator.enabled is set, every enter and exit transition becomes an empty
        // 0 ms animation, so the fragment switches with no visible motion.
        if (FragmentNavigator.enabled) {
            Animation animation = new Animation() {
            };
            animation.setDuration(0);
            return animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_upi_id, container, false);
        // bindViews must run first, because the click setup uses continueButton.
        bindViews(view);
        setupContinueClick();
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
        UiUtils.ignore(UpiIdFragment.class.getSimpleName());
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after onCreateView, so upiIdText is already bound here.
        upiIdText.setText(upiId);
        startBorderAnimation();
    }

    @Override
    public void onYesClicked() {
        // Only SUCCESS and FAILED are handled; any other AuthState is ignored. SUCCESS sets
        // authorized to true before onProceed, so the host sees the flag when it proceeds.
        Observer<AuthState> authStateObserver = new Observer<AuthState>() {
            @Override
            public void onChanged(AuthState authState) {
                switch (authState) {
                    case SUCCESS:
                        if (getActivity() == null || listener == null) return;
                        listener.setAuthorized(true);
                        listener.onProceed();
                        break;
                    case FAILED:
                        Toast.makeText(getContext(), getString(R.string.message_system_authentication_failed), Toast.LENGTH_SHORT).show();
                        break;
                }
            }
        };

        // The activity is the lifecycle owner, so the observer can outlive this fragment's
        // attachment; that is why the SUCCESS case checks the activity and listener again.
        if (getActivity() != null) {
            BiometricAuthHelper.authenticate(getContext(),
                    getActivity())
                    .observe(getActivity(), authStateObserver);
        }
    }

    /**
     * On the confirm paths setAuthorized is called before onProceed.
     */
    public interface UpiIdListener {
        void setAuthorized(boolean authorized);
        void onProceed();
    }
}
