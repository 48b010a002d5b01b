/*
 * Shows the signed-in user's name, phone and email from the stored user_info JSON, and the
 * organization's name, address and logo from the application's organization model. onCreateView
 * finds the views, fills them once, then posts a refresh that asks the host DashBoardActivity to
 * start a sync. A static field holds the most recently created fragment, and onDestroy clears it
 * only while it still points to the fragment being destroyed.
 */
package com.melrodex.android.v2.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.ReadOnlyTextBoxView;
import com.melrodex.models.OrganizationModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.ImageUtils;
import com.melrodex.utils.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivProfileFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    public static PrivProfileFragment instance = null;
    public SwipeRefreshLayout refreshLayout;
    private ReadOnlyTextBoxView orgNameView;
    private ReadOnlyTextBoxView orgAddressView;
    private ReadOnlyTextBoxView adminNameView;
    private ReadOnlyTextBoxView adminPhoneView;
    private ReadOnlyTextBoxView adminEmailView;
    private ImageView orgLogoView;
    View backgroundView;

    public static PrivProfileFragment newInstance() {
        // Each call replaces the static instance, so it refers to the most recently created
        // fragment until that fragment is destroyed.
        instance = new PrivProfileFragment();

        return instance;
    }

    /**
     * Reads user_info from the host's prefs, so the host must be an EverythingDotMe, and writes
     * into the views found in onCreateView, so it must run after them. A JSONException ends the
     * method early, and any views not yet set keep their old text.
     */
    public void loadProfile() {
        JSONObject userinfo = null;
        OrganizationModel orgModel = null;

        try {

            userinfo = new JSONObject(((EverythingDotMe) getActivity()).prefs.getString("user_info", ""));


            if (!userinfo.toString().equals("")) {
                if (userinfo.get("first_name") != null) {

                    // The name is the title, a dot, then first, middle and last names joined by
                    // spaces, with the middle and last parts left out when jsonStringOrNull gives
                    // null for them: title "Dr", first "Ann", last "Lee" and no middle name give
                    // "Dr.Ann Lee".
                    if (MelrodexUtils.jsonStringOrNull(userinfo, "middle_name") != null) {
                        if (MelrodexUtils.jsonStringOrNull(userinfo, "last_name") != null) {
                            adminNameView.setText(userinfo.getString("title") + "." + userinfo.getString("first_name") + " " + userinfo.getString("middle_name") + " " + userinfo.getString("last_name"));
                        } else {
                            adminNameView.setText(userinfo.getString("title") + "." + userinfo.getString("first_name") + " " + userinfo.getString("middle_name"));
                        }
                    } else {
                        if (MelrodexUtils.jsonStringOrNull(userinfo, "last_name") != null) {
                            adminNameView.setText(userinfo.getString("title") + "." + userinfo.getString("first_name") + " " + userinfo.getString("last_name"));
                        } else {
                            adminNameView.setText(userinfo.getString("title") + "." + userinfo.getString("first_name"));
                        }
                    }
                }

                if (userinfo.get("mobile_number") != null) {
                    // The extension and number are joined with no separator between them.
                    adminPhoneView.setText(userinfo.getString("mobile_extension") + userinfo.getString("mobile_number"));

                }

                if (userinfo.get("email_id") != null) {
                    adminEmailView.setText(userinfo.getString("email_id"));

                }

            }
            // A failure while getting the organization leaves orgModel null, so the organization
            // fields keep their current text.
            try {
                orgModel = ((MelrodexApplication) getActivity().getApplication()).getOrganization();
            } catch (Exception e) {
            }
            if (orgModel != null) {
                orgAddressView.setText(orgModel.getAddress());
                orgNameView.setText(orgModel.getOrg());
            }
            String org_logo = MelrodexUtils.jsonStringOrNull(userinfo, "client_logo_url");
            String org_name = MelrodexUtils.jsonStringOrNull(userinfo, "org_name");
            // Do the UI changes
            if (org_logo == null || org_logo.isEmpty()) {

                // No logo configured: hide the logo view, the name is not shown instead.
                orgLogoView.setVisibility(View.GONE);
            } else {
                // Enable the visibility.
                orgLogoView.setVisibility(View.VISIBLE);

                // Load the logo image.
                ImageUtils.loadImage(getContext(), org_logo, orgLogoView);

                // Set the patterned background.
                backgroundView.setBackgroundResource(R.drawable.aa_bg_org_logo_pattern);
            }
        } catch (JSONException e1) {

        }
    }

    @Override
    public void onRefresh() {
        // The check skips the sync if the refresh fires after the fragment is detached; the cast
        // means the host must be a DashBoardActivity.
        if(getActivity() != null){
            ((DashBoardActivity) getActivity()).startSyncTask();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All views are looked up here before loadProfile runs, because it writes to them.
        View v = inflater.inflate(R.layout.aa_layout_priv_profile, container, false);
        refreshLayout = v.findViewById(R.id.swipe_refresh);
        refreshLayout.setColorSchemeResources(R.color.accent);
        orgNameView = v.findViewById(R.id.rotb_org_name);
        orgAddressView = v.findViewById(R.id.rotb_org_address);
        adminNameView = v.findViewById(R.id.rotb_admin_name);
        adminPhoneView = v.findViewById(R.id.rotb_admin_phone);
        adminEmailView = v.findViewById(R.id.rotb_admin_email);
        orgLogoView = v.findViewById(R.id.image_org);
        backgroundView = v.findViewById(R.id.bg_illustration);

        loadProfile();
        refreshLayout.setOnRefreshListener(this);
        // The first refresh is posted, so it runs after the view is returned; it turns on the
        // spinner and starts the sync, and nothing in this class turns the spinner off again.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        });


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(PrivProfileFragment.class.getSimpleName());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check stops a newer fragment's reference from being cleared when an older fragment
        // is destroyed.
        if (instance == this) {
            instance = null;
        }
    }
}
