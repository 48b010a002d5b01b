/*
 * onCreateView inflates the layout, stores the view fields and starts an SmsScanTask. The task's
 * onPreExecute opens the bank SMS cursor and sizes the progress bar, doInBackground runs parseSms
 * off the main thread, and onPostExecute closes the cursor, calls showResults and tells the host
 * onDataReady. The task reaches the fragment's public view fields and getActivity() through its
 * outer instance, so it must start only after those fields are assigned. Tapping the empty text or
 * the settings text opens AccountsAndCardsActivity, and an OK result there makes the host refresh.
 */
package com.melrodex.android.v2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.constants.SmsConstants;
import app.provider.BankSmsDao;

import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.AccountsAndCardsActivity;
import com.melrodex.android.v2.adapters.FilterAdapter;
import com.melrodex.models.SMSParseDataModel;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.UiUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Scans bank SMS in the background and counts messages per card and per account number, keyed
 * "BANK-digits". Only numbers already listed in the saved "activatedAccounts" preference are
 * counted. The host activity must implement SmsFilterListener, because onStart casts to it
 * without checking.
 */
public class SmsFilterFragment extends Fragment
        implements View.OnClickListener {
    static SmsFilterFragment instance;

    /**
     * Each call replaces the static instance with a fresh fragment carrying an empty argument
     * bundle.
     */
    public static SmsFilterFragment newInstance(SmsFilterListener caller) {
        instance = new SmsFilterFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    /**
     * These are assigned in onCreateView and read later by the scan task's callbacks and by
     * showResults and setTitle, so those must not run before the view exists.
     */
    public RecyclerView filterList;
    public TextView emptyView;
    public TextView titleView;
    public ContentLoadingProgressBar progressBar;


    /**
     * Takes the scan result array, with account counts at index 0 and card counts at index 1. A
     * null array, from an empty cursor or a missing body column, only shows the empty view.
     */
    public void showResults(Object[] o) {
        int visibility;
        if (o != null) {//results fetched correctly
            LinkedHashMap<String, Integer> accounts = (LinkedHashMap<String, Integer>) o[0];
            LinkedHashMap<String, Integer> cards = (LinkedHashMap<String, Integer>) o[1];
            if (accounts.size() == 0 && cards.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            }
            if (this.getActivity() == null) return;
            // The adapter is built only when the host implements SmsFilterListener, because it
            // reports back through that interface.
            if (this.getActivity() instanceof SmsFilterListener) {
                FilterAdapter adapter = new FilterAdapter(getActivity(), (SmsFilterListener) getActivity(), accounts, cards);
                filterList.setAdapter(adapter);
            }
            // The empty view stays visible only when neither map has an entry; for example, 2
            // accounts and 0 cards hides it.
            visibility = accounts.size() == 0 && cards.size() == 0 ? View.VISIBLE : View.GONE;
            emptyView.setVisibility(visibility);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both click paths in this fragment use request code 10; code 11 is also accepted, and any
        // result other than RESULT_OK is ignored.
        if ((requestCode == 10 || requestCode == 11) && resultCode == Activity.RESULT_OK)
            if (getActivity() != null && getActivity() instanceof SmsFilterListener)
                ((SmsFilterListener) getActivity()).refresh();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tv_empty:
                startActivityForResult(new Intent(getActivity(), AccountsAndCardsActivity.class), 10);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    /**
     * Sender codes are lowercased before the lookup, so only lowercase entries in
     * SmsConstants.bankSenders can match.
     */
    List<String> bankCodes = Arrays.asList(SmsConstants.bankSenders);

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_sms_filter, container, false);
        progressBar = rootView.findViewById(R.id.pb_sms_filter);
        filterList = rootView.findViewById(R.id.rv_filter);
        filterList.setLayoutManager(new LinearLayoutManager(getActivity()));
        emptyView = rootView.findViewById(R.id.tv_empty);
        titleView = rootView.findViewById(R.id.tv_filter_title);
        emptyView.setOnClickListener(this);
        TextView tvSetting = rootView.findViewById(R.id.tv_setting);
        // The settings screen is opened before the analytics event is logged, so a failure while
        // building or sending the event cannot block navigation.
        tvSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), AccountsAndCardsActivity.class);
                    startActivityForResult(intent, 10);
                    // Errors from analytics or preferences are swallowed on purpose.
                    try {
                        Bundle bundle = new Bundle();
                        bundle.putString("cid", getActivity().getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE).getString("melrodex-cid", ""));
                        bundle.putString("time", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                        bundle.putString("eventMsg", "Settings clicked");
                        MelrodexApplication.analytics.logEvent("AutoExpSettings", bundle);
                    } catch (Exception e) {
                    }
                }
            }
        });
        filterList.setLayoutManager(new LinearLayoutManager(getActivity()));
        SmsScanTask smsScanTask = new SmsScanTask(getActivity());
        // The string argument is ignored by doInBackground. Each view creation starts a new scan
        // over the whole SMS cursor.
        smsScanTask.execute("");
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        UiUtils.ignore(SmsFilterFragment.class.getSimpleName());
    }

    /**
     * The host hears onDataReady here on every start and again when a scan finishes, so it must
     * cope with repeated calls.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((SmsFilterListener) getActivity()).onDataReady();
    }

    public interface SmsFilterListener {
        public void onSmsParsed(ArrayList<String> accounts, ArrayList<String> cards, String bankCode, String currency, JSONObject constraints);

        public void onDataReady();

        void refresh();
    }


    /**
     * Holds the cursor opened in onPreExecute and closes it in onPostExecute or onCancelled.
     */
    public class SmsScanTask extends AsyncTask<String, Integer, Object[]> {
        Cursor smsCursor;

        public SmsScanTask(Activity activity) {
            if (activity instanceof AccountsAndCardsActivity) {
                AccountsAndCardsActivity accountsAndCardsActivity = (AccountsAndCardsActivity) activity;
            }
        }

        /**
         * Walks every cursor row, keeps messages whose sender passes the filter below, and counts
         * card and account numbers that appear in the activated list.
         */
        private Object[] parseSms() {
            smsCursor.moveToFirst();
            // When the fragment is detached, prefs is null and the activated list stays empty, so
            // nothing gets counted.
            SharedPreferences prefs = getActivity() != null ? getActivity().getSharedPreferences(SmsConstants.smsParsePrefKey, Context.MODE_PRIVATE) : null;
            ArrayList<String> previouslymapped = new ArrayList<String>();
            if (prefs != null) {
                try {
                    // The preference holds a JSON array of "BANK-digits" strings. If parsing
                    // fails, the list keeps only the entries read before the error.
                    String accounts = prefs.getString("activatedAccounts", "[]");
                    JSONArray array = new JSONArray(accounts);
                    for (int i = 0; i < array.length(); i++) {
                        previouslymapped.add(array.getString(i));
                    }
                } catch (Exception e) {
                }

            }
            LinkedHashMap<String, Integer> map = new LinkedHashMap<>();
            map.clear();
            LinkedHashMap<String, Integer> cards = new LinkedHashMap<>();
            LinkedHashMap<String, Integer> accounts = new LinkedHashMap<>();
            getActivity().getContentResolver();
            int bodyIndex = smsCursor.getColumnIndex("body");
            int senderAdrIndex = smsCursor.getColumnIndex("sender");
            int timeIndex = smsCursor.getColumnIndex("time_long");
            Pattern senderAdrPattern = Pattern.compile("(?i)([A-Za-z]{2}-[A-Za-z]{6})");
            // An empty cursor returns null, which showResults turns into the empty view.
            if (smsCursor.getCount() == 0) {
                return null;
            }
            if (bodyIndex >= 0) {
                if (smsCursor.moveToFirst()) {
                    int i = 0;
                    do {
                        // every message counts towards progress, also the ones skipped below
                        i++;
                        publishProgress(i);
                        String senderAdr = smsCursor.getString(senderAdrIndex);
                        // On a device whose name contains "generic", these senders are renamed so
                        // the exception checks below let them through.
                        if (Build.DEVICE.contains("generic") && senderAdr.contains("5554"))
                            senderAdr = "dummy-5554";
                        if (Build.DEVICE.contains("generic") && senderAdr.contains("5556"))
                            senderAdr = "dummy-5556";
                        if (senderAdr.contains("9000000001")) {
                            senderAdr = "+919000000001-MyNumber";
                        }
                        // A sender shaped like "AD-ABCBNK" passes if its part after the first
                        // dash, lowercased to "abcbnk", is a known bank code. Any other sender
                        // passes only if it hits one of the listed exceptions; all other rows are
                        // skipped but still count toward progress.
                        Matcher matcher = senderAdrPattern.matcher(senderAdr);
                        if (matcher != null && matcher.find()) {
                            String bankCode = senderAdr.split("-")[1].toLowerCase();
                            if (!bankCodes.contains(bankCode)
                                    && !senderAdr.contains("+919000000001")
                                    && !senderAdr.equals("dummy-5554") && !senderAdr.equals("dummy-5556") && !senderAdr.contains("9000000002") && !senderAdr.contains("5554")) {
                                continue;
                            }
                        } else if (!senderAdr.contains("+919000000001")
                                && !senderAdr.equals("dummy-5554") && !senderAdr.equals("dummy-5556") && !senderAdr.contains("9000000002") && !senderAdr.contains("5554")) {
                            continue;
                        }
                        String body = smsCursor.getString(bodyIndex);
                        SMSParseDataModel smsParseDataModel = new SMSParseDataModel();
                        smsParseDataModel.setSenderAddress(senderAdr);
                        smsParseDataModel.setSmsBody(smsCursor.getString(bodyIndex));
                        // This uppercased suffix becomes the "BANK" half of every count key, so it
                        // must match the prefix saved in activatedAccounts.
                        String bankName = BankSmsDao.senderSuffix(senderAdr).toUpperCase();
                        smsParseDataModel.setBankName(bankName);
                        // The time_long column is read as a string of epoch milliseconds and
                        // formatted in the device's default time zone.
                        Long timeStamp = Long.parseLong(smsCursor.getString(timeIndex));
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        Date dateTime = new Date(timeStamp);
                        smsParseDataModel.setDate(sdf.format(timeStamp));
                        String cardNo = "";

                        // For a body containing " card ending XX1234 ", group 5 captures "1234".
                        // The loop keeps the last match, so a body naming two cards counts only
                        // the later one.
                        Pattern pattern = Pattern.compile("(?i)(?<!INR|RS|USD)(?:\\scard(?:\\sno\\.?)?(?:\\snumber)?(?:\\sending)?)(?:(?:(\\s|(\\.\\s)))(?:(X*?\\d*?X*?)|(\\**?\\d*?\\**?)))(\\d{3,4})(?:\\s)");
                        Matcher cardMatcher = pattern.matcher(body);
                        while (cardMatcher.find()) {
                            cardNo = cardMatcher.group(5).trim();
                        }
                        // The currency comes from the first amount match where group 2 or group 10
                        // is set, with group 2 taking priority.
                        Pattern regexPattern = Pattern.compile(SmsConstants.amountRegex);
                        Matcher amountMatcher = regexPattern.matcher(body);
                        while (amountMatcher.find()) {
                            int gIndex = 2;
                            if (amountMatcher.group(2) == null)
                                if (amountMatcher.group(10) == null)
                                    continue;
                                else
                                    gIndex = 10;
                            smsParseDataModel.setCurrency(amountMatcher.group(gIndex));
                            break;
                        }
                        // "Rs" and "RS" are stored as INR.
                        if (smsParseDataModel.getCurrency().equalsIgnoreCase("RS"))
                            smsParseDataModel.setCurrency("INR");


                        // A card is counted only when "BANK-digits" is in the activated list. For
                        // example, "ABC-1234" becomes cards {"ABC-1234": 1}, and each later
                        // message adds 1.
                        if (cardNo != null && !cardNo.isEmpty()) {
                            if (previouslymapped.contains(smsParseDataModel.getBankName().toUpperCase() + "-" + cardNo)) {
                                String key = "";
                                key = bankName + "-" + cardNo;
                                if (cards.containsKey(key)) {
                                    cards.put(key, cards.get(key) + 1);
                                } else {
                                    cards.put(key, 1);
                                }
                            }
                        }
                        String accountNo = "";
                        // The lookbehind stops a keyword that directly follows INR, RS or USD from
                        // matching. For " in XX5678 " group 5 captures "5678".
                        String patternString = "(?i)(?<!INR|RS|USD)(?:\\sacct|\\sa/c no|\\sa/c no\\.|\\sac|\\saccount|\\sin|\\sa/c|^ac|^a/c|^account|^a/c no\\.?)(?:(?:(\\.|\\s|(\\.\\s)))(?:(X*?\\d*?X*?)|(\\**?\\d*?\\**?)))(\\d{3,4})(?:\\s|\\.)";//To include last four digit (if no is more than 4 digits. it will take last four)
                        pattern = Pattern.compile(patternString);
                        Matcher acMatcher = pattern.matcher(body);
                        // Unlike cards, only the first account match in a body is used.
                        if (acMatcher.find()) {
                            accountNo = acMatcher.group(5).trim();
                            if (previouslymapped.contains(smsParseDataModel.getBankName().toUpperCase() + "-" + accountNo)) {
                                String key = bankName + "-" + accountNo;
                                if (accounts.containsKey(key)) {
                                    accounts.put(key, accounts.get(key) + 1);
                                } else {
                                    accounts.put(key, 1);
                                }
                            }
                        }
                    } while (smsCursor.moveToNext());
                    if (accounts.size() > 0) {
                        map.put("head-acc", 0);
                        map.putAll(accounts);
                    }
                    if (cards.size() > 0) {
                        map.put("head-card", 0);
                        map.putAll(cards);
                    }
                    // The third slot is always null; showResults reads only the first two.
                    return new Object[]{accounts, cards, null};
                }
            }
            // Reached only when the cursor has no "body" column.
            return null;
        }


        @Override
        protected Object[] doInBackground(String... addresses) {
            return parseSms();
        }


        /**
         * Does the same cleanup as onPostExecute but does not notify the host, so a cancelled scan
         * never calls onDataReady from here.
         */
        @Override
        protected void onCancelled(Object[] results) {
            super.onCancelled(results);
            smsCursor.close();
            progressBar.hide();
            progressBar.setVisibility(View.GONE);
            showResults(results);
        }

        @Override
        protected void onPostExecute(Object[] results) {
            super.onPostExecute(results);
            smsCursor.close();
            progressBar.hide();
            progressBar.setVisibility(View.GONE);
            showResults(results);
            if (getActivity() instanceof SmsFilterListener)
                ((SmsFilterListener) getActivity()).onDataReady();
        }

        @Override
        protected void onProgressUpdate(Integer... counter) {
            super.onProgressUpdate(counter);
            progressBar.setProgress(counter[0]);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            getActivity().getContentResolver();
            BankSmsDao bankSmsDao = new BankSmsDao(getActivity());
            smsCursor = bankSmsDao.queryBankSms(null);
            progressBar.setMax(smsCursor.getCount());
            progressBar.setProgress(0);
            progressBar.setIndeterminate(false);
            progressBar.show();
        }
    }
}
