/*
 * Reads and writes rows of the bank SMS table through the shared DatabaseHelper, tying
 * filed-expense links to the customer id that is read once from preferences at construction. Each
 * row's expense_id column holds a comma-joined list of "customerId:expenseId" entries: markFiled
 * appends one, unfileExpense removes one, findExpenseId pulls out this customer's entry, and
 * hasMatchingCardExpense searches filed rows by a card or account key. The other methods turn
 * models into column values, insert rows, match a stored location to a message and return ordered
 * cursors. Because customerId is captured in the constructor, a different customer needs a new
 * instance.
 */
package app.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import app.db.DatabaseHelper;

import com.melrodex.models.SMSParseDataModel;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BankSmsDao {

    private DatabaseHelper database;
    String customerId;

    /**
     * With no stored customer id the field is "", and the list entries it builds then start with
     * ":".
     */
    public BankSmsDao(Context context) {
        database = DatabaseHelper.getInstance(context);
        SharedPreferences pref = context.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        customerId = pref.getString("melrodex-cid", "");
    }

    /**
     * Keys are the table's column names, and _id is taken from the model rather than assigned by
     * SQLite.
     */
    public ContentValues toContentValues(SMSParseDataModel model) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("_id", model.getId());
        contentValues.put("sender", model.getSenderAddress());
        contentValues.put("body", model.getSmsBody());
        contentValues.put("location", model.getLocation());
        contentValues.put("time", model.getDate());
        contentValues.put("time_long", model.getTime());
        contentValues.put("is_expense_filed", model.getIsExpFiled());
        return contentValues;
    }

    /**
     * Reads the list for messageId and returns this customer's first expense id, or "" when there
     * is none. For the list ",C1:E9,C2:E4" and customer C2, the pattern captures "E4".
     */
    public String findExpenseId(long messageId) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select expense_id from TABLE_BANK_SMS where _id=" + messageId, new String[]{});
        // Assumes a row with this id exists; the result of moveToFirst is not checked.
        cursor.moveToFirst();
        String exp = cursor.getString(cursor.getColumnIndex("expense_id"));
        cursor.close();
        if (exp == null) exp = "";
        // The entry must end at a comma or at the end of the string, and the captured id may hold
        // only letters and digits.
        Pattern pattern = Pattern.compile(customerId + ":([A-Za-z0-9]*)(,|$)");
        Matcher m = pattern.matcher(exp);
        if (m.find()) {
            return m.group(1);
        }
        return "";
    }

    /**
     * Returns the whole stored list unparsed; markFiled builds on this value.
     */
    public String getRawExpenseId(long messageId) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.rawQuery("Select expense_id from TABLE_BANK_SMS where _id=" + messageId, new String[]{});
        cursor.moveToFirst();
        String exp = cursor.getString(cursor.getColumnIndex("expense_id"));
        cursor.close();
        if (exp == null) exp = "";
        return exp;
    }

    /**
     * Scans every row for one with the same body whose time_long is within 1000 of the model's
     * time, and turns its "latitude,longitude" text into a Location; returns null when no row
     * qualifies.
     */
    public Location findLocation(SMSParseDataModel model) {
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor allrows = db.rawQuery("select body,time_long,location from TABLE_BANK_SMS",new String[]{});
        allrows.moveToFirst();
        for(int i=0;i<allrows.getCount();i++)
        {
            if(model.getSmsBody().equals(allrows.getString(allrows.getColumnIndex("body"))) && Math.abs(model.getTime()-allrows.getLong(allrows.getColumnIndex("time_long")))<1000l) {
                // A missing or malformed location on a matching row is skipped, and the scan goes
                // on to later rows.
                try {
                    String location = allrows.getString(allrows.getColumnIndex("location"));
                    Location location1 = new Location("");
                    location1.setLatitude(Double.parseDouble(location.split(",")[0]));
                    location1.setLongitude(Double.parseDouble(location.split(",")[1]));
                    allrows.close();
                    return location1;
                } catch (Exception ignored) {
                }
            }
            allrows.moveToNext();
        }
        allrows.close();
        return null;
    }

    /**
     * where is pasted in as raw SQL, so it must be a complete condition with its own quoting; the
     * newest messages come first, and the caller must close the cursor.
     */
    public Cursor queryBankSms(String where) {
        SQLiteDatabase db = database.getReadableDatabase();
        if (where != null && !where.isEmpty()) {
            return db.rawQuery("select * from TABLE_BANK_SMS where " + where + " ORDER BY time_long DESC", new String[]{});
        } else {
            return db.rawQuery("select * from TABLE_BANK_SMS ORDER BY time_long DESC", new String[]{});
        }
    }

    /**
     * True only for a positive row id: insert returns -1 when it fails, and any exception also
     * gives false.
     */
    public boolean insertSms(SMSParseDataModel model) {
        boolean status = false;
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            long insertedId = db.insert("TABLE_BANK_SMS", null, toContentValues(model));
            status = insertedId > 0;
        } catch (Exception e) {
            status = false;
        }

        return status;
    }

    /** The part of a bank sender after its "-" ("AB-XYZBNK" gives "XYZBNK"); a sender without one stands whole. */
    public static String senderSuffix(String sender) {
        String[] parts = sender.split("-");
        // With more than one "-", only the second piece is kept, so "A-B-C" gives "B".
        return parts.length > 1 ? parts[1] : sender;
    }

    /**
     * Checks filed rows for one whose "SENDERPART-digits" key matches cardSenderName and whose
     * expense list holds this customer's expenseId. For sender "XY-ABCDEF" and body "... card
     * ending 1234 ...", the key is "ABCDEF-1234". A sender without "-" stands whole for its
     * part.
     */
    public boolean hasMatchingCardExpense(String cardSenderName, String expenseId) {
        SQLiteDatabase db = database.getReadableDatabase();
        boolean isPresent = false;
        Cursor allRows = db.rawQuery("select body,sender,expense_id from TABLE_BANK_SMS where is_expense_filed='y'", new String[]{});
        allRows.moveToFirst();
        for (int i = 0; i < allRows.getCount(); i++) {
            String smsBody = allRows.getString(allRows.getColumnIndex("body"));
            String senderAddress = allRows.getString(allRows.getColumnIndex("sender"));
            String expIds = allRows.getString(allRows.getColumnIndex("expense_id"));
            String bank = senderSuffix(senderAddress).toUpperCase();
            String cardOrAccount = "";
            String card = "";
            String account = "";

            {
                // Matches "card" with optional "no.", "number" or "ending", then a separator and
                // optional X or * masking around digits, and captures 3 or 4 digits in group 5
                // before whitespace; the lookbehind rejects a match that directly follows a
                // currency code.
                Pattern pattern = Pattern.compile("(?i)(?<!INR|RS|USD)(?:\\scard(?:\\sno\\.?)?(?:\\snumber)?(?:\\sending)?)(?:(?:(\\s|(\\.\\s)))(?:(X*?\\d*?X*?)|(\\**?\\d*?\\**?)))(\\d{3,4})(?:\\s)");
                Matcher m = pattern.matcher(smsBody);

                // The loop keeps the last card number found in the body.
                while (m.find()) {
                    card = m.group(5);
                }
            }
            {
                // Same shape for account words such as "acct" or "a/c", which may also open the
                // body; here the digits may end at a dot as well as at whitespace.
                Pattern pattern = Pattern.compile("(?i)(?<!INR|RS|USD)(?:\\sacct|\\sa/c no|\\sa/c no\\.|\\sac|\\saccount|\\sin|\\sa/c|^ac|^a/c|^account|^a/c no\\.?)(?:(?:(\\.|\\s|(\\.\\s)))(?:(X*?\\d*?X*?)|(\\**?\\d*?\\**?)))(\\d{3,4})(?:\\s|\\.)");
                Matcher m = pattern.matcher(smsBody);

                // Unlike the card search, only the first account match is used.
                if (m.find()) {
                    account = m.group(5).trim();
                }
            }
            // A card number is preferred over an account number; with neither, the key stays ""
            // and only a blank cardSenderName can match it.
            if (!card.isEmpty())
                cardOrAccount = bank + "-" + card;
            else if (!account.isEmpty()) {
                cardOrAccount = bank + "-" + account;
            }
            if (cardSenderName.trim().equalsIgnoreCase(cardOrAccount.trim())) {
                // A substring test for this customer's entry on the stored list.
                if (expIds.contains(customerId + ":" + expenseId)) {
                    isPresent = true;
                    break;
                }
            }
            allRows.moveToNext();
        }
        allRows.close();
        return isPresent;
    }

    /**
     * Uses the caller's database handle and ignores each insert's result, so a failed row is
     * skipped without notice; any transaction belongs to the caller.
     */
    public void insertAllSms(SQLiteDatabase db, ArrayList<SMSParseDataModel> smsParseDataModels) {
        for (int i = 0; i < smsParseDataModels.size(); i++) {
            db.insert("TABLE_BANK_SMS", null, toContentValues(smsParseDataModels.get(i)));
        }
    }

    /**
     * Removes this customer's entry for expenseId and sets the filed flag to "n" once the list is
     * empty. For ",C1:E9", removing ",C1:E9" leaves "", so is_expense_filed becomes "n". Any
     * exception is swallowed.
     */
    public void unfileExpense(String expenseId) {
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            String value = customerId + ":" + expenseId;
            Cursor rows = db.rawQuery("Select * from TABLE_BANK_SMS where expense_id like ?", new String[]{"%" + value + "%"});
            if (rows.getCount() > 0) {
                rows.moveToFirst();
                String smsExpense = rows.getString(rows.getColumnIndex("expense_id"));
                // The new value is computed from the first matching row only, but the update below
                // writes it to every row whose list contains the entry.
                smsExpense = smsExpense.replace("," + value, "");
                String expResult = smsExpense.isEmpty() ? "n" : "y";
                db.execSQL("update TABLE_BANK_SMS SET is_expense_filed=?,expense_id=? where expense_id like ?", new Object[]{expResult, smsExpense, "%" + value + "%"});
            }
            rows.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Appends this customer's entry to the row's existing list: an empty list becomes ",C1:E9",
     * and a second call adds ",C1:E10". This leading comma is the one unfileExpense strips. The
     * row for messageId must already exist.
     */
    public void markFiled(long messageId, String expenseId)
    {
        SQLiteDatabase db = database.getWritableDatabase();
        String expIds = getRawExpenseId(messageId);
        expIds = expIds + "," + customerId + ":" + expenseId;
        ContentValues contentValues = new ContentValues();
        contentValues.put("is_expense_filed", "y");
        contentValues.put("expense_id", expIds);
        db.update("TABLE_BANK_SMS", contentValues, "_id=" + messageId, new String[]{});
    }
}
