/*
 * Exercises the ways bills become drafts and drafts become expenses, against the test server.
 * Before each test the drafts collection is snapshotted, and after each test it is restored, since
 * tests add drafts to it. Helpers reach the drafts tab, draw a bill picture whose QR code carries
 * a merchant, an amount and a date, and bind a RecyclerView's rows by laying it out so rows can be
 * tapped. They also wait for a given activity among those started for a result, or drain plain
 * started intents. The tests cover a draft filed as a new expense, a draft that opens the form on
 * the bill's date, and an OCR draft matched to an expense filed already. They also cover the quick
 * scan, and the Dashboard's marking screen, where merchant and amount are picked by swipes and
 * typed into a dialog.
 */
package com.melrodex.android.v2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.melrodex.android.v2.activity.AddExpenseActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ExpenseActivity;
import com.melrodex.android.v2.activity.ImageCropper2Activity;
import com.melrodex.android.v2.activity.ImageCropperActivity;
import com.melrodex.android.v2.activity.OCRActivity;
import com.melrodex.android.v2.activity.OCRImageSelectionActivity;
import com.melrodex.android.v2.activity.OCRSavePrefActivity;
import com.melrodex.android.v2.activity.SimilarExpensesActivity;
import com.melrodex.android.v2.activity.TransactionsNewActivity;
import com.melrodex.android.v2.fragments.DraftListFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The smart scan of a bill, and drafts that it made of bills: one filed as a new expense, one matched to a similar expense filed already. */
public class DraftTest extends Screens {

    private Snapshot drafts;

    @Before
    public void keepDrafts() {
        drafts = new Snapshot("drafts");
    }

    @After
    public void putDraftsBack() {
        drafts.restore();
    }

    /** The drafts tab of the expenses screen, from the home, once it lists {@code count} drafts. */
    static DraftListFragment drafts(DashBoardActivity home, int count) {
        // The Expense tile is found by its view tag anywhere in the window, not by its id.
        home.getWindow().getDecorView().findViewWithTag("Expense").performClick();
        return drafts(Screens.next(home, TransactionsNewActivity.class), count);
    }

