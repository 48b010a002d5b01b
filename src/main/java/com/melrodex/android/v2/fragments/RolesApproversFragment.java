package com.melrodex.android.v2.fragments;

import android.content.Context;
import android.os.Bundle;

import app.category.ApiResponse;

/**
 * The signed-in user's own roles and approvers (the "Roles/Approvers" tab of the profile). It is
 * EmployeeRolesFragment for the user themselves: the roles ("role_types") and superiors come from
 * the user's profile that sign-in keeps ("user_info" in melrodex_pref) instead of the admin's
 * request about another employee.
 */
public class RolesApproversFragment extends EmployeeRolesFragment {

    public static RolesApproversFragment newInstance() {
        RolesApproversFragment fragment = new RolesApproversFragment();
        Bundle args = new Bundle();
        args.putParcelable("employee", null);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onRefresh() {
        if (getActivity() == null) return;
        ApiResponse profile = new ApiResponse();
        profile.setStatusCode(200);
        profile.setResponseBody(getActivity().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE)
                .getString("user_info", "{}"));
        onItemChanged(profile, 10);
    }
}
