/*
 * Drives the add-expense form from the home screen under Robolectric, then checks the records the
 * app saved in the server's store. Most tests open the form through the home screen's "Add
 * Expense" tag and wait until the expense type reads "Cash expense". They fill fields, answer each
 * picker activity through Screens.answer, tap the done menu item and wait for the form to finish.
 * Most tests read the new record at the index equal to the "expenses" list's length before the
 * save, so only the appended record is checked. The helpers fillIn, shareWith, addBill, crop, form
 * and rows are shared across the tests.
 */
package com.melrodex.android.v2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.melrodex.android.v2.activity.AASelectItemActivity;
import com.melrodex.android.v2.activity.AASelectParcelableItemActivity;
import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ImageCropperActivity;
import com.melrodex.android.v2.activity.MultiUserSelectActivity;
import com.melrodex.android.v2.activity.SelectCategoryActivity;
import com.melrodex.android.v2.activity.SelectContainerActivity;
import com.melrodex.android.v2.activity.SelectContainerAdvancedFilterActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** An expense added by hand from the home screen: the form, its pickers, a bill, the save. */
public class AddExpenseTest extends Screens {

    /**
     * Casts before reading, so an id that names no TextView throws ClassCastException, and an
     * absent view throws NullPointerException on getText.
     */
    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void anExpenseWithTwoBillsIsSavedAndAnEmptyAmountIsRefused() throws Exception {
        DashBoardActivity home = Screens.home();
        home.getWindow().getDecorView().findViewWithTag("Add Expense").performClick();
        AddExpenseActivity form = Screens.next(home, AddExpenseActivity.class);
        // The form sets its expense type asynchronously, so the test waits for "Cash expense"
        // before touching any field.
        Idle.until(() -> text(form, R.id.edit_expense_type).equals("Cash expense"));

        // saving without an amount is refused on the form; nothing reaches the server
        shadowOf(form).clickMenuItem(R.id.action_done);
        TextInputLayout amount = form.findViewById(R.id.til_amount);
        // getError gives a CharSequence or null; String.valueOf turns null into "null", so a
        // missing error fails the comparison instead of throwing.
        assertEquals(form.getString(R.string.error_field_required), String.valueOf(amount.getError()));
        // Counted after the refused save, so the record later read at this index is the one
        // appended by the real save; anything stored by the refused attempt would sit at this
        // index and fail the field checks.
        int before = SignIn.server().store().list("expenses").length();

        form.findViewById(R.id.edit_wallet).performClick();
        // Row 0 of the wallet picker must be "Meals wallet", as asserted next.
        Screens.answer(form, AASelectParcelableItemActivity.class, picker -> Screens.tapRow(picker.findViewById(R.id.rv_items), 0));
        assertEquals("Meals wallet", text(form, R.id.edit_wallet));
        // The currency follows the chosen wallet and shows up asynchronously; waiting for INR
        // keeps it from changing after USD is picked at row 2.
        Idle.until(() -> text(form, R.id.edit_currency).contains("INR"));
        form.findViewById(R.id.edit_currency).performClick();
        Screens.answer(form, AASelectParcelableItemActivity.class, picker -> Screens.tapRow(picker.findViewById(R.id.rv_items), 2));
        assertTrue(text(form, R.id.edit_currency).contains("USD"));
        ((EditText) form.findViewById(R.id.edit_amount)).setText("45");
        ((EditText) form.findViewById(R.id.edit_conversion_amount)).setText("3739.5");
        ((EditText) form.findViewById(R.id.edit_merchant)).setText("Blue Taxi");
        form.findViewById(R.id.edit_category).performClick();
        // Waits until all four category groups are loaded before tapping child 1 of group 3, which
        // is Taxi; tapping earlier would hit a list with no adapter.
        Screens.answer(form, SelectCategoryActivity.class, picker -> {
            ExpandableListView list = picker.findViewById(R.id.list);
            Idle.until(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 4);
            Screens.tapChild(list, 3, 1);
        });
        assertEquals("Taxi", text(form, R.id.edit_category));
        // The project code goes into the first edit_text under ll_parent; its value is later found
        // inside extra_field.
        TextView projectCode = form.findViewById(R.id.ll_parent).findViewById(R.id.edit_text);
        projectCode.setText("PRJ-7");

        // two bills: the taxi's receipt and the toll slip
        addBill(form, "taxi-bill.png", 40, 30);
        // The second bill is 30 by 40 against the first's 40 by 30, so the two uploads carry
        // different images.
        addBill(form, "toll-slip.png", 30, 40);

        shadowOf(form).clickMenuItem(R.id.action_done);
        // The form finishes only after the save, so the store is read once isFinishing turns true.
        Idle.until(form::isFinishing);
        JSONObject saved = SignIn.server().store().list("expenses").getJSONObject(before);

        // The typed 45 comes back as "45.0" in currency_amount, while amount keeps the converted
        // 3739.5 as typed; currency holds "840" after USD was picked.
        assertEquals("45.0", saved.getString("currency_amount"));
        assertEquals("3739.5", saved.getString("amount"));
        assertEquals("840", saved.getString("currency"));
        assertEquals("Blue Taxi", saved.getString("payee_merchant"));
        // category is stored as a JSON string, so it is parsed a second time to reach its id.
        assertEquals("cat12", new JSONObject(saved.getString("category")).getString("id"));
        assertEquals("wallet-2", saved.getString("wallet_id"));
        // extra_field is also a JSON string; contains checks the value without depending on its
        // nesting.
        assertTrue(saved.getString("extra_field").contains("PRJ-7"));
        // both bills are kept, each served at its address
        org.json.JSONArray bills = saved.getJSONArray("bill_urls");
        assertEquals(2, bills.length());
        for (int i = 0; i < 2; i++) {
            // Each bill URL is fetched directly; a 200 with a non-empty body shows that the upload
            // is served.
            java.net.HttpURLConnection bill = (java.net.HttpURLConnection) new java.net.URL(bills.getString(i)).openConnection();
            assertEquals(200, bill.getResponseCode());
            assertTrue(bill.getInputStream().readAllBytes().length > 0);
        }
        // Distinct URLs show that the second bill did not overwrite the first.
        assertTrue(!bills.getString(0).equals(bills.getString(1)));
    }

