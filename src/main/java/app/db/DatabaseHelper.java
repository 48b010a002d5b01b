/*
 * Opens the app's SQLite database through a single shared helper at schema version 3. On first
 * creation it builds the tables from DbSchema, and on upgrade it migrates rows. getInstance stores
 * the most recent context passed in, and onUpgrade uses that context for logging and to read a
 * stored cid from shared preferences. The migration from version 2 rewrites ids in both tables so
 * they carry that cid as a prefix.
 */
package app.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.core.common.logging.AppLogger;
import com.melrodex.utils.CommonUtils;

public class DatabaseHelper extends SQLiteOpenHelper implements DbSchema {

    /**
     * Created once under the class lock, and later calls return it even when they pass a different
     * context.
     */
    private static DatabaseHelper instance = null;
    /**
     * Overwritten on every getInstance call outside the lock, so onUpgrade uses whichever context
     * was passed most recently.
     */
    private static Context appContext=null;

    private DatabaseHelper(Context context) {
        // Raising this version number is what makes SQLiteOpenHelper call onUpgrade for databases
        // stored at an older version.
        super(context, "melrodex_db", null, 3);
    }

    public static DatabaseHelper getInstance(Context context)
    {
        appContext=context;
        // The null check and the construction share one lock, so concurrent first calls build a
        // single helper.
        synchronized (DatabaseHelper.class) {
            if (instance == null) {
                instance = new DatabaseHelper(context);
            }
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs each statement in array order, and because every statement says "if not exists",
        // running it against existing tables changes nothing.
        int max = CREATE_TABLES.length;
        for (int i = 0; i < max; i++) {
            db.execSQL(CREATE_TABLES[i]);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Exceptions are logged and rethrown, so SQLiteOpenHelper rolls back and does not record
        // the new version, and the migration runs again on the next open.
        try
        {
            AppLogger.getInstance(appContext).
                    log("DBHelper onUpgrade called : O="+oldVersion+", N="+newVersion, AppLogger.LogLevel.INFO, "MelrodexDBHelper");

            // Only an oldVersion of 2 has steps here, and any other value leaves the switch
            // without touching the data.
            switch(oldVersion)
            {
                case 2:
                    // Existing ids get prefixed with the stored cid
                    String cid = appContext.getSharedPreferences("melrodex_pref", Context.MODE_PRIVATE).getString("melrodex-cid", "");

                    //TABLE_SMS_EXPENSE_DEFAULT_VALUES
                    Cursor expenseValuesCursor = db.rawQuery("Select * from TABLE_SMS_EXPENSE_DEFAULT_VALUES", new String[]{});
                    expenseValuesCursor.moveToFirst();
                    // The loop is bounded by getCount rather than by moveToNext's result, so for
                    // an empty table it runs zero times.
                    for(int i=0;i<expenseValuesCursor.getCount();i++)
                    {
                        String old_id = expenseValuesCursor.getString(expenseValuesCursor.getColumnIndex("_id"));

                        ContentValues values = new ContentValues();
                        // For example, with cid "c7" and old id "42", the row's id becomes
                        // "c7:42".
                        values.put("_id", cid+":"+old_id);
                        // The update matches on the old id, which the cursor has already read for
                        // this row.
                        db.update("TABLE_SMS_EXPENSE_DEFAULT_VALUES",values, "_id=?", new String[]{old_id});

                        expenseValuesCursor.moveToNext();
                    }
                    expenseValuesCursor.close();

                    //TABLE_BANK_SMS
                    Cursor smsCursor = db.rawQuery("Select * from TABLE_BANK_SMS", new String[]{});
                    smsCursor.moveToFirst();
                    for(int i=0;i<smsCursor.getCount();i++)
                    {
                        String sms_id = smsCursor.getString(smsCursor.getColumnIndex("_id"));
                        String expense_id = smsCursor.getString(smsCursor.getColumnIndex("expense_id"));
                        String filed = smsCursor.getString(smsCursor.getColumnIndex("is_expense_filed"));

                        // Only rows marked as filed, compared case-insensitively, get their
                        // expense id rewritten, and the others keep theirs.
                        if("y".equalsIgnoreCase(filed))
                        {
                            ContentValues values = new ContentValues();
                            // For example, cid "c7" and expense id "15" give ",c7:15", a leading
                            // comma followed by the prefixed id.
                            values.put("expense_id", ","+cid+":"+expense_id);
                            db.update("TABLE_BANK_SMS",values, "_id=?", new String[]{sms_id});
                        }

                        smsCursor.moveToNext();
                    }
                    smsCursor.close();
                    break;
            }
        }
        catch (Exception e)
        {
            AppLogger.getInstance(appContext).log("DBHelper onUpgrade Exception:\n" +
                            CommonUtils.getExceptionStackTrace(e),
                    AppLogger.LogLevel.ERROR, "MelrodexDBHelper");
            // Wrapping in a RuntimeException lets checked exceptions leave onUpgrade, whose
            // signature declares none.
            throw new RuntimeException(e);
        }

    }
}
