/*
 * Runs a SIM-based registration: it lists the device's active SIM subscriptions, lets the user
 * pick one, and then drives a chain of three requests whose answers all come back through
 * onItemChanged, keyed by the request codes 10, 11 and 12. A successful token response (10) is
 * kept in smsTokenResponse and opens the SMS app with a prefilled message. Returning from that app
 * schedules the silent SMS verification (11), and a verified result triggers the register call
 * (12), whose VPA is handed to the host activity. The stepper is advanced at each stage, and any
 * failure shows the error panel, whose retry button starts again from the token request.
 * READ_PHONE_STATE must be granted before the SIM list and stepper are built.
 */
package com.melrodex.android.v2.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.OperatorSelectionAdapter;
import com.melrodex.android.v2.adapters.VerticalStepperAdapter;
import com.melrodex.framework.ui.BottomSpaceDecoration;
import com.melrodex.models.NetworkOperatorInfo;
import com.melrodex.models.SilentSmsReq;
import com.melrodex.models.SilentSmsRes;
import com.melrodex.models.SmsTokenReq;
import com.melrodex.models.SmsTokenRes;
import com.melrodex.utils.FragmentNavigator;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.NetworkUtil;
import com.melrodex.utils.UiUtils;
import com.melrodex.utils.UpiResponseParser;

