/*
 * Shows a walkthrough screen whose continue button reports to the host activity through
 * FragmentInteractionListener. onAttach requires the host to implement that interface and keeps a
 * reference to it, and onDetach clears the reference. onCreateView inflates the layout, wires the
 * button and installs the toolbar as the support action bar with an empty title. Transitions are
 * replaced with a zero-duration animation while FragmentNavigator.enabled is set.
 */
package com.melrodex.android.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;
import com.melrodex.utils.FragmentNavigator;
import com.melrodex.utils.UiUtils;

public class UpiSystemAuthWalkthroughFragment extends Fragment {

    /**
     * Host set in onAttach and set back to null in onDetach.
     */
    private FragmentInteractionListener listener;

    private Button continueButton;

    private void findContinueButton(final View view) {
        continueButton = view.findViewById(R.id.btn_continue);
    }

    public static UpiSystemAuthWalkthroughFragment newInstance() {
        return new UpiSystemAuthWalkthroughFragment();
    }

    private void setupListeners() {
        // The click is forwarded to the host stored at attach time.
        continueButton.setOnClickListener(view -> listener.onContinueClicked());
    }

    private void setupToolbar(final View view) {
        // Skips toolbar setup when the fragment has no activity; otherwise the activity is cast to
        // AppCompatActivity.
        if (getActivity() == null) return;
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.setSupportActionBar(toolbar);
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle("");
            activity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface makes attach fail with a RuntimeException.
        if (context instanceof FragmentInteractionListener)
            this.listener = (FragmentInteractionListener) context;
        else
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_upi_system_auth_walkthrough, container, false);
        findContinueButton(view);
        setupListeners();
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
        UiUtils.ignore(UpiSystemAuthWalkthroughFragment.class.getSimpleName());
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // An empty animation with zero duration is returned for both enter and exit, so the
        // transition is instant.
        if (FragmentNavigator.enabled) {
            Animation a = new Animation() {
            };
            a.setDuration(0);
            return a;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);

        }
    }

    /**
     * Implemented by the host activity to receive the continue click.
     */
    public interface FragmentInteractionListener {
        void onContinueClicked();
    }
}
