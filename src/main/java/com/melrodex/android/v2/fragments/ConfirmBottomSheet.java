/*
 * Shows a bottom sheet with yes and no buttons and passes each tap to a ConfirmListener. onAttach
 * picks the listener, onViewCreated wires the buttons to it, and onDetach clears it. Because of
 * the null checks in the click handlers, taps that arrive after detachment are ignored.
 */
package com.melrodex.android.v2.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.melrodex.android.v2.R;
import com.melrodex.utils.UiUtils;

public class ConfirmBottomSheet extends BottomSheetDialogFragment {

	/**
	 * The parent fragment or host activity must implement this contract. Each method runs once per
	 * tap on its button.
	 */
	public interface ConfirmListener {
		void onYesClicked();

		void onNoClicked();
	}

	/**
	 * Called from onViewCreated, so the view passed in is the one returned by onCreateView. Both
	 * button ids must be present in that layout.
	 */
	private void bindButtons(View v) {
		Button buttonYes = v.findViewById(R.id.buttonYes);
		Button buttonNo = v.findViewById(R.id.buttonNo);

		buttonNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onNoClicked();
				}
			}
		});

		buttonYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onYesClicked();
				}
			}
		});
	}

	private ConfirmListener listener;

	public ConfirmBottomSheet() {
	}

	public static ConfirmBottomSheet newInstance() {
		ConfirmBottomSheet fragment = new ConfirmBottomSheet();
		return fragment;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The listener is the parent fragment if there is one, otherwise the host activity
		Fragment vParent = getParentFragment();

		// A parent fragment takes precedence over the activity, even when both implement the
		// interface. If the chosen object does not implement ConfirmListener, the cast throws
		// ClassCastException during attach.
		if (vParent != null) {
			this.listener = (ConfirmListener) vParent;
		}
		else {
			this.listener = (ConfirmListener) context;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_active_system_auth, container, false);
	}

	@Override
	public void onDetach() {
		// Cleared before super.onDetach so the click handlers stop calling back into a host that
		// is detaching.
		this.listener = null;
		super.onDetach();
	}

	@Override
	public void onResume() {
		super.onResume();
		UiUtils.ignore(ConfirmBottomSheet.class.getSimpleName());
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		bindButtons(view);
	}
}
