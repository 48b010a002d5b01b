/*
 * Holds app-wide session state and starts the app's services when the process starts: crash
 * reporting, analytics, a Kinesis recorder backed by Cognito credentials, the database helper and
 * a chat restore-id receiver. Session data is served in two ways: from in-memory fields filled
 * through setters (organization, wallets, cards, user info, permissions, extra fields), and from
 * JSON strings in the "melrodex_pref" preferences, which are parsed again on every call. Most list
 * getters return a shallow clone, so callers can reorder without touching the source. When the UI
 * is hidden, onTrimMemory flushes Kinesis, syncs, and arms a one-shot foreground callback. The
 * prefs field is set in onCreate, so methods that use it need onCreate to have run.
 */
package com.melrodex.android.v2;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.kinesis.kinesisrecorder.KinesisRecorder;
import com.amazonaws.regions.Regions;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.melrodex.models.CardModel;
import com.melrodex.models.CountryCodeModel;
import com.melrodex.models.CurrencyModel;
import com.melrodex.models.ExpenseType;
import com.melrodex.models.ExtraFieldModel;
import com.melrodex.models.OrganizationModel;
import com.melrodex.models.StatusModel;
import com.melrodex.models.WalletModel;
import com.melrodex.services.KinesisSubmitAllRecordsIService;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.MelrodexUtils;

import app.tracking.events.Analytics;

import app.sync.core.service.BackgroundSyncManager;

import app.db.DatabaseHelper;

import app.core.common.logging.AppLogger;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as lifecycle callbacks only from onTrimMemory, and only onActivityStarted has a
 * body.
 */
public class MelrodexApplication extends MultiDexApplication implements Application.ActivityLifecycleCallbacks {

    /**
     * Created in onCreate; onTrimMemory calls sync() on it when the UI is hidden.
     */
    public BackgroundSyncManager appServices;
    OrganizationModel organization;

    /**
     * Starts empty; setWallets swaps in the caller's list as is, without copying it.
     */
    ArrayList<WalletModel> wallets = new ArrayList<>();
    /**
     * Stays null until setCardList is called; getCardList turns null into a new empty list.
     */
    ArrayList<CardModel> cardList;


    JSONObject userInfo;

    public JSONObject orgJson;


    private JSONObject permissionInfo;

    public SharedPreferences prefs;

    /**
     * Held only in memory; getRequestHeaders takes its token from the "melrodex-token" preference,
     * not from this field.
     */
    String authToken = null;

    ArrayList<ExtraFieldModel> extraFields = new ArrayList<>();
    private String deviceName;

    /**
     * Filled on the first getDefaultCurrency call that gives a non-null result, then reused;
     * clearSessionData leaves it as is.
     */
    private CurrencyModel defaultCurrency;

    public CognitoCachingCredentialsProvider credentialsProvider;

    public KinesisRecorder kinesisRecorder;
    ArrayList<CountryCodeModel> countryCodes;

    private DatabaseHelper userSession;
    /**
     * Static, so other classes can reach it without the application instance; it is assigned in
     * onCreate.
     */
    public static FirebaseAnalytics analytics;

    private void loadDeviceName() {
        deviceName = buildDeviceName();
    }

    /**
     * Starts the service on each call; onCreate and onTrimMemory both call it.
     */
    private void startKinesisService() {
        Intent pushIntent = new Intent(this, KinesisSubmitAllRecordsIService.class);
        startService(pushIntent);
    }

    private void initCrashlytics() {
        CrashlyticsCore core = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        Fabric.with(this, new Kit[]{
                new Crashlytics.Builder().core(core).build()
        });
    }

