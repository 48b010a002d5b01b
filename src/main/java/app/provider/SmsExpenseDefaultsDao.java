/*
 * Stores expense defaults per card or account in a table keyed by "customerId:name", each row
 * holding a JSON expense model, an auto-enable flag stored as 1 or 0, and a JSON object of extra
 * fields. Each method that takes an id adds the customer prefix captured at construction when the
 * id has no ":", so "VISA-1234" becomes "C1:VISA-1234", while an id that already has a colon is
 * used as given. saveDefaultValues replaces any row with the same id, and getDefaultValues decodes
 * a row into a model, a flag and a four-slot string array. The two map readers return the rows of
 * every customer.
 */
package app.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.collection.ArrayMap;

import app.db.DatabaseHelper;

import com.melrodex.models.TransactionModelNew;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsExpenseDefaultsDao {

    private DatabaseHelper database;
    String customerId;
    SharedPreferences prefs;

    public SmsExpenseDefaultsDao(Context context) {
        database = DatabaseHelper.getInstance(context);
        prefs = context.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE);
        customerId = prefs.getString("melrodex-cid", "");
    }

    /**
     * Keys are the full prefixed ids of all rows, mapped to their stored flag value.
     */
    public HashMap<String, Integer> getDefaultValuesMap() {
        HashMap<String, Integer> isAutoEnabledMap = new HashMap<>();
        SQLiteDatabase db = database.getReadableDatabase();
        Cursor cursor = db.rawQuery("select _id,isAutoEnabled from TABLE_SMS_EXPENSE_DEFAULT_VALUES", new String[]{});
        cursor.moveToFirst();
        for (int i = 0; i < cursor.getCount(); i++) {
            isAutoEnabledMap.put(cursor.getString(cursor.getColumnIndex("_id")), cursor.getInt(cursor.getColumnIndex("isAutoEnabled")));
            cursor.moveToNext();
        }

        cursor.close();
        return isAutoEnabledMap;
    }

    /**
     * Returns [model or null, Boolean auto flag, String[4] extras]; with no matching row this is
     * [null, false, four nulls].
     */
    public Object[] getDefaultValues(String cardAccountName) {

        if (!cardAccountName.contains(":"))
            cardAccountName = customerId + ":" + cardAccountName;
        Object[] objectArray = new Object[3];
        SQLiteDatabase db = database.getReadableDatabase();
        TransactionModelNew model = null;
        String model_json = "";
        String[] extData = new String[4];

        boolean isAutoEnable = false;

        Cursor cursor = db.rawQuery("Select model,extraField,isAutoEnabled from TABLE_SMS_EXPENSE_DEFAULT_VALUES where _id=?", new String[]{cardAccountName});
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            model_json = cursor.getString(cursor.getColumnIndex("model"));
            model = new Gson().fromJson(model_json, TransactionModelNew.class);
            isAutoEnable = cursor.getInt(cursor.getColumnIndex("isAutoEnabled")) == 1;
            // A JSONException keeps whatever slots were filled before it.
            try {
                // extraField keys are slot numbers: {"0":"Food","2":"Taxi"} fills slots 0 and 2
                // and leaves 1 and 3 null, so keys must parse as integers from 0 to 3.
                JSONObject extraDataJson = new JSONObject(cursor.getString(cursor.getColumnIndex("extraField")));
                Iterator<String> iterator = extraDataJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    String value = extraDataJson.getString(key);
                    extData[Integer.parseInt(key)] = value;
                }
            } catch (JSONException ignored) {
            }
        }
        if (cursor != null)
            cursor.close();
        objectArray[0] = model;
        objectArray[1] = isAutoEnable;
        objectArray[2] = extData;
        return objectArray;

    }

    /**
     * Maps each full prefixed id to its stored display name.
     */
    public ArrayMap<String,String> getDefaultNames()
    {
        SQLiteDatabase db = database.getReadableDatabase();
        ArrayMap<String,String> hashMap = new ArrayMap<String, String>();
        Cursor cursor = db.rawQuery("select _id,name from TABLE_SMS_EXPENSE_DEFAULT_VALUES",new String[]{});
        cursor.moveToFirst();
        for(int i=0;i<cursor.getCount();i++)
        {
            hashMap.put(cursor.getString(cursor.getColumnIndex("_id")),cursor.getString(cursor.getColumnIndex("name")));
            cursor.moveToNext();
        }
        cursor.close();
        return hashMap;
    }

    /**
     * Inserts the row, or through CONFLICT_REPLACE overwrites a row with the same prefixed id, and
     * returns [Boolean success, message text]. A -1 row id or any exception counts as failure.
     */
    public Object[] saveDefaultValues(String autoExpId, String cardAccountName, String modelJson, boolean isAutoEnable, String ext) {
        boolean status = false;
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            if (!autoExpId.contains(":"))
                autoExpId = customerId + ":" + autoExpId;
            contentValues.put("_id", autoExpId);
            contentValues.put("name", cardAccountName);
            contentValues.put("model", modelJson);
            contentValues.put("isAutoEnabled", isAutoEnable ? 1 : 0);
            contentValues.put("extraField", ext);
            long insertedId = db.insertWithOnConflict("TABLE_SMS_EXPENSE_DEFAULT_VALUES", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            status = insertedId > 0;
        } catch (Exception e) {
            status = false;
        }

        String s = "";
        if (status) {
            s = "Saved Successfully";
        } else
            s = "Account/Card name should be unique";

        return new Object[]{status, s};
    }

    /**
     * Compares every row in Java with trimming and no case distinction, so "c1:visa " finds
     * "C1:VISA".
     */
    public boolean exists(String autoExpId) {
        if (!autoExpId.contains(":")) {
            autoExpId = customerId + ":" + autoExpId;
        }
        SQLiteDatabase db = database.getReadableDatabase();
        boolean isPresent = false;
        Cursor allRows = db.rawQuery("select * from TABLE_SMS_EXPENSE_DEFAULT_VALUES", new String[]{});
        allRows.moveToFirst();
        for (int i = 0; i < allRows.getCount(); i++) {
            String id = allRows.getString(allRows.getColumnIndex("_id"));
            if (autoExpId.trim().equalsIgnoreCase(id.trim())) {
                isPresent = true;
                break;
            }
            allRows.moveToNext();
        }
        allRows.close();
        return isPresent;
    }

    /**
     * Updates only a row whose _id matches exactly; when none does, nothing is written and no row
     * is created.
     */
    public void setAutoEnabled(String autoExpId, boolean isEnable) {
        if (!autoExpId.contains(":"))
            autoExpId = customerId + ":" + autoExpId;
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("isAutoEnabled", isEnable ? 1 : 0);
        String where = "_id=?";
        db.update("TABLE_SMS_EXPENSE_DEFAULT_VALUES", contentValues, where, new String[]{autoExpId});
    }

}
