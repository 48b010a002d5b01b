/*
 * Shows the roles and the superiors of one employee as numbered text rows, loaded from a
 * ControlledUserInfoRequest for that employee's id. newInstance stores the employee in the
 * arguments, onCreate reads it back, and onCreateView posts a first refresh. A response tagged
 * with type 10 and status 200 is parsed into details. showRoles and showApprovers then rebuild
 * their containers from the "role_types" and "superiors" arrays. The refresh indicator is turned
 * off after every callback, whatever its outcome.
 */
package com.melrodex.android.v2.fragments;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.R;
import com.melrodex.models.EmployeeModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.ControlledUserInfoRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeRolesFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,ItemChangeListener {


    /**
     * Latest instance from newInstance; onDestroy clears it only if it still points to the
     * fragment being destroyed.
     */
    public static EmployeeRolesFragment instance;

    LinearLayout rolesContainer;

    LinearLayout approversContainer;

    private EmployeeModel employee;

    private SwipeRefreshLayout swipeRefresh;

    /**
     * Last parsed response body, read by showRoles and showApprovers and replaced on each
     * successful type 10 response.
     */
    JSONObject details;


    public EmployeeRolesFragment() {
        // Required empty public constructor
    }


    public static EmployeeRolesFragment newInstance(EmployeeModel employee ) {
        EmployeeRolesFragment fragment = new EmployeeRolesFragment();
        instance=fragment;
        Bundle args = new Bundle();
        args.putParcelable("employee",employee);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Clears the container, then adds one row per entry of "superiors", written as position, name
     * and role type. For example, a second entry with name A and role_type B reads "2. A (B)". An
     * empty array adds a single "No superiors assigned" row. A JSONException, such as a missing
     * "superiors" key, ends the method and keeps only the rows added before it.
     */
    public void showApprovers(){
        approversContainer.removeAllViews();
        try
        {


            if (details != null && !details.toString().equals("")) {
                JSONArray appr_roles=details.getJSONArray("superiors");
                JSONObject role;
                for (int i = 0; i < appr_roles.length(); i++) {
                    role= appr_roles.getJSONObject(i);
                    String name=MelrodexUtils.jsonStringOrNull(role,"name");
                    String role_type=MelrodexUtils.jsonStringOrNull(role,"role_type");

                    final TextView textView=new TextView(getActivity());
                    textView.setText((i+1)+". "+name+" (" +role_type+")");
                    // Before API 23 only the overload taking a Context exists; from 23 on, the
                    // single-argument form is used.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        textView.setTextAppearance(getActivity(), R.style.MelrodexMediumText);
                    else
                        textView.setTextAppearance(R.style.MelrodexMediumText);
                    LinearLayout.LayoutParams mediumParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    // getDimensionPixelSize already returns pixels, so the margin is used as is.
                    mediumParams.topMargin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small);
                    textView.setLayoutParams(mediumParams);
                    approversContainer.addView(textView);
                }
                    if(appr_roles.length()==0)
                    {
                        final TextView textView=new TextView(getActivity());
                        textView.setText("No superiors assigned");
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                            textView.setTextAppearance(getActivity(), R.style.MelrodexMediumText);
                        else
                            textView.setTextAppearance(R.style.MelrodexMediumText);
                        LinearLayout.LayoutParams mediumParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                        mediumParams.topMargin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small);
                        textView.setLayoutParams(mediumParams);
                        approversContainer.addView(textView);
                    }




            }
        }catch (JSONException ignored)
        {

        }
    }


    /**
     * Rebuilds rolesContainer from the "role_types" array the same way showApprovers does,
     * numbering each entry's "name" from 1 and showing "No roles assigned" when the array is
     * empty. Every exception is swallowed here, so a missing name stops the loop and keeps the
     * rows added so far.
     */
    public void showRoles(){
        rolesContainer.removeAllViews();
        try
        {


            if (details != null && !details.toString().equals("")) {
                JSONArray roles=details.getJSONArray("role_types");

                for (int i = 0; i < roles.length(); i++) {
                    String role_name=roles.getJSONObject(i).getString("name");

                    final TextView textView=new TextView(getActivity());
                    textView.setText((i+1)+". "+role_name);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        textView.setTextAppearance(getActivity(), R.style.MelrodexMediumText);
                    else
                        textView.setTextAppearance(R.style.MelrodexMediumText);
                    LinearLayout.LayoutParams mediumParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    mediumParams.topMargin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small);
                    textView.setLayoutParams(mediumParams);
                    rolesContainer.addView(textView);
                }

                if(roles.length()==0)
                {
                    final TextView textView=new TextView(getActivity());
                    textView.setText("No roles assigned");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        textView.setTextAppearance(getActivity(), R.style.MelrodexMediumText);
                    else
                        textView.setTextAppearance(R.style.MelrodexMediumText);
                    LinearLayout.LayoutParams mediumParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    mediumParams.topMargin = getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin_small);
                    textView.setLayoutParams(mediumParams);
                    rolesContainer.addView(textView);
                }
            }
        }catch (Exception ignored)
        {

        }
    }


    @Override
    public void onRefresh() {
        // Type 10 is the tag that onItemChanged accepts; the request needs the employee read in
        // onCreate.
        new ControlledUserInfoRequest(this,employee.getEmployee_id(),10);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the arguments that newInstance sets.
        employee = getArguments().getParcelable("employee");

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view=inflater.inflate(R.layout.layout_roles_approvers_employee, container, false);
        swipeRefresh =view.findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(R.color.accent);
        swipeRefresh.setOnRefreshListener(this);
        // A user swipe turns the indicator on by itself, so only this first, posted load sets it
        // explicitly before calling onRefresh.
        swipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                    swipeRefresh.setRefreshing(true);
                onRefresh();
            }
        });

        rolesContainer=(LinearLayout) view.findViewById(R.id.ll_roles);
        approversContainer=(LinearLayout) view.findViewById(R.id.ll_approvers);


        return view;

    }


    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(EmployeeRolesFragment.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (instance == this)
            instance = null;
    }


    @Override
    public void onItemChanged(Object item, int type){
        ApiResponse response=(ApiResponse) item;
        // Any other type or status skips parsing and keeps the rows already shown. A body that is
        // not a JSON object also keeps the old details.
        if(type==10 && response.getStatusCode()==200) {
            try {
                details = new JSONObject(response.getResponseBody());
                showRoles();
                showApprovers();

            } catch (JSONException ignored) {
            }
        }
        swipeRefresh.setRefreshing(false);
    }
}
