package com.melrodex.android.v2.money;

import android.widget.EditText;
import android.widget.TextView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StandInServer;

import static org.junit.Assert.assertEquals;

/** A bank's IFSC code typed in a form's IFSC field (the organisation's extra field): its bank and branch are shown. */
@RunWith(RobolectricTestRunner.class)
public class IfscLookupJobTest extends MoneyJobs {

    @Test
    public void aCompleteIfscCodeShowsItsBankAndBranch() throws Exception {
        StandInServer server = SignIn.server();
        // The new field's record, with id 103, is appended to the server's list of extra fields.
        server.store().list("expense_extra_fields").put(new JSONObject().put("field_id", "103").put("name", "Payee IFSC")
                .put("name_type", "IFSC").put("field_type", "IFSC").put("values", "").put("is_mandate", false)
                .put("res_owner_editable", true).put("is_hidden", false).put("is_invisible", false).put("index_number", 3)
                .put("content_type", "transaction").put("regex_json", new JSONObject()).put("is_expression", new JSONObject()));
        // Adding 103 to et1's extra_fields_pk_list makes the form for that type show the new
        // field.
        server.store().find("expense_types", "id", "et1").put("extra_fields_config",
                "{\"extra_fields_pk_list\": [\"101\", \"102\", \"103\"], \"category\": true, \"show_percentage\": false}");
        DashBoardActivity home = MoneyJobs.home();
        Idle.until(() -> SignIn.prefs().contains("transaction_type"));
        home.getWindow().getDecorView().findViewWithTag("Add Expense").performClick();
        AddExpenseActivity form = MoneyJobs.opened(home, AddExpenseActivity.class);
        // This is polled because the extra fields appear on the form after it opens.
        Idle.until(() -> form.findViewById(R.id.edit_ifsc) != null);

        ((EditText) form.findViewById(R.id.edit_ifsc)).setText("NWBK000010");
        ((EditText) form.findViewById(R.id.edit_ifsc)).append("1");
        TextView bank = form.findViewById(R.id.text_bank);
        // Only the ending is compared, since the bank label can start with other text.
        Idle.until(() -> bank.getText().toString().endsWith("Northwind Bank"));
        // The branch label is the label_branch_name string, then " : ", then the branch name.
        assertEquals(form.getString(R.string.label_branch_name) + " : Main branch",
                ((TextView) form.findViewById(R.id.text_branch)).getText().toString());
    }
}