    /** The drafts tab of an expenses screen, once it lists {@code count} drafts. */
    static DraftListFragment drafts(TransactionsNewActivity screen, int count) {
        ((ViewPager) screen.findViewById(R.id.viewpager)).setCurrentItem(2);
        // The pager's page 2 is the drafts tab. The loop keeps the last DraftListFragment it
        // finds. If none is attached, list stays null and the wait below ends in a null pointer.
        DraftListFragment tab = null;
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments())
            if (fragment instanceof DraftListFragment) tab = (DraftListFragment) fragment;
        // This copy is final so the lambda can capture it, since tab is reassigned in the loop.
        DraftListFragment list = tab;
        // The count must match exactly, so a tab showing more or fewer drafts keeps the wait
        // going.
        Idle.until(() -> list.draftModels.size() == count);
        return list;
    }

    /**
     * Opens the smart scan of the drafts tab and picks a bill from its gallery strip, a picture whose QR code holds
     * what is printed on the bill; the scan screen, once the bill is cropped. In the update mode the bill is matched to
     * an expense filed already.
     */
    static OCRImageSelectionActivity scan(DraftListFragment list, String merchant, String amount, boolean update) throws Exception {
        // The JSON is joined by hand, so merchant and amount must not hold quotes or backslashes.
        // It is encoded as a 300 by 300 QR matrix.
        com.google.zxing.common.BitMatrix code = new com.google.zxing.qrcode.QRCodeWriter().encode("{\"merchant\": \"" + merchant
                + "\", \"amount\": \"" + amount + "\", \"date\": \"2026-03-12 08:15:00\"}", com.google.zxing.BarcodeFormat.QR_CODE, 300, 300);
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(300, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
        // Each set module becomes a black pixel (0) and every other pixel white (0xFFFFFF).
        for (int x = 0; x < 300; x++)
            for (int y = 0; y < 300; y++) picture.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
        // The file is named after the amount, so two scans in one test write separate files, for
        // example 380-bill.png and 450-bill.png.
        java.io.File bill = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), amount + "-bill.png");
        javax.imageio.ImageIO.write(picture, "png", bill);

        // The scan button is pressed only once the OCR configuration is cached in preferences.
        Idle.until(() -> SignIn.prefs().contains("ocr_config"));
        list.getView().findViewById(R.id.button_smart_scan).performClick();
        // Robolectric does not run the started screen. It is built here from the recorded result
        // intent, passed through Screens.delivered, and set up by hand.
        awaitOpened(list.getActivity(), OCRImageSelectionActivity.class);
        OCRImageSelectionActivity scan = org.robolectric.Robolectric.buildActivity(OCRImageSelectionActivity.class,
                Screens.delivered(shadowOf(list.getActivity()).getNextStartedActivityForResult().intent)).setup().get();
        // Update mode is chosen before the photo, so it applies to this bill.
        if (update) scan.findViewById(R.id.rl_update).performClick();
        // The file path is handed over as the picked photo, which skips the gallery. The crop
        // screen that follows is answered by pressing crop.
        scan.onPhotoSelected(bill.getAbsolutePath());
        Screens.answer(scan, ImageCropper2Activity.class, cropper -> cropper.findViewById(R.id.btn_crop).performClick());
        return scan;
    }

    /** Taps the first draft and waits until it opens {@code type} for a result. */
    static void openFirst(DraftListFragment list, Class<?> type) {
        RecyclerView rows = list.getView().findViewById(R.id.recycler_expenses);
        // An exact width of 1080 and a height of at most 4000 give the list room to bind its first
        // row. Without measure and layout, findViewHolderForAdapterPosition returns null.
        rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        rows.layout(0, 0, 1080, 4000);
        rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ll_draft_item).performClick();
        awaitOpened(list.getActivity(), type);
    }

    /** Waits until {@code from} opens {@code type} for a result, passing over what was opened before (the screens on the way, the permissions the SMS tab asks). */
    public static void awaitOpened(Activity from, Class<?> type) {
        Idle.until(() -> {
            // Each check peeks at the next intent started for a result. One that does not match,
            // including one with no component such as a chooser, is used up so the next check sees
            // the one after it. A match is left queued, so the caller can still peek at it.
            org.robolectric.shadows.ShadowActivity.IntentForResult next = shadowOf(from).peekNextStartedActivityForResult();
            boolean wanted = next != null && next.intent.getComponent() != null && type.getName().equals(next.intent.getComponent().getClassName());
            if (next != null && !wanted) shadowOf(from).getNextStartedActivityForResult();
            return wanted;
        });
    }

    @Test
    public void aScannedBillsDraftIsFiledAsAnExpense() throws Exception {
        // Draft built as the server stores it. current_status, and the nested transaction's
        // txn_type and wallet, are JSON text inside the object, not nested objects.
        JSONObject draft = new JSONObject().put("draft_id", "draft-7").put("user_id", "user-1").put("txns_count", 0)
                .put("current_status", new JSONObject().put("id", "1").put("name", "Processed").toString())
                .put("attachment", new JSONArray()).put("txn_mode", "create").put("source", "SmartScan")
                .put("txn_date", "2026-03-11 13:05:00").put("created_on", "2026-03-11 13:06:00")
                .put("payee_merchant", "Cafe Mocha").put("amount", "320").put("currency", "356").put("txn_type", "Cash expense")
                .put("transaction", new JSONObject().put("payee_merchant", "Cafe Mocha").put("currency_amount", "320")
                        .put("amount", "320").put("currency", "356").put("txn_date", "2026-03-11 13:05:00")
                        .put("txn_type", "{\"id\":\"et1\",\"name\":\"Cash expense\"}")
                        .put("wallet", "{\"id\":\"wallet-2\",\"name\":\"Meals wallet\"}"));
        // It goes straight into the server's store, and the @After restore takes it out again.
        SignIn.server().store().list("drafts").put(draft);
        DraftListFragment list = drafts(Screens.home(), 1);
        openFirst(list, AddExpenseActivity.class);
        // the form holds what the scan read; the project code is added
        Screens.answer(list.getActivity(), AddExpenseActivity.class, form -> {
            Idle.until(() -> "Cafe Mocha".equals(AddExpenseTest.text(form, R.id.edit_merchant)));
            assertEquals("320", AddExpenseTest.text(form, R.id.edit_amount));
            // The merchant wait does not cover the wallet, so the form is settled before the
            // wallet name is checked.
            Screens.settle(form);
            assertEquals("Meals wallet", AddExpenseTest.text(form, R.id.edit_wallet));
            ((TextView) form.findViewById(R.id.ll_parent).findViewById(R.id.edit_text)).setText("PRJ-7");
            shadowOf(form).clickMenuItem(R.id.action_done);
            Idle.until(form::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        });
        // org.json's put keeps a reference to this very object, so a txn_id written to the stored
        // draft during filing can be read from draft here.
        JSONObject filed = SignIn.server().store().find("expenses", "txn_id", draft.getString("txn_id"));
        assertEquals("Cafe Mocha", filed.getString("payee_merchant"));
        // The amounts are compared as numbers, so "320" and "320.0" both pass.
        assertEquals(320.0, Double.parseDouble(filed.getString("currency_amount")), 0.001);
        assertEquals("wallet-2", filed.getString("wallet_id"));
    }

    @Test
    public void aDraftReadyToFileOpensTheFormOnTheBillsDate() throws Exception {
        // Unlike the draft above, this one has status Ready and no nested transaction. The form's
        // date must come from txn_date.
        JSONObject draft = new JSONObject().put("draft_id", "draft-8").put("user_id", "user-1").put("txns_count", 0)
                .put("current_status", new JSONObject().put("id", "2").put("name", "Ready").toString())
                .put("attachment", new JSONArray()).put("txn_mode", "create").put("source", "SmartScan")
                .put("txn_date", "2026-03-11 13:05:00").put("created_on", "2026-03-11 13:06:00")
                .put("payee_merchant", "Cafe Mocha").put("amount", "320").put("currency", "356").put("txn_type", "Cash expense");
        SignIn.server().store().list("drafts").put(draft);
        DraftListFragment list = drafts(Screens.home(), 1);
        openFirst(list, AddExpenseActivity.class);
        Screens.answer(list.getActivity(), AddExpenseActivity.class, form -> {
            Idle.until(() -> "Cafe Mocha".equals(AddExpenseTest.text(form, R.id.edit_merchant)));
            String date = AddExpenseTest.text(form, R.id.edit_date);
            // The date text is passed as the message, so a failure shows what the form held.
            assertTrue(date, date.startsWith("11 Mar 2026"));
        });
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aBillReadByOcrBecomesADraftThatOffersTheExpenseFiledAlready() throws Exception {
        // Native graphics mode has Robolectric draw and decode bitmaps for real, not through its
        // legacy shadows.
        DashBoardActivity home = Screens.home();
        // Two expenses are filed first. Only the first shares the bill's merchant and amount
        // (320), and its txn_id is expected at the end.
        JSONObject lunch = ExpenseEditTest.file(home, 0, "Cafe Mocha", "320");
        ExpenseEditTest.file(home, 0, "Blue Taxi", "450");
        DraftListFragment list = drafts(home, 0);
        // Passing true presses rl_update, so the draft made of this bill is in update mode.
        OCRImageSelectionActivity scan = scan(list, "Cafe Mocha", "320", true);
        assertTrue(SignIn.prefs().getBoolean("ocr_enabled", false));
        // OCR asks which expense type the bill is: saving with none is refused
        Screens.answer(scan, OCRSavePrefActivity.class, type -> {
            // Save is pressed first with no type chosen, to check the refusal.
            type.findViewById(R.id.btn_save).performClick();
            assertEquals("Please select a transaction type", ShadowToast.getTextOfLatestToast());
            android.view.ViewGroup types = type.findViewById(R.id.rl_expense_types);
            // the types the expense form lists: not the admin's Daily allowance, which has no wallet of its own
            assertEquals(java.util.Arrays.asList("Cash expense", "Car mileage", "Self mileage", "Travel card"), AppStart.shownTexts(types));
            // The type is matched by its label, so the order of the radio buttons does not matter
            // here.
            for (int i = 0; i < types.getChildCount(); i++)
                if ("Cash expense".equals(((TextView) types.getChildAt(i)).getText().toString())) ((android.widget.RadioButton) types.getChildAt(i)).setChecked(true);
            type.findViewById(R.id.btn_save).performClick();
        });
        // the bill is sent to OCR; the expenses screen opens again, its drafts tab listing the draft made of it
        Idle.until(scan::isFinishing);
        // The draft made of the bill is taken to be the last one in the store.
        JSONArray all = SignIn.server().store().list("drafts");
        JSONObject draft = all.getJSONObject(all.length() - 1);
        // The draft is in update mode, counts one matching transaction and holds the bill as its
        // one attachment.
        assertEquals("update", draft.getString("txn_mode"));
        assertEquals(1, draft.getInt("txns_count"));
        assertEquals(1, draft.getJSONArray("attachment").length());
        String draftId = draft.getString("draft_id");
        // The scan screen opens the expenses screen again, and its drafts tab now lists the one
        // new draft.
        DraftListFragment again = drafts(Screens.next(scan, TransactionsNewActivity.class), 1);
        openFirst(again, SimilarExpensesActivity.class);
        // the bill matches the expense filed by hand (the taxi's amount differs): it is picked and opens with the draft
        Screens.answer(again.getActivity(), SimilarExpensesActivity.class, similar -> {
            RecyclerView found = similar.findViewById(R.id.rv_similar_expenses);
            // Only the cafe expense matches: the taxi one has a different amount (450 against
            // 320).
            Idle.until(() -> found.getAdapter() != null && found.getAdapter().getItemCount() == 1);
            found.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            found.layout(0, 0, 1080, 4000);
            // rl is the row's tappable area. Tapping it selects the expense before done is
            // pressed.
            found.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl).performClick();
            shadowOf(similar).clickMenuItem(R.id.action_done);
            awaitOpened(similar, ExpenseActivity.class);
            // awaitOpened left the matching intent queued, so it is peeked here. It carries the
            // chosen expense's id and the draft's id.
            Intent opened = shadowOf(similar).peekNextStartedActivityForResult().intent;
            assertEquals(lunch.optString("txn_id"), opened.getStringExtra("id"));
            assertEquals(draftId, opened.getStringExtra("draftId"));
        });
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aQuickScanFillsTheFormOrOffersTheExpenseOfTheSameAmount() throws Exception {
        DashBoardActivity home = SignIn.as(SignIn.EMPLOYEE, SignIn.EMPLOYEE_PASSWORD);
        // The employee's wallets, transaction types and default currency must be in preferences
        // before the scan.
        Idle.until(() -> SignIn.prefs().contains("wallets") && SignIn.prefs().contains("transaction_type") && SignIn.prefs().contains("defaultCurrency"));
        DraftListFragment list = drafts(home, 0);
        // Passing false skips rl_update, so the scan takes the quick path.
        OCRImageSelectionActivity scan = scan(list, "Blue Taxi", "380", false);
        // ocr_enabled is false for this account, so the scan opens the form itself, not the type
        // screen.
        assertFalse(SignIn.prefs().getBoolean("ocr_enabled", true));
        awaitOpened(scan, AddExpenseActivity.class);
        Screens.answer(scan, AddExpenseActivity.class, form -> {
            Idle.until(() -> "Blue Taxi".equals(AddExpenseTest.text(form, R.id.edit_merchant)));
            assertEquals("380", AddExpenseTest.text(form, R.id.edit_amount));
        });

        // the bill of the cafe expense filed already (450) offers that expense
        OCRImageSelectionActivity cafe = scan(list, "Blue Tokai Cafe", "450", false);
        awaitOpened(cafe, SimilarExpensesActivity.class);
        Screens.answer(cafe, SimilarExpensesActivity.class, similar -> {
            RecyclerView found = similar.findViewById(R.id.rv_similar_expenses);
            Idle.until(() -> found.getAdapter() != null && found.getAdapter().getItemCount() == 1);
            // Done with no row chosen is refused with a toast. The list is then laid out, and its
            // row is picked.
            shadowOf(similar).clickMenuItem(R.id.action_done);
            assertEquals("Please select an Expense first", ShadowToast.getTextOfLatestToast());
            found.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            found.layout(0, 0, 1080, 4000);
            found.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl).performClick();
            shadowOf(similar).clickMenuItem(R.id.action_done);
            awaitOpened(similar, ExpenseActivity.class);
            // exp-1 is the expense expected to be offered for a 450 bill.
            assertEquals("exp-1", shadowOf(similar).peekNextStartedActivityForResult().intent.getStringExtra("id"));
        });
    }

    /** The screen of that type among those started since the last look (the cropper and its gallery come first), or null. */
    static Intent started(Activity from, Class<?> type) {
        // Drains every plain started intent queued so far and keeps the last one whose class
        // matches. A later call therefore sees only intents started after this one, and null means
        // none matched.
        Intent found = null;
        for (Intent next; (next = shadowOf(from).getNextStartedActivity()) != null; )
            if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) found = next;
        return found;
    }

    @Test
    public void billsMarkedFromTheDashboardsOcrButtonAreSavedWithTheirBill() throws Exception {
        DashBoardActivity home = Screens.home();
        // The Dashboard is opened from the drawer, because the OCR button used below is on it.
        SignIn.drawer(home, R.id.nav_dashboard);
        // a crop given up opens nothing
        home.findViewById(R.id.fab_ocr).performClick();
        Screens.answer(home, ImageCropperActivity.class, cropper -> cropper.findViewById(R.id.btn_cancel).performClick());
        // started also drains the queue, so the marking runs below begin from an empty one.
        assertEquals(null, started(home, OCRActivity.class));
        // The first bill's amount is first typed as "1,250", is refused, and is then given as
        // 1250. The second bill has no typo.
        mark(home, "hotel-bill.png", "Hotel Residency", "1,250", "1250");
        mark(home, "taxi-bill.png", "Blue Taxi", null, "380");
    }

    /**
     * Crops a bill for the Dashboard's OCR button and marks it: merchant swiped and typed, then the amount (first as
     * {@code typo} with a comma, which is asked again); the expense form opens with both and the bill, and saved, the
     * server keeps the bill and serves the picture's bytes.
     */
    static void mark(DashBoardActivity home, String name, String merchant, String typo, String amount) throws Exception {
        OCRActivity marking = marking(home, name);
        // The intent's "file" extra is the cropped bill's path. It is checked later against the
        // form and the bytes the server serves.
        Intent opened = marking.getIntent();
        // a tap asks nothing; a swipe asks what was marked
        swipe(marking, 100);
        assertEquals(null, SignIn.dialog(R.id.et_num));
        swipe(marking, 600);
        type(merchant);
        // Once the merchant is entered, the prompt turns to the amount.
        Screens.waitFor(() -> "Please swipe to select Amount.".equals(AddExpenseTest.text(marking, R.id.tv_text)));
        swipe(marking, 700);
        type(typo != null ? typo : amount);
        if (typo != null) {
            // Settling inside the wait lets the screen's queued work run between checks, so the
            // dialog asked again can appear.
            Screens.waitFor(() -> { Screens.settle(marking); return SignIn.dialog(R.id.et_num) != null; });
            assertEquals("Please enter amount in '99999.99' format", shadowOf(SignIn.dialog(R.id.et_num)).getTitle().toString());
            type(amount);
        }
        Screens.waitFor(() -> { Screens.settle(marking); return marking.isFinishing(); });
        AddExpenseActivity form = Screens.next(marking, AddExpenseActivity.class);
        assertEquals(merchant, AddExpenseTest.text(form, R.id.edit_merchant));
        assertEquals(amount, AddExpenseTest.text(form, R.id.edit_amount));
        // There is exactly one bill, and its URL is the local cropped path from the marking
        // intent.
        assertEquals(1, form.bills.size());
        assertEquals(opened.getStringExtra("file"), form.bills.get(0).getUrl());
        Idle.until(() -> form.findViewById(113) != null);
        ((TextView) form.findViewById(R.id.ll_parent).findViewById(R.id.edit_text)).setText("PRJ-7");
        // The new expense is read at the old length, the first index appended after this point.
        int before = SignIn.server().store().list("expenses").length();
        shadowOf(form).clickMenuItem(R.id.action_done);
        Idle.until(form::isFinishing);
        JSONObject saved = SignIn.server().store().list("expenses").getJSONObject(before);
        assertEquals(merchant, saved.getString("payee_merchant"));
        assertEquals(Double.parseDouble(amount), Double.parseDouble(saved.getString("currency_amount")), 0.001);
        assertEquals(1, saved.getJSONArray("bill_urls").length());
        // The cropped file's bytes are compared with the bytes downloaded from the stored bill
        // URL.
        org.junit.Assert.assertArrayEquals(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(opened.getStringExtra("file"))),
                new java.net.URL(saved.getJSONArray("bill_urls").getString(0)).openStream().readAllBytes());
    }

    /** The marking screen of a bill of 60 x 80 cropped for the Dashboard's OCR button, once it shows the bill. */
    static OCRActivity marking(DashBoardActivity home, String name) {
        home.findViewById(R.id.fab_ocr).performClick();
        // The crop is 60 wide and 80 tall, so the rotate test can see the width turn to 80.
        Screens.answer(home, ImageCropperActivity.class, cropper -> AddExpenseTest.crop(cropper, name, 60, 80));
        // The marking screen is built from the last OCRActivity intent started from home, and is
        // set up by hand.
        OCRActivity marking = org.robolectric.Robolectric.buildActivity(OCRActivity.class, started(home, OCRActivity.class)).setup().get();
        // The screen is ready once its prompt asks for the merchant.
        Screens.waitFor(() -> "Please swipe to select Merchant.".equals(AddExpenseTest.text(marking, R.id.tv_text)));
        return marking;
    }

    @Test
    public void theMarkingScreensButtonsRotateTheBillPickAnotherOpenTheOtherMarkingOrTheForm() throws Exception {
        DashBoardActivity home = Screens.home();
        SignIn.drawer(home, R.id.nav_dashboard);
        OCRActivity marking = marking(home, "cafe-bill.png");
        marking.findViewById(R.id.btn_rotate).performClick();
        android.graphics.Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) marking.findViewById(R.id.img)).getDrawable()).getBitmap();
        // Rotation swaps the sides: the 60 wide, 80 tall bill is now shown 80 wide.
        assertEquals(80, shown.getWidth());
        marking.findViewById(R.id.btn_get_image).performClick();
        // Getting another picture starts a chooser for a result.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(marking).getNextStartedActivityForResult().intent.getAction());
        // the other marking screen shares the layout; filling in by hand is only on this one
        marking.findViewById(R.id.btn_new_logic).performClick();
        // The other marking screen is built from its queued intent, and its fill-manually button
        // is hidden.
        com.melrodex.android.v2.activity.OCRActivityNew other = org.robolectric.Robolectric.buildActivity(
                com.melrodex.android.v2.activity.OCRActivityNew.class, started(marking, com.melrodex.android.v2.activity.OCRActivityNew.class)).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.btn_fill_manually).getVisibility());
        marking.findViewById(R.id.btn_fill_manually).performClick();
        // Filling in by hand starts the form with a transaction whose bill_urls JSON array holds
        // the cropped file's path first.
        Intent form = started(marking, AddExpenseActivity.class);
        assertEquals(marking.getIntent().getStringExtra("file"),
                new JSONArray(form.getParcelableExtra("transaction", com.melrodex.models.TransactionModelNew.class).getBill_urls()).getString(0));
    }

    @Test
    public void aPicturePickedOnTheMarkingScreenBecomesTheBillAndTheCroppedOneIsKept() throws Exception {
        DashBoardActivity home = Screens.home();
        SignIn.drawer(home, R.id.nav_dashboard);
        OCRActivity marking = marking(home, "cafe-bill.png");
        // The crop's path and bytes are kept, to show that picking another picture leaves the crop
        // unchanged.
        java.nio.file.Path cropped = java.nio.file.Paths.get(marking.getIntent().getStringExtra("file"));
        byte[] kept = java.nio.file.Files.readAllBytes(cropped);
        marking.findViewById(R.id.btn_get_image).performClick();
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 40 by 40 PNG, a different width from the 60-wide crop, is served under a content URI
        // through the shadow content resolver.
        android.graphics.Bitmap.createBitmap(40, 40, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        android.net.Uri picked = android.net.Uri.parse("content://gallery/other-bill.png");
        shadowOf(marking.getContentResolver()).registerInputStreamSupplier(picked, () -> new java.io.ByteArrayInputStream(png.toByteArray()));
        // The chooser's result is delivered as OK with the picked URI, as a gallery app would
        // return it.
        shadowOf(marking).receiveResult(shadowOf(marking).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(picked));
        swipe(marking, 600);
        type("Corner Cafe");
        Screens.waitFor(() -> "Please swipe to select Amount.".equals(AddExpenseTest.text(marking, R.id.tv_text)));
        swipe(marking, 700);
        type("90");
        Screens.waitFor(() -> { Screens.settle(marking); return marking.isFinishing(); });
        String bill = Screens.next(marking, AddExpenseActivity.class).bills.get(0).getUrl();
        // The form's bill decodes 40 wide, so it is the picked picture, not the crop.
        assertEquals(40, android.graphics.BitmapFactory.decodeFile(bill).getWidth());
        org.junit.Assert.assertArrayEquals(kept, java.nio.file.Files.readAllBytes(cropped));
    }

    /** A finger drawn over the bill for {@code millis}. */
    static void swipe(OCRActivity marking, long millis) {
        View bill = marking.findViewById(R.id.img);
        int[] at = new int[2];
        bill.getLocationOnScreen(at);
        long down = android.os.SystemClock.uptimeMillis();
        // The touch starts 5 and 20 pixels into the bill's on-screen position, moves to 30 and 25
        // halfway through the duration, and lifts at 50 and 30 at the end. Only the duration
        // differs between calls.
        bill.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down, android.view.MotionEvent.ACTION_DOWN, at[0] + 5, at[1] + 20, 0));
        bill.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + millis / 2, android.view.MotionEvent.ACTION_MOVE, at[0] + 30, at[1] + 25, 0));
        bill.dispatchTouchEvent(android.view.MotionEvent.obtain(down, down + millis, android.view.MotionEvent.ACTION_UP, at[0] + 50, at[1] + 30, 0));
        Idle.until(() -> true);
    }

    /** Types into the marking screen's dialog and taps OK. */
    static void type(String value) {
        // The number dialog must be open, since SignIn.dialog returns null otherwise, as the tap
        // check in mark shows.
        android.app.AlertDialog dialog = SignIn.dialog(R.id.et_num);
        ((TextView) dialog.findViewById(R.id.et_num)).setText(value);
        // OK is tapped through the dialog's positive button.
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
