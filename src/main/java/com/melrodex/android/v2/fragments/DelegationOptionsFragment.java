/*
 * Shows two tappable text options, and each opens DelegationListActivity with an int "pos" extra:
 * 0 for the text_to_you view, 1 for text_by_you. newInstance stores the new fragment in the static
 * instance field, and onDestroy clears that field only while it still points at the fragment being
 * destroyed. onResume passes the class's simple name to UiUtils.ignore.
 */
package com.melrodex.android.v2.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DelegationListActivity;
import com.melrodex.utils.UiUtils;

public class DelegationOptionsFragment extends Fragment implements View.OnClickListener{

    public static DelegationOptionsFragment instance;

    public static DelegationOptionsFragment newInstance(){
        instance= new DelegationOptionsFragment();
        return instance;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView= inflater.inflate(R.layout.layout_delegation_options,container,false);

        TextView toYou= rootView.findViewById(R.id.text_to_you);
        TextView byYou= rootView.findViewById(R.id.text_by_you);

        toYou.setOnClickListener(this);
        byYou.setOnClickListener(this);

        return rootView;
    }

    /**
     * Both branches build the same Intent and differ only in the "pos" value, so the list screen
     * must read "pos" to choose what to show. A click from any other view returns before an Intent
     * is used.
     */
    @Override
    public void onClick(View v) {
        int selectedPos= 0;
        Intent intent;
        switch (v.getId()){
            case R.id.text_to_you:
                intent= new Intent(getActivity(), DelegationListActivity.class);
                selectedPos= 0;
                break;
            case R.id.text_by_you:
                intent= new Intent(getActivity(), DelegationListActivity.class);
                selectedPos= 1;
                break;
            default:return;
        }
        intent.putExtra("pos", selectedPos);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(DelegationOptionsFragment.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Comparing with this stops an older fragment's late onDestroy from clearing a newer one
        // that newInstance has since stored.
        if (instance == this) {
            instance = null;
        }
    }
}
