/*
 * Turns an incoming SMS into a parsed bank transaction record, stores it and may post a
 * notification offering to file it as an expense. onStartCommand keeps the message bundle from the
 * start intent in pendingBundle and connects the location client; each connection callback,
 * whether connected, suspended or failed, parses that bundle and stops the service. parseSms joins
 * the message parts and accepts the sender only if it carries a listed bank code or is one of
 * several fixed senders. It then extracts merchant, card, place, amounts, currency, account
 * numbers and a transaction type with regular expressions. Five seconds later a posted task takes
 * the newest inbox row id, inserts the record through BankSmsDao and notifies when the insert
 * succeeded and accountMatched is set.
 */
package com.melrodex.services;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.SmsMessage;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.models.SMSParseDataModel;
import com.melrodex.receivers.SMSFileReceiver;
import com.melrodex.utils.AppUtils;

import app.constants.SmsConstants;
import app.provider.BankSmsDao;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class SMSParseService extends Service implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    GoogleApiClient apiClient;
    /**
     * Bundle of the most recent start, held until a connection callback parses it; a null bundle
     * makes parseSms do nothing.
     */
    Bundle pendingBundle;
    /**
     * Set to true by parseSms when any extracted card or account number is among the activated
     * accounts, and read later by the delayed insert task; the code here only ever assigns true to
     * it.
     */
    boolean accountMatched;
    /**
     * The part of a sender after its dash is lower-cased before it is looked up in this list, so
     * only lower-case entries can match.
     */
    List<String> bankCodes = Arrays.asList(SmsConstants.bankSenders);

    /**
     * Any exception anywhere in the parse is caught and dropped at the end, so a message that
     * fails to parse yields no record.
     */
    private void parseSms(Bundle bundle) {
        if (bundle != null) {
            // A bundle without a pdus entry throws as soon as its length is read, and the catch at
            // the end swallows that.
            try {
                //---retrieve the SMS message received---
                Object[] pdus = (Object[]) bundle.get("pdus");
                // The PDUs are the parts of one message, so their texts are joined and the
                // message is parsed once, at its last part.
                SmsMessage[] messages = new SmsMessage[pdus.length];
                StringBuilder smsBodyParts = new StringBuilder();
                for (int i = 0; i < messages.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                    // The sender is read for every part, but only the one from the last part is
                    // used, since all processing waits for the last index.
                    String smsSender = messages[i].getDisplayOriginatingAddress();

                    smsBodyParts.append(messages[i].getDisplayMessageBody());
                    if (i < messages.length - 1) continue;
                    String smsBody = smsBodyParts.toString();
                    // Some specific sender numbers are replaced by fixed labels, the first two
                    // only on devices whose name contains generic, so the acceptance test below
                    // admits them without a bank code.
                    if(Build.DEVICE.contains("generic")&&smsSender.contains("5554")){
                        smsSender="dummy-5554";
                    }
                    if(Build.DEVICE.contains("generic")&&smsSender.contains("5556")){
                        smsSender="dummy-5556";
                    }
                    if (smsSender.contains("9876500001")) {
                        smsSender = "+919876500001-MyNumber";
                    }
                    // Two letters, a dash and six letters in any case, for example AB-CDEFGH; find
                    // accepts this anywhere inside the sender.
                    Pattern p = Pattern.compile("(?i)([A-Za-z]{2}-[A-Za-z]{6})");
                    List<String> accountNos = new ArrayList<>();
                    try {
                        SharedPreferences preferences = getSharedPreferences(SmsConstants.smsParsePrefKey, Context.MODE_PRIVATE);
                        // activatedAccounts holds a JSON array of strings. A missing key gives the
                        // empty array, and malformed JSON leaves accountNos with whatever was read
                        // before the error.
                        String activatedString = preferences.getString("activatedAccounts", "[]");
                        JSONArray activatedArray = new JSONArray(activatedString);
                        for (int i1 = 0; i1 < activatedArray.length(); i1++) {
                            accountNos.add(activatedArray.getString(i1));
                        }
                    } catch (JSONException e) {

                    }
                    Matcher m = null;
                    // A sender already containing the pattern is used as is. An eight-character
                    // sender without it gets a dash after its second character, so ABCDEFGH
                    // becomes AB-CDEFGH, and any other length leaves m null.
                    if (p.matcher(smsSender).find()) {
                        m = p.matcher(smsSender);
                    } else {
                        if (smsSender.length() == 8) {
                            smsSender = smsSender.substring(0, 2) + "-" + smsSender.substring(2);
                            m = p.matcher(smsSender);
                        }
                    }
                    // && binds tighter than ||, so the bank-code test applies only to senders that
                    // matched the pattern, while each of the other senders is accepted on its own.
                    // The split runs only after a match, which contains a dash, so a second part
                    // always exists.
                    if (m != null && m.find() &&
                            bankCodes.contains(smsSender.split("-")[1].toLowerCase())
                            || smsSender.contains("+919876500001")
                            || smsSender.equals("dummy-5554")||
                            smsSender.equals("dummy-5556")||
                            smsSender.contains("9876500002")
                            || smsSender.contains("5554")
                    ) {
                        SMSParseDataModel model = new SMSParseDataModel();
                        model.setSenderAddress(smsSender);
                        model.setSmsBody(smsBody);

                        // The upper-cased bank name is later joined with a dash to each extracted
                        // number to look up activated accounts.
                        model.setBankName(BankSmsDao.senderSuffix(smsSender).toUpperCase());
                        Long tsLong = System.currentTimeMillis();
                        // The stored date is the device's local time at parsing, formatted day
                        // first, not a time taken from the message.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                        String date = sdf.format(tsLong);
                        model.setDate(date);
                        Date date1 = new Date(tsLong);
                        // The merchant is the run of words after one of several lead-ins such as
                        // at, from, Info: or a plus sign. The lead-ins match in any case, but
                        // (?-i) makes the captured words case-sensitive: each must start with a
                        // capital or digit and end with a space or dot. For example " at ACME
                        // STORE on 5th" captures "ACME STORE " and stops at the lower-case on.
                        String regex = "(?i)(?<!debited)(?:\\sat\\s|vin(?:\\*|\\s|:|\\.)\\s*|\\sfor(?:!\\sRs\\.?\\s?\\d+)\\s|\\stowards linked\\s|\\s[^linked\\s]to\\s|\\sInfo:\\s|\\sfrom\\s|\\+)" +
                                "(?-i)" +
                                "(([A-Z0-9][A-Za-z0-9@*]+[\\s\\.])+)";
                        Pattern pattern = Pattern.compile(regex);
                        m = pattern.matcher(smsBody);
                        List<String> cardNos = new ArrayList<>();
                        String regexCardNum = "(?i)(?<!INR|RS|USD)(?:\\scard(?:\\sno\\.?)?(?:\\snumber)?(?:\\sending)?)" +
                                "(?:(?:(\\s|(\\.\\s)))(?:(X*?\\d*?X*?)|(\\**?\\d*?\\**?)))" +
                                "(\\d{3,4})" +
                                "(?:\\s)";
                        Pattern cardPattern = Pattern.compile(regexCardNum);
                        Matcher cardMatcher = cardPattern.matcher(smsBody);
                        Pattern atPattern = Pattern.compile("(?i)(\\sin\\s)(\\w)");
                        Matcher atMatcher = atPattern.matcher(smsBody);
                        String atPlace = "";
                        String matchedString = "";
                        // Each of these three loops keeps only the last match in the body, so with
                        // several candidates the final one wins.
                        while (m.find()) {
                            matchedString = m.group(1);

                        }
                        String cardNum = "";
                        while (cardMatcher.find()) {
                            // Group 5 is the three or four digits after an optional run of X or *
                            // masks, for example " card XX1234 " gives 1234; the lookbehind
                            // rejects a card word that directly follows INR, RS or USD.
                            cardNum = cardMatcher.group(5);
                        }
                        while (atMatcher.find()) {
                            // Group 2 is a single word character, so only the first letter of the
                            // word after the last " in " is kept; for example " in Pune" gives P.
                            atPlace = atMatcher.group(2);
                        }
                        // Only a dot that is the very last character is removed, and this happens
                        // before trimming, so a match ending in "STORE." becomes STORE, while a
                        // match ending in a space is only trimmed.
                        if (matchedString.length() > 0 && matchedString.charAt(matchedString.length() - 1) == '.') {
                            matchedString = matchedString.substring(0, matchedString.length() - 1);
                        }
                        matchedString = matchedString.trim();

                        if (matchedString != null && !matchedString.isEmpty())
                            model.setMerchant(matchedString);

                        if (cardNum != null && !cardNum.isEmpty()) {
                            model.setCard(cardNum);
                            cardNos.add(cardNum);
                        }

                        model.setPlace(atPlace);


                        // Group 2 is a number after RS, INR, MRP or USD with an optional dot and
                        // spaces. Group 7 is a number of at least three digits, optionally with
                        // commas, followed by USD, INR or CR. For example "Rs.1,250.00 debited,
                        // Avl Bal INR 5,000" yields 1,250.00 and then 5,000, with the commas kept.
                        String regexAmount = "(?i)((?:(?:RS|INR|MRP|USD)\\.?\\s*)((\\d+(\\,?))+(\\.\\d{0,2})?))|((\\d+(\\,?)\\d+(\\,?)\\d+(\\.\\d{0,2})?)(?:\\s?USD|INR|\\sCR[\\s\\.]))";
                        Pattern amountPattern = Pattern.compile(regexAmount);
                        Matcher amountMatcher = amountPattern.matcher(smsBody);
                        List<String> amountStringList = new ArrayList<>();
                        while (amountMatcher.find()) {
                            if (amountMatcher.group(2) != null) {
                                amountStringList.add(amountMatcher.group(2));
                            }
                            if (amountMatcher.group(7) != null) {
                                amountStringList.add(amountMatcher.group(7));
                            }
                        }
                        // Amounts are used in text order: the first becomes the amount and the
                        // second the available balance, and any further ones are ignored.
                        if (amountStringList.size() > 0)
                            model.setAmount(amountStringList.get(0));
                        if (amountStringList.size() > 1)
                            model.setAvailableBalance(amountStringList.get(1));
                        // The currency comes from the first match of the shared amount regex that
                        // has group 2 or group 10. Matches with neither are skipped, and with no
                        // such match the currency stays as the model had it.
                        amountPattern = Pattern.compile(SmsConstants.amountRegex);
                        amountMatcher = amountPattern.matcher(smsBody);
                        while (amountMatcher.find()) {
                            String currency = "";
                            if (amountMatcher.group(2) != null) {
                                currency = amountMatcher.group(2);
                            } else if (amountMatcher.group(10) != null) {
                                currency = amountMatcher.group(10);
                            } else {
                                continue;
                            }

                            model.setCurrency(currency);
                            break;
                        }
                        // RS in any letter case is stored as INR.
                        if (model.getCurrency().equalsIgnoreCase("RS"))
                            model.setCurrency("INR");
                        // Built like the card pattern, but led by an account word such as acct,
                        // a/c or account, or by in. Group 5 is the last three or four digits
                        // followed by a space or dot; for example " A/c XX5678 " gives 5678.
                        String regexAccountNum = "(?i)(?<!INR|RS|USD)(?:\\sacct|\\sa/c no|\\sa/c no\\.|\\sac|\\saccount|\\sin|\\sa/c|^ac|^a/c|^account|^a/c no\\.?)(?:(?:(\\.|\\s|(\\.\\s)))(?:(X*?\\d*?X*?)|(\\**?\\d*?\\**?)))(\\d{3,4})(?:\\s|\\.)";
                        Matcher accountMatcher = Pattern.compile(regexAccountNum).matcher(smsBody);
                        // Every account number in the body is collected for matching against activated accounts
                        String lastAccountNum = "";
                        // firstTime marks that a match is waiting to be added. Each pass adds the
                        // current number to cardNos and then looks for the next, ending when find
                        // fails, so cardNos holds the card number if any and then every account
                        // number in text order.
                        boolean firstTime = false;
                        if (accountMatcher.find()) {
                            model.setAccountNumber(accountMatcher.group(5));
                            firstTime = true;
                            lastAccountNum = accountMatcher.group(5);
                        }
                        while (firstTime) {
                            cardNos.add(lastAccountNum);
                            if (accountMatcher.find()) {
                                lastAccountNum = accountMatcher.group(5);
                            } else {
                                firstTime = false;
                                break;
                            }
                        }

                        // Branches on which of account number and card equal nil. A card without
                        // an account number gives card types, and any account number gives NEFT
                        // types. When both are nil the second branch is taken but sets no type.
                        if ((model.getAccountNumber().equalsIgnoreCase("nil")) && (!model.getCard().equalsIgnoreCase("nil"))) {
                            // Words are matched on the lower-cased body, debit words before credit
                            // words, so a body containing both " debited " and " credited " counts
                            // as debit. They need a space on each side; for example "Rs 500
                            // debited from" gives card | debit.
                            if (smsBody.toLowerCase().contains(" debited ") ||
                                    smsBody.toLowerCase().contains(" withdrawn ") ||
                                    smsBody.toLowerCase().matches("(?i)^?\\s?(debit of\\s).*") ||
                                    smsBody.toLowerCase().contains(" debit ") ||
                                    smsBody.toLowerCase().contains(" spent ") ||
                                    smsBody.toLowerCase().contains(" purchase ") ||
                                    smsBody.toLowerCase().contains("debit card")
                            )
                                model.setTransactionType("card | debit");
                            else if (smsBody.toLowerCase().contains(" credited ") ||
                                            smsBody.toLowerCase().contains(" received ") ||
                                            smsBody.toLowerCase().contains(" deposited ") ||
                                            smsBody.toLowerCase().matches("(?i)^?\\s?(credit of\\s).*")
                                            || smsBody.toLowerCase().contains("credit card")
                            )
                                model.setTransactionType("card | credit");
                            else
                                model.setTransactionType("card");
                        } else if ((!model.getAccountNumber().equalsIgnoreCase("nil")) || (model.getCard().equalsIgnoreCase("nil"))) {
                            // Unlike the card branch, this branch does not look for the phrases
                            // debit card and credit card.
                            if (!model.getAccountNumber().equalsIgnoreCase("nil")) {
                                if (smsBody.toLowerCase().contains(" debited ") ||
                                        smsBody.toLowerCase().contains(" withdrawn ") ||
                                        smsBody.toLowerCase().matches("(?i)^?\\s?(debit of\\s).*") ||
                                        smsBody.toLowerCase().contains(" debit ") ||
                                        smsBody.toLowerCase().contains(" spent ") ||
                                        smsBody.toLowerCase().contains(" purchase ")
                                )
                                    model.setTransactionType("NEFT | debit");
                                else if (smsBody.toLowerCase().contains(" credited ") ||
                                                smsBody.toLowerCase().contains(" received ") ||
                                                smsBody.toLowerCase().contains(" deposited ")
                                                || smsBody.toLowerCase().matches("(?i)^?\\s?(credit of\\s).*")
                                )
                                    model.setTransactionType("NEFT | credit");
                                else
                                    model.setTransactionType("NEFT");
                            }
                        } else {
                            if (smsBody.toLowerCase().contains(" debited ") ||
                                    smsBody.toLowerCase().contains(" withdrawn ") ||
                                    smsBody.toLowerCase().matches("(?i)^?\\s?(debit of\\s).*") ||
                                    smsBody.toLowerCase().contains(" debit ") ||
                                    smsBody.toLowerCase().contains(" spent ") ||
                                    smsBody.toLowerCase().contains(" purchase ") ||
                                    smsBody.toLowerCase().contains("debit card")
                            )
                                model.setTransactionType("card | debit");
                            else if (smsBody.toLowerCase().contains(" credited ") ||
                                            smsBody.toLowerCase().contains(" received ") ||
                                            smsBody.toLowerCase().contains(" deposited ")
                                            || smsBody.toLowerCase().matches("(?i)^?\\s?(credit of\\s).*")
                                            || smsBody.toLowerCase().contains("credit card")
                            )
                                model.setTransactionType("card | credit");
                            else
                                model.setTransactionType("card");
                        }
                        // Both fine and coarse permission and a connected client are required.
                        // Otherwise the location field is left as it was.
                        if (apiClient.isConnected() &&
                                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            // A connected client with no cached fix returns null, which is stored
                            // as a text message instead of latitude,longitude.
                            Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
                            if (location == null)
                                model.setLocation("Last known location not found");
                            else
                                model.setLocation(location.getLatitude() + "," + location.getLongitude());
                        }
                        model.setTime(System.currentTimeMillis());
                        boolean shouldParse = false;
                        // An activated entry must equal the bank name, a dash and one extracted
                        // number; for example bank name ABC and card 1234 match only the entry
                        // ABC-1234.
                        for (int j = 0; j < cardNos.size(); j++) {
                            if (accountNos.contains(model.getBankName() + "-" + cardNos.get(j)))
                                shouldParse = true;
                        }
                        if (shouldParse)
                            accountMatched = true;
                        // The DAO and the model are captured by the task posted next, which runs
                        // five seconds later on the looper of the thread running parseSms. It
                        // still runs after the stopSelf that follows parseSms, since stopping the
                        // service does not remove posted callbacks.
                        BankSmsDao smsDao = new BankSmsDao(this);

                        // Give the message time to reach the inbox before reading its id
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (hasSmsPermission()) {
                                    ContentResolver contentResolver = getContentResolver();
                                    Uri uriSMSURI = Uri.parse("content://sms/inbox");
                                    // Rows are sorted newest first, so the id comes from whichever
                                    // inbox message is newest after the wait, taken to be this
                                    // one.
                                    Cursor cursor = contentResolver.query(uriSMSURI, null, null, null, "date DESC");
                                    if (cursor != null && cursor.getCount() > 0) {
                                        cursor.moveToFirst();
                                        model.setId(cursor.getInt(cursor.getColumnIndex("_id")));
                                        boolean inserted = smsDao.insertSms(model);
                                        // accountMatched is read when the task runs, not when the
                                        // task was posted.
                                        if (inserted && accountMatched) {
                                            showExpenseNotification(model);
                                        }

                                    }
                                    if (cursor != null)
                                        cursor.close();
                                }
                            }
                        }, 5000);
                    }
                }

            } catch (Exception e) {
            }
        }
    }

    private void showExpenseNotification(SMSParseDataModel model) {
        final NotificationManager mNotificationManager;
        int notificationId;
        // The random id serves as the notification id and as the request code of both
        // PendingIntents, and it is passed to the receiver as notif_id.
        notificationId = AppUtils.randomInt();
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        final Notification.Builder completedNotification = new Notification.Builder(SMSParseService.this)
                .setSmallIcon(R.drawable.ic_stat_notification_icon)
                .setStyle(new Notification.BigTextStyle().bigText(model.getSmsBody()))
                .setContentTitle("File Expense?")
                .setContentText(model.getSmsBody())
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        Intent dashboardIntent = new Intent(SMSParseService.this, DashBoardActivity.class);
        // Opening from the notification clears the existing task before the dashboard starts with
        // the sms_redirect flag and the model.
        dashboardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        dashboardIntent.putExtra("sms_redirect", true);
        dashboardIntent.putExtra("sms_model", model);

        PendingIntent pendingIntent = PendingIntent.getActivities(getBaseContext(),
                notificationId, new Intent[]{dashboardIntent},
                PendingIntent.FLAG_IMMUTABLE);
        completedNotification.setContentIntent(pendingIntent);


        Intent fileExpenseIntent = new Intent(SMSParseService.this, SMSFileReceiver.class);
        fileExpenseIntent.putExtra("sms_model", model);
        fileExpenseIntent.putExtra("notif_id", notificationId);
        PendingIntent fileExpPendingIntent = PendingIntent.getBroadcast(SMSParseService.this, notificationId, fileExpenseIntent, PendingIntent.FLAG_IMMUTABLE);
        // KITKAT_WATCH is API level 20, from which the Notification.Action constructor exists;
        // older levels use the three-argument addAction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
            completedNotification.addAction(new Notification.Action(R.drawable.cal_icon, "File Expense", fileExpPendingIntent));
        else
            completedNotification.addAction(R.drawable.cal_icon, "File Expense", fileExpPendingIntent);
        // From Android O a notification needs a channel; creating the channel again with the same
        // id on each call keeps a single channel.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("SMS_EXP", "Expense from SMS", NotificationManager.IMPORTANCE_HIGH);
            mNotificationManager.createNotificationChannel(channel);
            completedNotification.setChannelId("SMS_EXP");
        }

        mNotificationManager.notify(notificationId, completedNotification.build());
    }

    /**
     * From Android O both READ_SMS and RECEIVE_SMS must be granted; on earlier levels either one
     * is enough.
     */
    public boolean hasSmsPermission() {
        boolean hasPermission = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            hasPermission = (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_SMS)
                    == PackageManager.PERMISSION_GRANTED) &&
                    (ContextCompat.checkSelfPermission(
                            this, Manifest.permission.RECEIVE_SMS)
                            == PackageManager.PERMISSION_GRANTED);
        } else {
            hasPermission = (ContextCompat.checkSelfPermission(
                    this, Manifest.permission.READ_SMS)
                    == PackageManager.PERMISSION_GRANTED) ||
                    (ContextCompat.checkSelfPermission(
                            this, Manifest.permission.RECEIVE_SMS)
                            == PackageManager.PERMISSION_GRANTED);
        }
        return hasPermission;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        parseSms(pendingBundle);
        stopSelf();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Suspension and failure parse the bundle too, only without the last known location, since
        // the client is then not connected.
        parseSms(pendingBundle);
        stopSelf();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        parseSms(pendingBundle);
        stopSelf();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.addConnectionCallbacks(this);
        builder.addOnConnectionFailedListener(this);
        builder.addApi(LocationServices.API);
        apiClient = builder.build();
    }

    @Override
    public void onDestroy() {
        apiClient.disconnect();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent leaves pendingBundle unchanged, but connect is still called.
        if (intent != null) {
            // A bundle still waiting for the connection is parsed now so it is not replaced.
            if (pendingBundle != null && !apiClient.isConnected())
                parseSms(pendingBundle);
            // The message bundle is expected under the extra named bundle; without it
            // pendingBundle becomes null and the later parse does nothing.
            pendingBundle = intent.getBundleExtra("bundle");
        }

        // Parsing happens in the connection callbacks, and each of them then calls stopSelf.
        apiClient.connect();
        return Service.START_NOT_STICKY;
    }
}