import app.model.types.ResponseStatus;
import app.callbacks.ItemChangeListener;
import app.category.ApiResponse;
import app.request.UpiRegistrar;
import app.request.SilentSmsRequest;
import app.request.SmsTokenRequest;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link Fragment} subclass.
 * <p>
 * Use the {@link SimCardSelectionFragment#newInstance} factory method to
 * create an instance of this fragment.
 * <p>
 */
public class SimCardSelectionFragment extends Fragment implements ItemChangeListener {

    private TextView errorHeading;
    private TextView errorDescription;
    private String mobileNumber;
    private Button registerButton;
    private Button retryButton;
    private RecyclerView statesRecycler;
    private View dimBackground;
    private View registrationFailedView;
    private View registrationInProgressLoader;
    private BottomSheetBehavior bottomSheetBehavior;

    /**
     * Set in onAttach and cleared in onDetach, so the step-12 handler checks it for null before
     * delivering the VPA.
     */
    private OnRegistrationListener listener;
    private OperatorSelectionAdapter networkOperatorAdapter;
    private RecyclerView networkOperatorRecycler;
    private VerticalStepperAdapter stepAdapter;
    /**
     * The three requesters are rebuilt on every view creation by initRequesters, each tagged with
     * the request code that onItemChanged switches on.
     */
    private SmsTokenRequest tokenRequester;
    private SilentSmsRequest silentSmsRequester;
    private UpiRegistrar registrationVerifier;
    /**
     * Set only when the code-10 response parses; openSmsApp and buildSilentSmsRequest read it, so
     * both depend on the token step having succeeded.
     */
    private SmsTokenRes smsTokenResponse;

    /**
     * Starts (or restarts) the entire registration process.
     */
    private void retryRegistration() {
        // Resetting the stepper first means that a retry after any failed stage redraws progress
        // from the first step before the token is requested again.
        showProgress();
        requestSmsToken();
    }
    
    /* Sends the silent SMS verification request after a delay.*/
    private void scheduleSilentSms() {
        // The no-argument Handler binds to the calling thread's Looper, which here is the thread
        // that delivered onActivityResult.
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            public void run() {
                // buildSilentSmsRequest returns null once the fragment has no context, so nothing
                // is sent if the user left during the delay.
                if(buildSilentSmsRequest()!=null){
                    silentSmsRequester.send(buildSilentSmsRequest());
                }
            }
        };

        // The delay is 10000 ms, so the verification request goes out 10 seconds after the user
        // returns from the SMS app.
        handler.postDelayed(r, 10000);
    }

    /**
     * Requests the SMS token for the selected SIM card.
     */
    @SuppressLint("HardwareIds")
    private void requestSmsToken() {
        // The register button returns early when no operator is selected.
        NetworkOperatorInfo selectedOperator = networkOperatorAdapter.getSelectedOperator();

        SmsTokenReq req = new SmsTokenReq();
        req.setDeviceId(MelrodexUtils.getDeviceIdentifier(getContext()));
        // The value given here as the slot number is the identifier that getSimIdentifier stored
        // for that subscription in loadSimSubscriptions.
        req.setSimSlotNumber(selectedOperator.getImeiNumber());

        tokenRequester.requestSmsToken(req);
    }

    /**
     * A detached fragment reports false; below API 23 the permission is granted at install, so the
     * result is true.
     */
    private boolean hasPhoneStatePermission() {
        if (getContext() == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
        }

        return true;
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    private String getSimIdentifier(SubscriptionInfo si, int slotIndex){
        if (getContext() == null) {
            return null;
        }

        TelephonyManager mTelephonyManager = (TelephonyManager) getContext()
                .getSystemService(Context.TELEPHONY_SERVICE);

        // From API 28 the ICCID comes from the subscription itself. On API 26 and 27 the
        // subscriber id of the given subscription is used.
        // Below 26 the device id of the given slot is used. All of these need READ_PHONE_STATE.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return si.getIccId();
        }else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return mTelephonyManager.createForSubscriptionId(si.getSubscriptionId()).getSubscriberId();
        }else {
            return mTelephonyManager.getDeviceId(slotIndex);
        }
    }

    /**
     * Returns a list of available SIM cards.
     *
     * @return a list of sim cards.
     */
    @SuppressLint("MissingPermission")
    private List<NetworkOperatorInfo> loadSimSubscriptions() {
        // Null comes back both when detached and when the system gives no subscription list;
        // loadSimCards treats null and empty the same way.
        if (getContext() == null) {
            return null;
        }

        SubscriptionManager mSubscriptionManager = (SubscriptionManager) getContext()
                .getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        List<SubscriptionInfo> subscriptionList = mSubscriptionManager.getActiveSubscriptionInfoList();

        if (subscriptionList == null) {
            return null;
        } else {
            List<NetworkOperatorInfo> networkOperatorInfoList = new ArrayList<>();

            // One NetworkOperatorInfo is built for each active subscription, in the order
            // SubscriptionManager returns them.
            for (int i = 0; i < subscriptionList.size(); i++) {
                SubscriptionInfo subscriptionInfo = subscriptionList.get(i);
                NetworkOperatorInfo networkOperatorInfo = new NetworkOperatorInfo();
                networkOperatorInfo.setDisplayName(subscriptionInfo.getDisplayName().toString());
                networkOperatorInfo.setSubscriptionId(subscriptionInfo.getSubscriptionId());
                networkOperatorInfo.setSubscriptionName(subscriptionInfo.getCarrierName().toString());
                networkOperatorInfo.setImeiNumber(getSimIdentifier(subscriptionInfo, subscriptionInfo.getSimSlotIndex()));

                networkOperatorInfoList.add(networkOperatorInfo);
            }

            return networkOperatorInfoList;
        }
    }

    /**
     * Checks for pre-requisites to the Sim Selection, and requests for missing ones.
     */
    private void requestMissingPermissions() {
        List<String> requiredPermissions = new ArrayList<>();

        if (!hasPhoneStatePermission()) {
            requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
        }

        // Only READ_PHONE_STATE can be added, so the array has zero or one entry, and request code
        // 3 is sent only when it is missing.
        String[] permissions = requiredPermissions.toArray(
                new String[requiredPermissions.size()]);

        if (permissions != null) {
            if (permissions.length > 0) {
                requestPermissions(permissions, 3);
            }
        }

    }

    /* Builds the silent SMS verification request.*/
    @SuppressLint("HardwareIds")
    private SilentSmsReq buildSilentSmsRequest(){
        if (getContext() == null) {
            return null;
        }

        PackageManager pm = getContext().getPackageManager();
        PackageInfo packageInfo = null;
        // If the package lookup throws, packageInfo stays null and the app name and version are
        // left unset.
        try {
            packageInfo = pm.getPackageInfo(getContext().getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
        }
        SilentSmsReq silentRequest = new SilentSmsReq();
        silentRequest.setTokenId(smsTokenResponse.getTokenId());
        silentRequest.setDeviceId(MelrodexUtils.getDeviceIdentifier(getContext()));
        silentRequest.setDeviceOs("ANDROID");
        silentRequest.setDeviceType("ANDROID");
        // Avoids repeating the maker: with MANUFACTURER "Maker" and MODEL "Maker Z5" the model
        // stays "Maker Z5", while MODEL "Z5" becomes "Maker Z5".
        silentRequest.setDeviceModel(Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL : String.format("%s %s", Build.MANUFACTURER, Build.MODEL));
        if(packageInfo!=null) {
            silentRequest.setDeviceApp(packageInfo.packageName);
            silentRequest.setAppVersion(packageInfo.versionName);
        }
        return  silentRequest;
    }

    /**
     * Four step messages in order, matching the four places that call stepAdapter.advance: token
     * received, return from the SMS app, silent SMS verified, VPA received.
     */
    private List<VerticalStepperAdapter.StepItem> buildUpiStepMessages() {

        List<VerticalStepperAdapter.StepItem> stepItemList = new ArrayList<>();

        stepItemList.add(new VerticalStepperAdapter.StepItem(getString(R.string.register_upi_step1_message)));
        stepItemList.add(new VerticalStepperAdapter.StepItem(getString(R.string.register_upi_step2_message)));
        stepItemList.add(new VerticalStepperAdapter.StepItem(getString(R.string.register_upi_step3_message)));
        stepItemList.add(new VerticalStepperAdapter.StepItem(getString(R.string.register_upi_step4_message)));

        return stepItemList;
    }

    private void initRequesters() {
        // A non-null tokenRequester means a previous view created all three, so each is released
        // or detached before being replaced.
        if (tokenRequester != null) {
            tokenRequester.release();
            silentSmsRequester.detach();
            registrationVerifier.detach();
        }
        // The third argument is the request code that later arrives in onItemChanged.
        tokenRequester = new SmsTokenRequest(this, getContext(), 10);
        silentSmsRequester = new SilentSmsRequest(this, getContext(), 11);
        registrationVerifier = new UpiRegistrar(this, getContext(), 12);
    }

    private void bindViews(View view) {
        TextView mobileInfo = view.findViewById(R.id.text_mobile_info);
        registerButton = view.findViewById(R.id.btn_register);
        networkOperatorRecycler = view.findViewById(R.id.networkOperatorRecycler);
        statesRecycler = view.findViewById(R.id.recycler_registration_states);

        // Shows only the digits from index 7 onwards, for example "9876543210" becomes
        // "XXXXXXX210"; with no number the text gets just "XXXXXXX".
        String mobileInfoText = String.format(getString(R.string.message_your_regstered_mob_for_upi_reg_formatted), "XXXXXXX" + (mobileNumber != null ? mobileNumber.substring(7) : ""));

        mobileInfo.setText(mobileInfoText);

        bottomSheetBehavior = BottomSheetBehavior.from(view.findViewById(R.id.stepper_bottom_sheet));

        // The sheet cannot be swiped away, so it only moves between collapsed and expanded.
        bottomSheetBehavior.setHideable(false);

        dimBackground = view.findViewById(R.id.dim_bg);

        registrationFailedView = view.findViewById(R.id.registration_failed_view);
        registrationInProgressLoader = view.findViewById(R.id.registration_in_progress_loader);

        errorHeading = view.findViewById(R.id.reg_error_heading);
        errorDescription = view.findViewById(R.id.reg_error_desc);
        retryButton = view.findViewById(R.id.reg_retry);
    }

    public SimCardSelectionFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SimCardSelectionFragment.
     */

    public static SimCardSelectionFragment newInstance(String mobileNumber) {
        SimCardSelectionFragment fragment = new SimCardSelectionFragment();
        Bundle args = new Bundle();
        // The number travels in the arguments Bundle under "mobile_number" and is read back in
        // onCreate.
        args.putString("mobile_number", mobileNumber);

        fragment.setArguments(args);
        return fragment;
    }

    private void requestPhonePermission() {
        if (getActivity() == null) {
            return;
        }

        // Request code 1, handled in onRequestPermissionsResult together with code 3.
        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 1);
    }

    private void setClickListeners() {
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Does nothing when no SIM list was loaded (permission denied or no active SIM) or
                // nothing is selected.
                if (networkOperatorAdapter == null || networkOperatorAdapter.getSelectedOperator() == null) {
                    return;
                }

                // While on Wi-Fi, registration does not start; the sheet is shown instead and the
                // user has to tap again.
                if (NetworkUtil.isWifiConnected(getContext())) {
                    MobileNetworkSheetFragment.newInstance().show(getChildFragmentManager(), "switch_to_mobile_network_fragment");
                    return;
                }

                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                retryRegistration();
            }
        });

        dimBackground.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dimmed background dismisses the sheet only while the failure view is shown,
                // not while progress is running.
                if (registrationFailedView.getVisibility() == View.VISIBLE) {
                    bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                // Dimming follows the sheet: it shows in every state except collapsed, including
                // while dragging or settling.
                if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    dimBackground.setVisibility(View.INVISIBLE);
                } else {
                    dimBackground.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryRegistration();
            }
        });
    }

    private void setupStepList() {
        statesRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        stepAdapter = new VerticalStepperAdapter(buildUpiStepMessages());
        statesRecycler.setAdapter(stepAdapter);

        statesRecycler.addItemDecoration(new BottomSpaceDecoration(70));
    }

    private void setupToolbar(View view) {
        if (getActivity() == null) {
            return;
        }

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        // The cast assumes the host is an AppCompatActivity.
        AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();

        appCompatActivity.setSupportActionBar(toolbar);

        if (appCompatActivity.getSupportActionBar() != null) {
            appCompatActivity.getSupportActionBar().setTitle("");
            appCompatActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            appCompatActivity.getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    private void loadSimCards() {
        List<NetworkOperatorInfo> networkOperatorInfoList = loadSimSubscriptions();

        // With no SIM, networkOperatorAdapter stays null, which keeps the register button inert.
        if (networkOperatorInfoList == null || networkOperatorInfoList.size() == 0) {
            return;
        }

        networkOperatorRecycler.setLayoutManager(new LinearLayoutManager(getActivity()));
        networkOperatorAdapter = new OperatorSelectionAdapter(networkOperatorInfoList, 0);
        networkOperatorRecycler.setAdapter(networkOperatorAdapter);
    }

    private void showError(String heading, String description) {
        errorHeading.setText(heading);
        errorDescription.setText(description);

        // showError and showProgress toggle the same pair of views, so only one of the loader and
        // the failure panel is visible.
        registrationInProgressLoader.setVisibility(View.GONE);
        registrationFailedView.setVisibility(View.VISIBLE);
    }

    private void showProgress() {
        registrationFailedView.setVisibility(View.GONE);
        registrationInProgressLoader.setVisibility(View.VISIBLE);
        stepAdapter.reset();
    }

    private void openSmsApp() {

        // A token response without a sender number is reported as a step-1 failure, and no SMS app
        // is opened.
        if (smsTokenResponse.getSenderNo() == null) {
            showError(getString(R.string.upi_reg_step1_error_heading), getString(R.string.upi_reg_step1_error_desc));
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        // The number goes both in the smsto: URI and in the "address" extra, and the encrypted
        // message is prefilled as "sms_body" for the user to send.
        sendIntent.setData(Uri.parse("smsto:" + smsTokenResponse.getSenderNo()));
        sendIntent.putExtra("address", smsTokenResponse.getSenderNo());
        sendIntent.putExtra("sms_body", smsTokenResponse.getEncryptedMsg());
        sendIntent.putExtra("exit_on_sent", true);
        // Request code 1 is picked up in onActivityResult, which continues the chain.
        startActivityForResult(sendIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // resultCode is not checked, so any return from the SMS app advances the stepper and
            // schedules the verification.
            case (1):
                stepAdapter.advance();
                scheduleSilentSms();
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnRegistrationListener, or attaching throws a
        // RuntimeException.
        if (context instanceof OnRegistrationListener) {
            listener = (OnRegistrationListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mobileNumber = getArguments().getString("mobile_number");
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // While FragmentNavigator.enabled is set, a zero-duration animation makes enter and exit
        // transitions instant.
        if (FragmentNavigator.enabled) {
            Animation nextAnimation = new Animation() {

            };
            nextAnimation.setDuration(0);
            return nextAnimation;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_upi_sim_card_selection, container, false);
        // Views must be bound before setClickListeners, which attaches listeners to the buttons
        // and the bottom sheet found here.
        bindViews(view);
        setupToolbar(view);
        setClickListeners();
        initRequesters();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the requesters created in initRequesters when the fragment is destroyed.
        tokenRequester.release();
        silentSmsRequester.detach();
        registrationVerifier.detach();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Request code 3, from requestMissingPermissions, and 1, from requestPhonePermission,
            // are handled. A grant loads the SIM list and the step list.
            case 1:
            case 3:
                // Only READ_PHONE_STATE entries are acted on; a grant rebuilds the SIM and step
                // lists.
                for (int i = 0; i < permissions.length; i++) {
                    if (permissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
                        if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

                            // If the rationale should be shown, the snackbar's OK action asks
                            // again with request code 1; otherwise a different snackbar built by
                            // UiUtils is shown.
                            if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                                Snackbar snackbar = Snackbar.make(registerButton, getString(R.string.message_read_phone_state_rationale), Snackbar.LENGTH_INDEFINITE);
                                snackbar.getView().setBackgroundResource(R.color.error_color);
                                snackbar.setAction(R.string.action_ok, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        requestPhonePermission();
                                    }
                                });

                                snackbar.show();
                            } else {
                                UiUtils.showSnackbarWithAction(getActivity(), registerButton, getString(R.string.message_permission_phone), Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);
                            }
                        } else {
                            refreshContent();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(SimCardSelectionFragment.class.getSimpleName());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Asks under code 3 when the permission is missing; the check below then also calls
        // requestPhonePermission, and content loads right away only when it is already granted.
        requestMissingPermissions();

        if (!hasPhoneStatePermission()) {
            requestPhonePermission();
        } else {
            refreshContent();
        }
    }

    /**
     * Reloads the SIM list and builds a fresh step adapter; it runs at view creation when
     * permitted and again after each grant.
     */
    public void refreshContent() {
        loadSimCards();
        setupStepList();
    }

    @Override
    public void onItemChanged(Object object, int requestCode) {
        // Every callback object is cast to ApiResponse before the request code is checked.
        ApiResponse result = (ApiResponse) object;
        switch (requestCode) {

            case 10:
                // The break inside runs only on success; a non-200 status or an unparseable body
                // falls through to showError with the response message.
                if (result.getStatusCode() == 200) {
                    smsTokenResponse = UpiResponseParser.parseSmsToken(result.getResponseBody());
                    if(smsTokenResponse !=null){
                        stepAdapter.advance();
                        openSmsApp();
                        break;
                    }
                }
                showError(getString(R.string.upi_reg_step0_error_heading), result.getMessage());
                break;
            case 11:
                if (result.getStatusCode() == 200) {
                    SilentSmsRes response = UpiResponseParser.parseSilentSms(result.getResponseBody());
                    if (response != null) {
                        // ALREADY_REGISTERED is handled like VERIFIED, so both go on to the
                        // register call.
                        if (response.getResStatus() == ResponseStatus.VERIFIED || response.getResStatus() == ResponseStatus.ALREADY_REGISTERED) {
                            stepAdapter.advance();
                            registrationVerifier.register();
                            break;
                        }
                    }
                }
                showError(getString(R.string.upi_reg_step2_error_heading), result.getMessage());
                break;

            case 12:

                if (result.getStatusCode() == 200) {
                    String userVpa = UpiResponseParser.parseUserVpa(result.getResponseBody());
                    // A null VPA counts as a failure of the last step.
                    if (userVpa != null) {
                        stepAdapter.advance();
                        // After onDetach the listener is null, so a VPA that arrives then is not
                        // delivered.
                        if (listener != null) {
                            listener.onVpaReceived(userVpa);
                        }
                        break;
                    }
                }
                showError(getString(R.string.upi_reg_step3_error_heading), result.getMessage());
                break;
        }
    }

    /**
     * Implemented by the host activity, which receives the VPA once the last step succeeds.
     */
    public interface OnRegistrationListener {
        void onVpaReceived(String vpa);
    }
}
