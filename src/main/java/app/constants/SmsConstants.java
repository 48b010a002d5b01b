/*
 * Holds shared static settings for turning bank SMS messages into expenses: preference keys,
 * service endpoints, date patterns, status labels, bank sender codes with display names, currency
 * codes and an amount-matching pattern built from them, plus a list of view ids. Static
 * initializers run in textual order, so currencyCodes is filled before the block that builds
 * amountRegex reads it. Many fields are public and non-final, so any caller can reassign them, and
 * smsParseEnabled is a mutable flag shared across the whole process.
 */
package app.constants;

import androidx.collection.ArrayMap;

import com.melrodex.android.v2.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SmsConstants {

    public static String addressKey = "Address";
    public static String startLocationKey = "StartLocation";
    public static String startOrEndKey = "StartOrEnd";
    public static String startValue = "Start";
    public static String endValue = "End";
    public static String smsParsePrefKey = "pref_sms_parse";
    public static String startLabel = "Start";
    public static String endLabel="End";
    public static String apiBaseUrl = "https://api-v2.corp.example/";
    public static String freshbotUrl = "https://expense.corp.example/freshbot.html";
    public static String adminWebviewUrl="https://admin.corp.example/mobilewebview";
    /**
     * 12-hour clock with an AM/PM marker, in SimpleDateFormat pattern letters.
     */
    public static String dateTimeFormat = "dd/MM/yyyy hh:mm:ss a";
    /**
     * 24-hour clock, with an underscore between date and time and no slashes or spaces anywhere.
     */
    public static String compactDateTimeFormat = "ddMMyyyy_HH:mm:ss";
    public enum ExpenseKind {EXPENSE, REPORT, TRF};

    /**
     * Maps status codes, given as the strings "0" to "3", to display text; any other code has no
     * entry, so get returns null.
     */
    public static HashMap<String,String> statusLabels=new HashMap<>();
     static {
         statusLabels.put("0","Approved");
         statusLabels.put("1","Pending for approval");
         statusLabels.put("2","Declined");
         statusLabels.put("3","Not uploaded yet");
     }

    /**
     * Lower-case sender codes, with "myamex" listed twice; every code here has an entry in
     * bankNames.
     */
    public static final String[] bankSenders = new String[]{"hdfcbk", "sbiinb", "citibk", "axisbk", "icicib", "andbnk", "pnbsms", "hsbcin", "ubibnk", "sbicrd", "sbibnk", "obcbnk", "myamex", "vijbnk", "atmsbi", "cbssbi", "kotakb", "myamex", "fromsc"};

    /**
     * Maps each sender code to a display name; several codes share "SBI".
     */
    public static final ArrayMap<String, String> bankNames = new ArrayMap<String, String>();

    static {
        bankNames.put("hdfcbk", "HDFC");
        bankNames.put("sbiinb", "SBI");
        bankNames.put("sbicrd", "SBI");
        bankNames.put("sbibnk", "SBI");
        bankNames.put("citibk", "CITI");
        bankNames.put("axisbk", "AXIS");
        bankNames.put("icicib", "ICICI");
        bankNames.put("andbnk", "ANDHRA BANK");
        bankNames.put("pnbsms", "PNB");
        bankNames.put("hsbcin", "HSBC");
        bankNames.put("ubibnk", "UBI");
        bankNames.put("obcbnk", "OBC");
        bankNames.put("myamex", "AMERICAN EXPRESS");
        bankNames.put("vijbnk", "VIJAYA BANK");
        bankNames.put("atmsbi", "SBI");
        bankNames.put("cbssbi", "SBI");
        bankNames.put("kotakb", "KOTAK BANK");
        // Replaces the earlier "myamex" entry, so a lookup returns "AMEX".
        bankNames.put("myamex", "AMEX");
        bankNames.put("fromsc", "Standard Chartered");
    }

    /**
     * The amount pattern's currency alternations are built from this array at class load, in this
     * order, so editing it changes amountRegex.
     */
    public static final String[] currencyCodes = new String[]{"RS", "INR", "USD"};


    /**
     * Only the opening of the pattern; the static block below completes it.
     */
    public static String amountRegex = "(?i)((?:(MRP|";

    // Builds a pattern for amounts with a currency code before or after the number
    static {
        // Joins the codes with "|", giving "MRP|RS|INR|USD" inside the prefix group; the if leaves
        // out the separator after the last code.
        for (int i = 0; i < currencyCodes.length; i++) {
            amountRegex = amountRegex + currencyCodes[i];
            if (i != currencyCodes.length - 1) {
                amountRegex = amountRegex + "|";
            }
        }
        // First branch: a prefix code, an optional dot and spaces, then digits with optional
        // commas and up to two decimals, so "INR 1,250.50" or "rs.500" matches under (?i). Second
        // branch: a number of at least three digits with optional commas, then an optional space
        // and a suffix code, as in "1,250 INR".
        amountRegex = amountRegex + ")\\.?\\s*)(?:(\\d+(\\,?))+(\\.\\d{0,2})?))|(?:(\\d+(\\,?)\\d+(\\,?)\\d+(\\.\\d{0,2})?)(\\s?";
        for (int i = 0; i < currencyCodes.length; i++) {
            amountRegex = amountRegex + currencyCodes[i];
            if (i != currencyCodes.length - 1) {
                amountRegex = amountRegex + "|";
            }
        }
        // Closes the suffix alternation and the non-capturing group of the second branch.
        amountRegex = amountRegex + "))";
    }

    static {
        new ArrayList<>(Arrays.asList(
                "AddExpenseActivity",
                "CreateReportActivity",
                "CreateTRFNew",
                "CreateTRActivity",
                "MakeMoneyRequestActivity",
                "ReportPrivilegedActivity",
                "MoneyRequestPrivilegedActivity",
                "TravelRequestsPrivilegedActivity",
                "ExpenseActivity"
        ));
    }

    /**
     * Resource ids gathered into a mutable list that is created once when the class loads.
     */
    public static ArrayList<Integer> visibleViewIds = new ArrayList<>(Arrays.asList(
            R.id.add,
            R.id.image_dummy,
            R.id.rl_root,
            R.id.action_done,
            R.id.button_create,
            R.id.button_create_report,
            R.id.action_delete,
            R.id.action_edit,
            R.id.next,
            R.id.button_next,
            R.id.button_add_trf,
            R.id.button_add,
            R.id.button_submit,
            R.id.action_save,
            R.id.button_save,
            R.id.btn_file_expense,
            R.id.btn_view_sms,
            R.id.cb_auto_exp,
            R.id.btn_submit,
            R.id.tv_change_password,
            R.id.toggleWallet,
            R.id.contact_us,
            R.id.rate_us,
            R.id.share_app
    ));

    public static String emptyText = "";

    /**
     * Starts false each time the class loads; nothing in this class reads it from preferences.
     */
    public static boolean smsParseEnabled = false;

}