    /** Adds a bill to the form through the cropper: a picture of that size picked from the gallery, cropped whole. */
    static void addBill(Activity form, String name, int width, int height) {
        form.findViewById(R.id.image_add_bill).performClick();
        // The click opens ImageCropperActivity, and crop runs on that cropper.
        Screens.answer(form, ImageCropperActivity.class, cropper -> crop(cropper, name, width, height));
    }

    /** On the cropper: a picture of that size picked from the gallery, cropped whole. */
    static void crop(ImageCropperActivity cropper, String name, int width, int height) {
        cropper.findViewById(R.id.btn_gallery).performClick();
        // The gallery button starts an activity for result; taking that request lets the test
        // answer it with receiveResult instead of a real gallery.
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank bitmap of the given size is encoded as PNG; the quality of 100 has no effect on
        // PNG, which is lossless.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://gallery/" + name);
        // Registering the stream makes the cropper's content resolver hand these bytes back when
        // it opens the URI; the name keeps the URIs of different bills apart.
        shadowOf(cropper.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        // Replies to the captured pick with RESULT_OK and the URI as data, as a gallery would.
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        cropper.findViewById(R.id.btn_crop).performClick();
    }

    /**
     * Splits 600 among the creator and two colleagues, which gives 200 each. Checks that each
     * colleague gets a record of 200 linked to the creator's, then that one colleague sees his
     * share as pending.
     */
    @Test
    public void anExpenseSharedWithTwoColleaguesLeavesEachShareWaitingForThem() throws Exception {
        DashBoardActivity home = Screens.home();
        home.getWindow().getDecorView().findViewWithTag("Add Expense").performClick();
        AddExpenseActivity form = Screens.next(home, AddExpenseActivity.class);
        Idle.until(() -> text(form, R.id.edit_expense_type).equals("Cash expense"));
        Screens.settle(form); // the form applies the expense type a moment after it opens, which empties the amount
        fillIn(form, "600", "Team dinner");

        // the cash expense type may be shared: the colleagues are picked from the organisation's users
        shareWith(form, "Ravi", "Vikram");
        shadowOf(form).clickMenuItem(R.id.action_done);
        Idle.until(form::isFinishing);

        org.json.JSONArray expenses = SignIn.server().store().list("expenses");
        // The two colleague records are the last two appended, in no fixed order, so their user
        // ids go through a TreeSet, which sorts them before the comparison.
        JSONObject share = expenses.getJSONObject(expenses.length() - 1), other = expenses.getJSONObject(expenses.length() - 2);
        assertEquals("[user-2, user3]", new java.util.TreeSet<>(java.util.Arrays.asList(share.getString("user_id"), other.getString("user_id"))).toString());
        assertEquals("P", share.getString("status"));
        // 600 divided among three people is 200; one record is checked on currency_amount and the
        // other on approved_amount.
        assertEquals(200.0, Double.parseDouble(share.getString("currency_amount")), 0.001);
        assertEquals(200.0, Double.parseDouble(other.getString("approved_amount")), 0.001);
        assertEquals("Team dinner", share.getString("payee_merchant"));
        // parent_id names the creator's own record by its txn_id, and that record belongs to
        // user-1.
        assertEquals("user-1", SignIn.server().store().find("expenses", "txn_id", share.getString("parent_id")).getString("user_id"));

        // Ravi finds his share under Expenses, Shared, with its amount
        DashBoardActivity ravi = SignIn.as(SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD);
        ravi.getWindow().getDecorView().findViewWithTag("Expense").performClick();
        TransactionsNewActivity screen = Screens.next(ravi, TransactionsNewActivity.class);
        ((androidx.viewpager.widget.ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(4);
        View tab = screen.getSupportFragmentManager().getFragments().stream()
                .filter(page -> page instanceof com.melrodex.android.v2.fragments.SharedExpensesFragment).findFirst().get().getView();
        // "1 Items" shows that the list has loaded with exactly one shared expense.
        Idle.until(() -> "1 Items".equals(text(tab, R.id.count)));
        Screens.settle(screen);
        java.util.List<String> row = AppStart.shownTexts(((RecyclerView) tab.findViewById(R.id.recycler_expenses)).getChildAt(0));
        // The first row must show "Pending" and the approved amount after the rupee sign, taken
        // from the record whose user_id is user3.
        assertTrue(row.toString(), row.contains("Pending") && row.contains("₹ " + (share.getString("user_id").equals("user3") ? share : other).getString("approved_amount")));
    }

    /** Ticks the form's shared box and picks, from the organisation's users, the colleagues with these names. */
    static void shareWith(AddExpenseActivity form, String... names) {
        ((CheckBox) form.findViewById(R.id.sharedExpenseCheckBox)).setChecked(true);
        // Ticking the box opens MultiUserSelectActivity, which is answered here.
        Screens.answer(form, MultiUserSelectActivity.class, picker -> {
            RecyclerView users = picker.findViewById(R.id.usersRecyclerView);
            // Waits for at least two users before any row is read.
            Idle.until(() -> users.getAdapter() != null && users.getAdapter().getItemCount() >= 2);
            // A hand layout 8000 pixels tall makes the list bind holders for the rows that fit, so
            // findViewHolderForAdapterPosition finds them; a row beyond that height would have no
            // holder and throw NullPointerException.
            users.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
            users.layout(0, 0, 1080, 8000);
            for (int i = 0; i < users.getAdapter().getItemCount(); i++) {
                View row = users.findViewHolderForAdapterPosition(i).itemView;
                String shown = AppStart.shownTexts(row).toString();
                // A row is clicked when any name appears inside its shown texts; the match is by
                // substring, so a name inside another user's text would pick that user too.
                if (java.util.Arrays.stream(names).anyMatch(shown::contains)) row.findViewById(R.id.mainView).performClick();
            }
            // Confirms the selection so the chosen users come back to the form.
            shadowOf(picker).clickMenuItem(R.id.action_done);
        });
    }

    /**
     * Typing ".5" into a share must come out as 0.5 in the JSON the form builds for its shared
     * users.
     */
    @Test
    public void aShareAmountTypedFromItsDecimalPointIsTaken() throws Exception {
        AddExpenseActivity form = form();
        Screens.settle(form); // the form applies the expense type a moment after it opens, which empties the amount
        fillIn(form, "600", "Team dinner");
        shareWith(form, "Ravi");
        // Ravi's share (after the creator's) is typed as ".5", starting with the point
        RecyclerView shares = form.findViewById(R.id.sharedUsersRecyclerView);
        // The shares list is laid out by hand so that the holder at position 1 exists; position 0
        // holds the creator's share and position 1 Ravi's.
        shares.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.AT_MOST));
        shares.layout(0, 0, 1080, 8000);
        EditText amount = shares.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.shared_amount_edittext);
        amount.setText(".");
        // The text passes through "." alone before ".5", as a keyboard would type it, and the
        // final value must read 0.5.
        amount.setText(".5");
        assertEquals("0.5", new org.json.JSONArray(form.getSharedUsersJson()).getJSONObject(1).getString("currency_amount"));
    }