    /**
     * The startsWith check is case-sensitive. Manufacturer "abc" with model "abc 5" gives "ABC 5",
     * while model "Z5" gives "ABC Z5"; in that second case only the manufacturer is upper-cased.
     */
    private String buildDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model.toUpperCase();
        } else {
            return manufacturer.toUpperCase() + " " + model;
        }
    }

    private void initHelper() {
        AppLogger.getInstance(this);
    }

    /**
     * A null argument is ignored, so extraFields is never null and clearSessionData can call
     * clear() on it without a check.
     */
    public void setExtraFields(ArrayList<ExtraFieldModel> extraFields) {
        if (extraFields != null) this.extraFields = extraFields;
    }

    /**
     * The receiver is registered with the local broadcast manager and is not unregistered anywhere
     * here. onReceive uses prefs and userInfo, so this must run after onCreate has set them.
     */
    public void registerFreshchatRestoreReceiver() {
        BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Saves the newly generated restore id, then identifies the user again with the
                // melrodex_id from userInfo; an empty stored id is passed as null.
                String restoreId = Freshchat.getInstance(getApplicationContext()).getUser().getRestoreId();
                // apply() updates the in-memory preferences at once, so the getString calls just
                // below already see the new id.
                prefs.edit().putString("freshchat_restore_id", restoreId).apply();
                try {
                    Freshchat.getInstance(getApplicationContext()).identifyUser(
                            AppUtils.jsonStringOrNull(getUserInfo(), "melrodex_id"),
                            prefs.getString("freshchat_restore_id", "").isEmpty() ? null : prefs.getString("freshchat_restore_id", "")
                    );
                } catch (MethodNotAllowedException e) {
                    // Silently ignored.
                }
            }
        };
        // Matches the action the chat SDK broadcasts locally once it has created a restore id for
        // the user.
        IntentFilter filter = new IntentFilter("com.freshchat.consumer.sdk.UserRestoreIdGenerated");
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(broadcastReceiver, filter);
    }

    public void setPushToken(String token) {
    }

    public void setOrganization(OrganizationModel organization) {
        this.organization = organization;
    }

    public void setPermissions(JSONObject permissionInfo) {
        this.permissionInfo = permissionInfo;
    }

    public void setUserInfo(JSONObject userInfo) {
        this.userInfo = userInfo;
    }

    /**
     * Besides storing the list, it records when the wallets were refreshed, as a day/month/year
     * 24-hour string in the default locale and time zone. The "wallets" JSON preference read by
     * the wallet getters is a separate key and is not touched here.
     */
    public void setWallets(ArrayList<WalletModel> wallets) {

        this.wallets = wallets;

        Date date = new Date();

        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");


        String time = format.format(date);

        prefs.edit().putString("wallet_refresh_time", time).apply();
    }

    /**
     * The lists are cleared in place. Because setCardList and setWallets keep the caller's list,
     * any outside reference to those lists is emptied too. userInfo, permissions, authToken,
     * defaultCurrency and the preferences are left unchanged.
     */
    public void clearSessionData() {
        this.extraFields.clear();


        organization = null;

        if (this.cardList != null)
            this.cardList.clear();
        if (this.wallets != null)
            this.wallets.clear();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files before onCreate runs, so classes outside the main dex
        // can be loaded during startup.
        MultiDex.install(this);
    }

    //Method to return the auth token
    public String getAuthToken() {
        return this.authToken;
    }

    //Method to get all the currencies available to user and org
    public ArrayList<CurrencyModel> getAllCurrencies() {

        // "currency_list" holds the currency array and "org_currency" the organization's currency
        // object; both are parsed again on each call.
        String currencies = prefs.getString("currency_list", null);

        String org_currency = prefs.getString("org_currency", null);

        ArrayList<CurrencyModel> currencyList = new ArrayList<>();

        if (currencies != null) {

            try {

                JSONArray currencyArray = new JSONArray(currencies);

                JSONObject org_currency_obj = new JSONObject(org_currency);

                // This builds the full list and getOrgCurrencies builds the organization list; the
                // two methods differ only here. A JSONException in either parse leaves the empty
                // list.
                currencyList = CurrencyModel.getCurrencyListAll(currencyArray, org_currency_obj);

                Collections.sort(currencyList, CurrencyModel.ALPHABETICAL_ORDER);

            } catch (JSONException e) {
            }

        }

        return (ArrayList<CurrencyModel>) currencyList.clone();
    }

    public ArrayList<CardModel> getCardList() {

        if (cardList == null)
            return new ArrayList<>();

        return (ArrayList<CardModel>) cardList.clone();

    }

    public ArrayList<CountryCodeModel> getCountryCodes() {

        // The list is created lazily and the held instance itself is returned, so callers fill it
        // in place.
        if (countryCodes == null)
            countryCodes = new ArrayList<>();

        return countryCodes;
    }

    public CurrencyModel getDefaultCurrency() {
        // The organization list is rebuilt on every call, even after defaultCurrency has been
        // cached.
        ArrayList<CurrencyModel> currencyList = getOrgCurrencies();

        if (defaultCurrency == null) {
            defaultCurrency = CurrencyModel.getDefaultCurrency(currencyList);
        }

        return defaultCurrency;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public ArrayList<CurrencyModel> getOrgCurrencies() {

        String currencies = prefs.getString("currency_list", null);

        String org_currency = prefs.getString("org_currency", null);

        ArrayList<CurrencyModel> currencyList = new ArrayList<>();

        if (currencies != null) {

            try {

                JSONArray currencyArray = new JSONArray(currencies);

                JSONObject org_currency_obj = new JSONObject(org_currency);

                currencyList = CurrencyModel.getOrgCurrencyList(currencyArray, org_currency_obj);

                Collections.sort(currencyList, CurrencyModel.ALPHABETICAL_ORDER);

            } catch (JSONException e) {
            }
        }

        return (ArrayList<CurrencyModel>) currencyList.clone();

    }

    public ArrayList<ExpenseType> getExpenseTypes() {

        // If "transaction_type" is absent or unparsable, an empty list is returned.
        String types = prefs.getString("transaction_type", null);

        ArrayList<ExpenseType> typeList = new ArrayList<>();

        if (types != null) {

            try {

                JSONArray typeArray = new JSONArray(types);

                typeList = ExpenseType.getTypeListFromJSON(typeArray);

            } catch (JSONException e) {
            }

        }

        return (ArrayList<ExpenseType>) typeList.clone();
    }

    /**
     * Returns the held list itself, not a copy; a caller's changes alter the session's extra
     * fields.
     */
    public ArrayList<ExtraFieldModel> getExtraFields() {
        return extraFields;
    }

    /**
     * Reads the prefs file on every call. Auth headers are added only when "melrodex-cid" is stored,
     * and MELRODEX-DELEGATOR only when isSwitched is true. APP-VERSION is always present.
     */
    public Map<String, String> getRequestHeaders() {

        Map<String, String> headers = new HashMap<String, String>();

        // Looks up the same "melrodex_pref" file by name rather than through the prefs field.
        SharedPreferences pr = getSharedPreferences("melrodex_pref", MODE_PRIVATE);

        if (pr.getString("melrodex-cid", null) != null) {

            boolean isSwitched = pr.getBoolean("isSwitched", false);
            String cid = pr.getString("melrodex-cid", "");
            String delegator = pr.getString("melrodex_delegator", "");
            String token = pr.getString("melrodex-token", "");

            headers.put("MELRODEX-CID", cid);
            if (isSwitched) headers.put("MELRODEX-DELEGATOR", delegator);
            headers.put("MELRODEX-TOKEN", token);
            // The stored boolean "admin" becomes "Y" when true and "N" otherwise; hasRole reads
            // this value back.
            headers.put("MELRODEX-HASROLE", pr.getBoolean("admin", false) ? "Y" : "N");
            headers.put("SINGLE-AUTH", "YES");
        }

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            headers.put("APP-VERSION", version);
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, a fixed text is sent as the version, so the header is
            // present in both paths.
            headers.put("APP-VERSION", "Not found Exception");
        }

        return headers;
    }

    public OrganizationModel getOrganization() {
        return organization;
    }

    /**
     * A null permissionInfo or a missing "permission_list" key gives an empty list; entries that
     * getString rejects are skipped. A new list is built on each call.
     */
    public ArrayList<String> getPermissions() {
        JSONArray permissionArray = AppUtils.jsonArrayOrNull(permissionInfo, "permission_list");
        ArrayList<String> permissions = new ArrayList<String>();

        for (int i = 0; permissionArray != null && i < permissionArray.length(); ++i) {

            try {
                permissions.add(permissionArray.getString(i));
            } catch (JSONException e) {
            }
        }

        return permissions;
    }

    @Override
    public void onActivityCreated(final Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Runs only after onTrimMemory has registered the callbacks. It reports the return to the
     * foreground and unregisters right away, so it fires once per background-to-foreground change.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        AppLogger.getInstance(this).onAppForeground();
        this.unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }


    @Override
    public void onCreate() {
        super.onCreate();

        // The previous default handler is kept so each crash still reaches it after the extra
        // bookkeeping below.
        final Thread.UncaughtExceptionHandler exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();

        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread paramAnonymousThread, Throwable paramAnonymousThrowable) {

                // IllegalArgumentException goes straight to the previous handler, without setting
                // the restart flag or a crash id.
                if (paramAnonymousThrowable instanceof IllegalArgumentException) {

                    exceptionHandler.uncaughtException(paramAnonymousThread, paramAnonymousThrowable);
                    return;
                }
                String uuid = UUID.randomUUID().toString();
                // commit() writes synchronously, so the flag and id reach disk before the process
                // dies; apply() could lose them.
                getSharedPreferences("melrodex_pref", Activity.MODE_PRIVATE).edit().putBoolean("crash_restart", true).commit();
                getSharedPreferences("melrodex_pref", Activity.MODE_PRIVATE).edit().putString("crash_id", uuid).commit();

                // The same UUID goes to Crashlytics, the preferences and AppLogger, which links
                // the crash report to the stored crash_id.
                Crashlytics.setString("crash_id", uuid);

                AppLogger.getInstance(MelrodexApplication.this).logCrash(MelrodexApplication.this, paramAnonymousThrowable, MelrodexApplication.this, uuid);

                exceptionHandler.uncaughtException(paramAnonymousThread, paramAnonymousThrowable);
            }

        });

        // Must be set before anything that reads prefs: the user-info restore below, and later the
        // Freshchat receiver.
        prefs = getSharedPreferences("melrodex_pref", MODE_PRIVATE);
        MelrodexUtils.loadFlexJson(this);
        prefs.getString("orgBal", null);
        prefs.getString("orgInfo", null);


        String user_info = prefs.getString("user_info", null);

        // userInfo stays null when nothing is stored or the stored text is not valid JSON.
        if(user_info != null){
            try {
                userInfo = new JSONObject(user_info);
            } catch (JSONException e) {
            }
        }


        Analytics.Builder builder = new Analytics.Builder();

        // Session timeout of 30 minutes.
        long MAX_SESSION_DURATION = 1000 * 60 * 30;

        // 1000 × 60 × 30 = 1,800,000 milliseconds.
        builder.withSessionTimeout(MAX_SESSION_DURATION);

        builder.build(this, "YOUR_ANALYTICS_API_KEY");
        try {
            new JSONObject(prefs.getString("user_info",""));
        } catch (JSONException e) {
        }


        loadDeviceName();

        // Caches Cognito identity credentials for the identity pool in US_EAST_1; the recorder
        // below uses them.
        credentialsProvider = new CognitoCachingCredentialsProvider(getApplicationContext(), //current context
                "us-east-1:00000000-0000-0000-0000-000000000000", //Identity Pool ID
                Regions.US_EAST_1); // Region


        // getDir creates the directory when it is missing, so the mkdir call only runs if it still
        // does not exist.
        File directory = getDir("Kinesis", Context.MODE_PRIVATE);
        if (!directory.exists()) directory.mkdir();

        // Records are stored in the private "Kinesis" directory and sent to the AP_SOUTHEAST_1
        // region, which differs from the credentials' region.
        kinesisRecorder = new KinesisRecorder(
                directory,
                Regions.AP_SOUTHEAST_1,
                credentialsProvider
        );

        // Holds the usage events until the app goes to the background (onTrimMemory).
        appServices = new BackgroundSyncManager(this);

        // Any exception from starting the service is swallowed, so a failure here does not stop
        // the rest of startup.
        try {
            startKinesisService();
        } catch (Exception e) {
        }

        analytics = FirebaseAnalytics.getInstance(this);


        userSession = DatabaseHelper.getInstance(this);

        initCrashlytics();

        initHelper();

        // Registered last, once prefs and userInfo are in place, since the receiver reads both.
        registerFreshchatRestoreReceiver();
    }

    @Override
    public void onTrimMemory(int level) {

        // TRIM_MEMORY_UI_HIDDEN means all of the app's UI has been hidden, so this block runs each
        // time the app goes to the background.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {

            try {
                startKinesisService();
                if (appServices != null)
                    appServices.sync();


                // Arms onActivityStarted so the next activity start reports the return to the
                // foreground.
                registerActivityLifecycleCallbacks(this);

                AppLogger.getInstance(this).onAppBackground();
            } catch (Exception e) {
            }
        }
        // super.onTrimMemory runs for every level, including when the block above throws and its
        // exception is swallowed.
        super.onTrimMemory(level);
    }

    public JSONObject getUserInfo() {
        return this.userInfo;
    }


    /**
     * A linear, case-insensitive search of the in-memory wallets that returns the first match or
     * null; wallet_id must not be null.
     */
    public WalletModel findWalletById(String wallet_id){

        for ( int i = 0; i < wallets.size(); i++){
            if ( wallet_id.equalsIgnoreCase(wallets.get(i).getWallet_id())){

                return wallets.get(i);
            }
        }
        return null;
    }

    /**
     * Reads the in-memory list set by setWallets, unlike the three getters below, which parse the
     * "wallets" preference.
     */
    public ArrayList<WalletModel> getWallets() {
        if (wallets == null)
            return new ArrayList<>();

        return (ArrayList<WalletModel>) wallets.clone();
    }

    public ArrayList<WalletModel> getActiveWallets() {

        String walletInfo = prefs.getString("wallets", null);

        ArrayList<WalletModel> walletList = new ArrayList<>();

        if (walletInfo != null) {

            try {

                JSONArray walletArray = new JSONArray(walletInfo);


                // WalletModel picks the active entries; getAllWallets and getMoneyRequestWallets
                // differ only in the WalletModel method they call.
                walletList = WalletModel.getWalletListActive(walletArray);

            } catch (JSONException e) {
            }

        }


        return (ArrayList<WalletModel>) walletList.clone();
    }

    public ArrayList<WalletModel> getAllWallets() {

        String walletInfo = prefs.getString("wallets", null);

        ArrayList<WalletModel> walletList = new ArrayList<>();

        if (walletInfo != null) {

            try {

                JSONArray walletArray = new JSONArray(walletInfo);


                walletList = WalletModel.getAllWallets(walletArray);

            } catch (JSONException e) {
            }

        }


        return (ArrayList<WalletModel>) walletList.clone();
    }

    public ArrayList<WalletModel> getMoneyRequestWallets() {

        String walletInfo = prefs.getString("wallets", null);

        ArrayList<WalletModel> walletList = new ArrayList<>();

        if (walletInfo != null) {

            try {

                JSONArray walletArray = new JSONArray(walletInfo);


                walletList = WalletModel.getWalletMoneyRequest(walletArray);

            } catch (JSONException e) {
            }

        }

        return (ArrayList<WalletModel>) walletList.clone();
    }

    /**
     * Unlike the other list getters, this returns null when "transaction_status" is absent or
     * fails to parse, so callers must check for null.
     */
    public ArrayList<StatusModel> getTransactionStatuses() {

        String status = prefs.getString("transaction_status", null);

        ArrayList<StatusModel> statusList = null;

        if (status != null) {

            try {

                JSONArray statusArray = new JSONArray(status);


                statusList = StatusModel.getStatuses(statusArray);


            } catch (JSONException e) {
            }

        }

        return statusList;
    }

    /**
     * True only when a cid is stored and the stored "admin" flag is true, since MELRODEX-HASROLE is
     * added only together with the cid.
     */
    public boolean hasRole() {

        // Rebuilds every header on each call, including the package-info lookup, just to read one
        // value.
        Map<String, String> requestHeaders = getRequestHeaders();

        if (requestHeaders.containsKey("MELRODEX-HASROLE")) {

            // Only "Y" in any letter case counts; "N" gives false.
            return (requestHeaders.get("MELRODEX-HASROLE").equalsIgnoreCase("Y")) ? true : false;

        }

        return false;
    }

    public void setAuthToken(String tok) {
        this.authToken = tok;
    }

    /**
     * Keeps the caller's list itself; getCardList hands out clones of it.
     */
    public void setCardList(ArrayList<CardModel> cardList) {

        this.cardList = cardList;
    }
}
