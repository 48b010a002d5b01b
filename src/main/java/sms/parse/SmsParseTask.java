/*
 * Scans stored bank SMS messages on a background thread and turns those from recognised senders
 * into expense records for a list fragment. onPreExecute opens the message cursor and a horizontal
 * progress dialog sized to its row count; doInBackground walks that cursor through parseInbox,
 * publishing a running count that onProgressUpdate writes into the dialog. For each admitted
 * message, regular expressions pull out merchant, card, place, amounts, currency and account
 * numbers, and keyword checks pick a transaction type. Only messages tied to an account or card in
 * the activated-accounts preference, and whose type does not mention credit, reach the result
 * list, which onPostExecute or onCancelled hands to the fragment through setModels.
 */
package sms.parse;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;

import androidx.fragment.app.Fragment;

import app.constants.SmsConstants;
import app.provider.BankSmsDao;
import com.melrodex.android.v2.activity.SMSMerchantActivity;
import com.melrodex.android.v2.fragments.SmsExpenseListFragment;
import com.melrodex.models.SMSParseDataModel;
import com.melrodex.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class SmsParseTask
        extends AsyncTask<String, Integer, ArrayList<SMSParseDataModel>> {

    ProgressDialog progressDialog;
    /**
     * Compared against the lowercased text after the sender's first hyphen, so entries must be
     * lowercase to match.
     */
    private final List<String> bankCodes;
    Context context;
    /**
     * Opened in onPreExecute on the UI thread and walked by parseInbox on the worker thread, so it
     * must be set before parsing starts.
     */
    Cursor cursor;
    public Fragment fragment;
    private SMSMerchantActivity activity;
    /**
     * Receives the final list; stays null when the fragment is not an SmsExpenseListFragment.
     */
    private SmsExpenseListFragment resultListener;

    public SmsParseTask(Fragment fragment, List<String> bankCodes) {
        this.bankCodes = bankCodes;
        this.fragment = fragment;
        if (fragment instanceof SmsExpenseListFragment) {
            resultListener = (SmsExpenseListFragment) fragment;
        }
        context = fragment.getContext();
    }

    /**
     * Reads rows one by one; the progress count rises once per row whether the row is kept,
     * skipped or filtered out.
     */
    private ArrayList<SMSParseDataModel> parseInbox() {

        cursor.moveToFirst();

        BankSmsDao bankSmsDao = new BankSmsDao(context);

        // The preference holds a JSON array of strings later compared with "BANKNAME-digits" keys;
        // if the JSON is malformed, strings read before the failure stay in the list.
        SharedPreferences prefs = context.getSharedPreferences(SmsConstants.smsParsePrefKey, Context.MODE_PRIVATE);
        ArrayList<String> activatedCards = new ArrayList<>();
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray = new JSONArray(prefs.getString("activatedAccounts", "[]"));
            for(int i = 0;i < jsonArray.length();i++){
                activatedCards.add(jsonArray.getString(i));
            }
        }
        catch (JSONException e){

        }

        ArrayList<SMSParseDataModel> finalList = new ArrayList<>();
        HashMap<String,Integer> merchantList = new HashMap<>();
        HashMap<String,Integer> bankNamePairs = new HashMap<>();

        // getColumnIndex gives -1 for a missing column; only the body index is checked before use.
        int indexBody = cursor.getColumnIndex("body");
        int indexPerson = cursor.getColumnIndex("sender");
        int indexDate = cursor.getColumnIndex("time_long");
        int indexStatus = cursor.getColumnIndex("is_expense_filed");
        int indexId = cursor.getColumnIndex("_id");

        // Admits senders shaped like two letters, a hyphen and six letters, in any case.
        Pattern patternSender = Pattern.compile("(?i)([A-Za-z]{2}-[A-Za-z]{6})");

        // An empty cursor returns an empty list without reading any row.
        if (cursor.getCount() == 0)
            return finalList;

        // Move the cursor to the first element
        if (indexBody < 0 || !cursor.moveToFirst()) return finalList;
        int smsCounter = 0;

        do {
            String sender = cursor.getString(indexPerson);

            // On devices whose Build.DEVICE contains "generic", senders containing these markers
            // get fixed names that the filter below admits.
            if (Build.DEVICE.contains("generic") && sender.contains("5554")) {
                sender = "dummy-5554";
            }

            if (Build.DEVICE.contains("generic") && sender.contains("5556")) {
                sender = "dummy-5556";
            }

            // A sender containing this fixed number is rewritten to a fixed form the filter also
            // admits.
            if(sender.contains("9000000001")){
                sender = "+919000000001"+"-"+"MyNumber";
            }

            Matcher senderMatcher = patternSender.matcher(sender);

            boolean matchesBankCode = false;
            if(senderMatcher != null && senderMatcher.find()) {
                // The code is the text after the sender's first hyphen, lowercased: "AB-XYZBNK" is
                // looked up as "xyzbnk".
                if (bankCodes.contains(sender.split("-")[1].toLowerCase())) {
                    matchesBankCode = true;
                }
            }
            if(sender.contains("+919000000001") || sender.equals("dummy-5554") || sender.equals("dummy-5556")
                    || sender.contains("9000000002") || sender.contains("5554")||  matchesBankCode){
            } else {
                // Skipped messages still count towards the progress.
                publishProgress(++smsCounter);
                // In a do-while, continue jumps to the moveToNext condition, so the cursor still
                // advances.
                continue;
            }

            String sms = cursor.getString(indexBody);
            SMSParseDataModel parseDataModel = new SMSParseDataModel();

            parseDataModel.setSenderAddress(sender);
            parseDataModel.setSmsBody(cursor.getString(indexBody));
            // The uppercased sender suffix is also the prefix of the activated-account keys built
            // below.
            parseDataModel.setBankName(BankSmsDao.senderSuffix(sender).toUpperCase());

            // time_long is stored as text and must parse as a long; it is treated as epoch
            // milliseconds for both the date string and the Date.
            Long timeStamp = Long.parseLong(cursor.getString(indexDate));
            parseDataModel.setTime(timeStamp);

            // Formatted in the device's default time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            String dateString = sdf.format(timeStamp);
            parseDataModel.setDate(dateString);

            Date date = new Date(timeStamp);

            // Merchant: one or more tokens starting with an uppercase letter or digit, each ending
            // in a space or dot, after a cue such as " at ", " from ", " Info: " or "+"; the loop
            // below keeps the last match.
            Pattern p = Pattern.compile("(?i)(?<!debited)(?:\\sat\\s|vin(?:\\*|\\s|:|\\.)\\s*|\\sfor(?:!\\sRs\\.?\\s?\\d+)\\s|\\stowards linked\\s|\\s[^linked\\s]to\\s|\\sInfo:\\s|\\sfrom\\s|\\+)(?-i)(([A-Z0-9][A-Za-z0-9@*]+[\\s\\.])+)");
            Matcher m = p.matcher(sms);

            // Card: group 5 is the final three or four digits after "card", "card no", "card
            // number" or "card ending" and an optional X- or *-masked prefix, and whitespace must
            // follow.
            Pattern pcard = Pattern.compile("(?i)(?<!INR|RS|USD)(?:\\scard(?:\\sno\\.?)?(?:\\snumber)?(?:\\sending)?)(?:(?:(\\s|(\\.\\s)))(?:(X*?\\d*?X*?)|(\\**?\\d*?\\**?)))(\\d{3,4})(?:\\s)");
            Matcher mcard = pcard.matcher(sms);

            // Group 2 is a single word character, so place holds only the first character of the
            // word after the last " in ".
            Pattern pinner = Pattern.compile("(?i)(\\sin\\s)(\\w)");
            Matcher minner = pinner.matcher(sms);


            String mer = "";
            while (m.find())
                mer = m.group(1);
            AppUtils.doNothing("merchant", mer);

            String card = "";
            while (mcard.find())
                card = mcard.group(5);


            String place = "";
            while (minner.find())
                place = minner.group(2);

            // A trailing dot captured by the merchant pattern is dropped before trimming.
            if (mer.length() > 0 && mer.charAt(mer.length() - 1) == '.')
                mer = mer.substring(0, mer.length() - 1);

            String merValid= mer.trim();

            if (merValid == null || merValid.isEmpty()) {
                // do nothing
            }
            else {
                parseDataModel.setMerchant(merValid);
            }

            if (card == null || card.isEmpty()) {
                // do nothing
            }
            else {
                parseDataModel.setCard(card.trim());
            }

            parseDataModel.setPlace(place);


            if (merValid != "")
                merchantList.put(merValid, merchantList.containsKey(merValid) ? merchantList.get(merValid) + 1 : 1);

            // Counts messages per raw sender suffix for the per-bank count set on the record
            // later.
            String bankPart = BankSmsDao.senderSuffix(sender);
            if (bankNamePairs.containsKey(bankPart)) {
                int currentCount = bankNamePairs.get(bankPart);
                bankNamePairs.put(bankPart, ++currentCount);
            }
            else {
               bankNamePairs.put(bankPart,1);
            }

            // Group 2 is a number after RS, INR, MRP or USD; group 7 is a number before a USD, INR
            // or CR suffix. For "Rs. 1,250.00 spent. Bal Rs 10,000", amounts becomes ["1,250.00",
            // "10,000"], giving amount and available balance in that order.
            Pattern pamount = Pattern.compile("(?i)((?:(?:RS|INR|MRP|USD)\\.?\\s*)((\\d+(\\,?))+(\\.\\d{0,2})?))|((\\d+(\\,?)\\d+(\\,?)\\d+(\\.\\d{0,2})?)(?:\\s?USD|INR|\\sCR[\\s\\.]))");
            Matcher mamount = pamount.matcher(sms);

            ArrayList<String> amounts = new ArrayList<>();
            while (mamount.find()) {
                if (mamount.group(2) != null)
                    amounts.add(mamount.group(2));
                if (mamount.group(7) != null)
                    amounts.add(mamount.group(7));
            }

            if(amounts.size() > 0) {
                parseDataModel.setAmount(amounts.get(0).trim());
            }
            if(amounts.size() > 1)
                parseDataModel.setAvailableBalance(amounts.get(1));

            // Currency comes from the first match of the shared amount pattern that sets group 2
            // or group 10; "RS" in any case becomes "INR".
            Pattern pCurrency = Pattern.compile(SmsConstants.amountRegex);
            Matcher mCurrency = pCurrency.matcher(sms);

            while(mCurrency.find()) {
              if(!(mCurrency.group(2) == null)) {
                  parseDataModel.setCurrency(mCurrency.group(2));
                  break;
              }
              else if(!(mCurrency.group(10) == null)) {
                  parseDataModel.setCurrency(mCurrency.group(10));
                  break;
              }
            }

            if(parseDataModel.getCurrency().equalsIgnoreCase("RS")) {
                parseDataModel.setCurrency("INR");
            }

            // Account number: group 5 is the last three or four digits after acct, ac, a/c, a/c
            // no, account or " in", with an optional masked prefix and a following space or dot;
            // the lookbehind rejects cues right after INR, RS or USD.
            Pattern pAccountNumber = Pattern.compile("(?i)(?<!INR|RS|USD)(?:\\sacct|\\sa/c no|\\sa/c no\\.|\\sac|\\saccount|\\sin|\\sa/c|^ac|^a/c|^account|^a/c no\\.?)(?:(?:(\\.|\\s|(\\.\\s)))(?:(X*?\\d*?X*?)|(\\**?\\d*?\\**?)))(\\d{3,4})(?:\\s|\\.)");
            Matcher mAccountNumber = pAccountNumber.matcher(sms);

            String  accNum = null;

            // flag is false while a freshly matched account number still has to be stored
            boolean flag = true;
            // The first match becomes the single account number and starts the comma-joined list,
            // appended to whatever getAccountNumbers already holds.
            if(mAccountNumber.find()){
                parseDataModel.setAccountNumber(mAccountNumber.group(5).trim());
                accNum = parseDataModel.getAccountNumbers()+","+mAccountNumber.group(5).trim();
                flag = false;
            }
            // Each pass either stores the pending list or seeks another match; once none is left
            // the record is classified and the loop breaks, so it runs once per extra account
            // number plus once.
            while(true) {
                if(!flag){
                    parseDataModel.setAccountNumbers(accNum);
                    flag = true;
                } else {

                    if(mAccountNumber.find()) {
                        accNum = parseDataModel.getAccountNumbers() + "," + mAccountNumber.group(5).trim();
                        flag = false;
                        continue;
                    }

                    Pattern atmPattern = Pattern.compile("\\s(from|via|through)\\sATM[\\s|.]");

                    // For ATM messages with no card found, the account number stands in as the
                    // card.
                    if(atmPattern.matcher(parseDataModel.getSmsBody()).find())
                        if(parseDataModel.getCard().equalsIgnoreCase("nil")) {
                            if(!(parseDataModel.getAccountNumber().equalsIgnoreCase("nil"))){
                                parseDataModel.setCard(parseDataModel.getAccountNumber());
                            }
                        }

                    Matcher atmMatcher = atmPattern.matcher(parseDataModel.getSmsBody());

                    // Cases by what was found: account and card, or an ATM phrase, give card
                    // types; an account alone gives NEFT types; a card alone gives card types;
                    // with neither, no type is set here.
                    if((!parseDataModel.getAccountNumber().equalsIgnoreCase("nil") && !parseDataModel.getCard().equalsIgnoreCase("nil")) || atmMatcher.find()) {
                        String transType = "card";
                        // Keywords need a space on both sides, so "debited." at the end of a
                        // sentence does not count.
                        if(sms.toLowerCase().contains(" debited ") || sms.toLowerCase().contains(" withdrawn ") || sms.toLowerCase().matches("(?i)^?\\s?(debit of\\s).*")
                                || sms.toLowerCase().contains(" debit ") || sms.toLowerCase().contains(" spent ") || sms.toLowerCase().contains(" purchase ")
                                || sms.toLowerCase().contains("debit card")){
                            transType = "card | debit";
                        } else if(sms.toLowerCase().contains(" credited ") || sms.toLowerCase().contains(" received ") || sms.toLowerCase().contains(" deposited ")
                                || sms.toLowerCase().matches("(?i)^?\\s?(credit of\\s).*") || sms.toLowerCase().contains("credit card")){
                            transType = "card | credit";
                        } else {
                            transType = "card";
                        }
                        parseDataModel.setTransactionType(transType);
                    } else if(!parseDataModel.getAccountNumber().equalsIgnoreCase("nil") || parseDataModel.getCard().equalsIgnoreCase("nil")) {

                        // Example: "Rs 500 debited from a/c XX1234 on" with no card set yields
                        // account 1234 and, through " debited ", "NEFT | debit".
                        String transType = "card";
                        if(!parseDataModel.getAccountNumber().equalsIgnoreCase("nil")) {
                            if(sms.toLowerCase().contains(" debited ") || sms.toLowerCase().contains(" withdrawn ") || sms.toLowerCase().matches("(?i)^?\\s?(debit of\\s).*")
                                    || sms.toLowerCase().contains(" debit ") || sms.toLowerCase().contains(" spent ") || sms.toLowerCase().contains(" purchase ")){
                                transType = "NEFT | debit";
                            } else if(sms.toLowerCase().contains(" credited ") || sms.toLowerCase().contains(" received ") || sms.toLowerCase().contains(" deposited ")
                                    || sms.toLowerCase().matches("(?i)^?\\s?(credit of\\s).*")){
                                transType = "NEFT | credit";
                            } else {
                                transType = "NEFT";
                            }
                            parseDataModel.setTransactionType(transType);
                        }
                    } else {
                        String transType = "card";
                        if(sms.toLowerCase().contains(" debited ") || sms.toLowerCase().contains(" withdrawn ") || sms.toLowerCase().matches("(?i)^?\\s?(debit of\\s).*")
                                || sms.toLowerCase().contains(" debit ") || sms.toLowerCase().contains(" spent ") || sms.toLowerCase().contains(" purchase ")
                                || sms.toLowerCase().contains("debit card")){
                            transType = "card | debit";
                        } else if(sms.toLowerCase().contains(" credited ") || sms.toLowerCase().contains(" received ") || sms.toLowerCase().contains(" deposited ")
                                || sms.toLowerCase().matches("(?i)^?\\s?(credit of\\s).*") || sms.toLowerCase().contains("credit card")){
                            transType = "card | credit";
                        } else {
                            transType = "card";
                        }
                        parseDataModel.setTransactionType(transType);
                    }

                    try {
                        // Any failure of this lookup is swallowed, leaving the count unset.
                        parseDataModel.setBankTransactionCount(bankNamePairs.get(parseDataModel.getBankName()));
                    }
                    catch (Exception e){}

                    parseDataModel.setId(cursor.getLong(indexId));

                    // A copy, so retainAll below does not shrink activatedCards, which later
                    // messages still need.
                    ArrayList<String> common = new ArrayList<String>(activatedCards);

                    String[] accNumbers = parseDataModel.getAccountNumbers().split(",");

                    List<String> stringList = new ArrayList<>();

                    for (int i1 = 0;i1 < accNumbers.length;i1++){
                        // Keys take the form BANKNAME-digits, for example "XYZBNK-1234", matching
                        // the activated list.
                        stringList.add(parseDataModel.getBankName()+"-"+accNumbers[i1].trim());
                    }

                    common.retainAll(stringList); //this will strictly have the elements common to both the lists

                    // Kept when any account key, or BANKNAME-card, appears among the activated
                    // entries.
                    if((stringList.size() > 0 && common.size() > 0) || activatedCards.contains(parseDataModel.getBankName()+"-"+parseDataModel.getCard())) {

                        // check for expense already filed status.

                        String result = bankSmsDao.findExpenseId(parseDataModel.getId());
                        // The stored filed status is copied only when an expense id exists for
                        // this message id.
                        if(result != null && !result.isEmpty())
                            parseDataModel.setIsExpFiled(cursor.getString(indexStatus));

                        // Types containing "credit" are dropped, so only the other transaction
                        // types are returned.
                        if(!parseDataModel.getTransactionType().contains("credit"))
                            finalList.add(parseDataModel);
                    }
                    // Leaves the account loop; progress is then published once for this admitted
                    // message.
                    break;
                }
            }

            publishProgress(++smsCounter);

        } while (cursor.moveToNext());
        return finalList;
    }

    @Override
    protected ArrayList<SMSParseDataModel> doInBackground(String... params) {
        return parseInbox();
    }

    @Override
    protected void onCancelled(ArrayList<SMSParseDataModel> models) {
        // AsyncTask passes the doInBackground result here after a cancel, so the fragment still
        // gets the list.
        super.onCancelled(models);
        if (activity == null) {
            resultListener.setModels(models);
        }
    }

    @Override
    protected void onPostExecute(ArrayList<SMSParseDataModel> models) {
        super.onPostExecute(models);
        if (activity == null) {
            resultListener.setModels(models);
        }
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch(Exception e){}
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        try {
            if (progressDialog != null) {
                // Progress is the number of rows processed so far, against the row-count maximum
                // set in onPreExecute.
                progressDialog.setProgress(values[0]);
            }
        } catch(Exception e){}
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        context.getContentResolver();
        BankSmsDao bankSmsDao = new BankSmsDao(context);
        // Opened before doInBackground runs; parseInbox reads it from the field.
        cursor = bankSmsDao.queryBankSms(null);
        try {
                // Errors building or showing the dialog are swallowed and progressDialog may stay
                // null, which the null checks in the other callbacks allow.
                progressDialog = new ProgressDialog(fragment.getActivity());
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setMax(cursor.getCount());
                progressDialog.setTitle("Analyzing Inbox...");
                // Not cancelable, so the user cannot dismiss it while the scan runs.
                progressDialog.setCancelable(false);
                progressDialog.show();
        } catch(Exception e){}
    }
}