    /**
     * A seven-digit amount with paise must be stored exactly as typed, both in currency_amount and
     * in amount.
     */
    @Test
    public void anAmountOfMillionsIsSavedToThePaisa() throws Exception {
        AddExpenseActivity form = form();
        Screens.settle(form); // the form applies the expense type a moment after it opens, which empties the amount
        fillIn(form, "1234567.89", "Conference hall");
        // Counted right before the save, so this index points at the record the save appends.
        int before = SignIn.server().store().list("expenses").length();
        shadowOf(form).clickMenuItem(R.id.action_done);
        Idle.until(form::isFinishing);
        JSONObject saved = SignIn.server().store().list("expenses").getJSONObject(before);
        assertEquals("1234567.89", saved.getString("currency_amount"));
        assertEquals("1234567.89", saved.getString("amount"));
    }

    /** Fills the form's amount, merchant, category (Taxi) and project code. */
    public static void fillIn(AddExpenseActivity form, String amount, String merchant) {
        ((EditText) form.findViewById(R.id.edit_amount)).setText(amount);
        ((EditText) form.findViewById(R.id.edit_merchant)).setText(merchant);
        // Same category steps as the first test: wait for the four groups, then tap group 3, child
        // 1, for Taxi.
        form.findViewById(R.id.edit_category).performClick();
        Screens.answer(form, SelectCategoryActivity.class, picker -> {
            ExpandableListView list = picker.findViewById(R.id.list);
            Idle.until(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getGroupCount() == 4);
            Screens.tapChild(list, 3, 1);
        });
        ((TextView) form.findViewById(R.id.ll_parent).findViewById(R.id.edit_text)).setText("PRJ-7");
    }

    static AddExpenseActivity form() {
        DashBoardActivity home = Screens.home();
        home.getWindow().getDecorView().findViewWithTag("Add Expense").performClick();
        AddExpenseActivity form = Screens.next(home, AddExpenseActivity.class);
        // Also waits for the view with id 113, the vendor field the vendor test uses, so the
        // type's extra fields are built before the form is returned.
        Idle.until(() -> text(form, R.id.edit_expense_type).equals("Cash expense") && form.findViewById(113) != null);
        return form;
    }

    @Test
    public void aClientPickedFromTheDropdownIsSavedAndAMissingProjectCodeIsRefused() throws Exception {
        AddExpenseActivity form = form();
        Screens.settle(form); // the form applies the expense type a moment after it opens, which empties the amount
        ((EditText) form.findViewById(R.id.edit_amount)).setText("900");
        ((EditText) form.findViewById(R.id.edit_merchant)).setText("Globex lunch");
        // The view with id 102 holds the client dropdown; its value is saved under key "102" of
        // the extra fields.
        View client = form.findViewById(102);
        client.findViewById(R.id.edit_value).performClick();
        Screens.answer(form, AASelectItemActivity.class, picker -> {
            RecyclerView choices = picker.findViewById(R.id.rv_items);
            // The dropdown offers two choices, and row 1 is Globex.
            assertEquals(2, choices.getAdapter().getItemCount());
            Screens.tapRow(choices, 1);
        });
        assertEquals("Globex", text(client, R.id.edit_value));

        // the project code is mandatory: the save is refused until it is given
        int before = SignIn.server().store().list("expenses").length();
        shadowOf(form).clickMenuItem(R.id.action_done);
        // The form stays open after a refused save, so the test only lets the looper settle
        // instead of waiting for it to finish.
        Screens.settle(form);
        assertTrue(AppStart.shownTexts(form.findViewById(R.id.ll_parent)).contains(form.getString(R.string.error_field_required)));
        // An unchanged count shows that the refused save sent nothing to the store.
        assertEquals(before, SignIn.server().store().list("expenses").length());
        ((TextView) form.findViewById(R.id.ll_parent).findViewById(R.id.edit_text)).setText("PRJ-9");
        shadowOf(form).clickMenuItem(R.id.action_done);
        Idle.until(form::isFinishing);
        // extra_field is a JSON string whose extra_fields object is keyed first by the record's
        // own txn_id, then by field id: 102 holds the client and 101 the project code.
        JSONObject fields = new JSONObject(SignIn.server().store().list("expenses").getJSONObject(before).getString("extra_field"))
                .getJSONObject("extra_fields").getJSONObject(SignIn.server().store().list("expenses").getJSONObject(before).getString("txn_id"));
        assertEquals("Globex", fields.getJSONObject("102").getString("field_value"));
        assertEquals("PRJ-9", fields.getJSONObject("101").getString("field_value"));
    }

    @Test
    public void aVendorGstinFetchesItsTradeNameAndAnUnknownOneIsRefused() {
        AddExpenseActivity form = form();
        View gstin = form.findViewById(111);
        EditText input = gstin.findViewById(R.id.edit_text);
        input.setText("27AAPFU0939F1ZX");
        // The first GSTIN is not registered on the server; the refusal arrives as a toast, and the
        // input stays enabled so another number can be tried.
        gstin.findViewById(R.id.button_fetch_gstin).performClick();
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No taxpayer is registered under this GSTIN", ShadowToast.getTextOfLatestToast());
        assertTrue(input.isEnabled());

        input.setText("27AAPFU0939F1ZV");
        gstin.findViewById(R.id.button_fetch_gstin).performClick();
        // A registered GSTIN fills the field with id 112 with its trade name; the wait ends only
        // when that name shows up.
        Idle.until(() -> text(form.findViewById(112), R.id.edit_text).equals("Sharma Traders"));
    }

    /**
     * View variant of text, for fields inside rows or containers rather than an activity.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The rows a container picker shows, by the alias at the head of each. */
    static java.util.List<String> rows(Activity picker) {
        // Lays the list out 4000 pixels tall so that its children exist, then reads the alias of
        // each laid-out child; items beyond that height are not counted.
        RecyclerView list = picker.findViewById(R.id.recycler_items);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        java.util.List<String> rows = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(text(list.getChildAt(i), R.id.text_alias));
        return rows;
    }

    @Test
    public void aVendorFoundBySearchOrByTheAdvancedFilterFillsTheVendorFieldAndItsGstin() {
        AddExpenseActivity form = form();
        View vendor = form.findViewById(113);
        vendor.findViewById(R.id.edit_value).performClick();
        Screens.answer(form, SelectContainerActivity.class, picker -> {
            // Three vendors are listed before the search narrows them.
            Idle.until(() -> rows(picker).size() == 3);
            android.view.Menu menu = new androidx.appcompat.view.menu.MenuBuilder(picker); // the action bar's kind of menu, which makes the search view
            picker.onCreateOptionsMenu(menu);
            ((SearchView) menu.findItem(R.id.action_search).getActionView()).setQuery("sharma", false);
            // Searching "sharma" leaves two rows in this order, so row 1 is Sharma Electricals.
            Idle.until(() -> rows(picker).equals(java.util.Arrays.asList("Name : Sharma Traders", "Name : Sharma Electricals")));
            Screens.tapRow(picker.findViewById(R.id.recycler_items), 1);
            Idle.until(picker::isFinishing);
        });
        Idle.until(() -> text(vendor, R.id.edit_value).equals("Sharma Electricals"));
        // Picking a vendor also fills the GSTIN field, id 111, with that vendor's number.
        assertEquals("29AAGCS1234K1Z5", text(form.findViewById(111), R.id.edit_text));

        // the advanced filter: the vendors of a city
        vendor.findViewById(R.id.edit_value).performClick();
        Screens.answer(form, SelectContainerActivity.class, picker -> {
            // The filter menu item opens SelectContainerAdvancedFilterActivity from the picker,
            // which is answered inside the picker's own answer.
            shadowOf(picker).clickMenuItem(R.id.action_filter);
            Screens.answer(picker, SelectContainerAdvancedFilterActivity.class, filter -> {
                // The list of filter fields is created after the activity opens, hence the null
                // checks before its adapter is used.
                Screens.waitFor(() -> rows(filter).size() == 3 && filter.findViewById(R.id.recycler_filter_fields) != null
                        && ((RecyclerView) filter.findViewById(R.id.recycler_filter_fields)).getAdapter() != null);
                RecyclerView fields = filter.findViewById(R.id.recycler_filter_fields);
                fields.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
                fields.layout(0, 0, 800, 4000);
                for (int i = 0; i < fields.getChildCount(); i++) {
                    // Only the field titled City is filled; every other filter field is skipped.
                    if (!text(fields.getChildAt(i), R.id.tv_title_num).equals("City")) continue;
                    EditText city = fields.getChildAt(i).findViewById(R.id.et_num);
                    city.setText("pune");
                    // The editor action with IME_ACTION_DONE applies the filter, as the keyboard's
                    // done key would.
                    city.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
                }
                // The city filter "pune" leaves a single vendor.
                Screens.waitFor(() -> rows(filter).equals(java.util.Collections.singletonList("Name : Sharma Traders")));
                Screens.tapRow(filter.findViewById(R.id.recycler_items), 0);
                Idle.until(filter::isFinishing);
            });
            // A choice in the filter also finishes the picker, so the vendor reaches the form
            // without another tap.
            assertTrue(picker.isFinishing());
        });
        Idle.until(() -> text(vendor, R.id.edit_value).equals("Sharma Traders"));
        assertEquals("27AAPFU0939F1ZV", text(form.findViewById(111), R.id.edit_text));
    }
}
