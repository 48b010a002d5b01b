/*
 * Exercises the signed-in user's card screens reached from the profile's Cards entry: blocking and
 * unblocking, showing details by OTP, card limits, travel countries, PIN setup and the ATM finder.
 * openCards opens the card list and assigns the server field, so each test that reads server goes
 * through openCards or fromCard first. fromCard then taps a button on the first listed card and
 * returns the screen that button starts. Private helpers drive the switches, dialogs, date pickers
 * and stepper the screens show. The assertions check both the views and the server's stored
 * records for card-1 and user-1.
 */
package com.melrodex.android.v2.money;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.ATMFinderActivity;
import com.melrodex.android.v2.activity.CreatePINActivity;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.ManageCardActivity;
import com.melrodex.android.v2.activity.ReusablePlaceholderActivity;
import com.melrodex.android.v2.activity.SelectCountryActivity;
import com.melrodex.android.v2.activity.TravelItineraryConfigurationActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The user's cards, from the profile's Cards section: the list, viewing a card's details, blocking and unblocking. */
@RunWith(RobolectricTestRunner.class)
public class CardsJobsTest extends MoneyJobs {

    /**
     * Assigned inside openCards(home), so it is null until a test opens the card list.
     */
    private StandInServer server;

    private RecyclerView openCards() throws Exception {
        // Uses the default signed-in home that MoneyJobs.home() returns.
        return openCards(MoneyJobs.home());
    }

    private RecyclerView openCards(DashBoardActivity home) throws Exception {
        server = SignIn.server();
        // The profile page holds the Cards entry, which opens a ReusablePlaceholderActivity with
        // the card list in recycler_wallet.
        MoneyJobs.drawer(home, R.id.nav_profile);
        home.findViewById(R.id.ll_cards).performClick();
        ReusablePlaceholderActivity activity = MoneyJobs.opened(home, ReusablePlaceholderActivity.class);
        RecyclerView list = activity.findViewById(R.id.recycler_wallet);
        // The cards arrive after the screen opens; laying the list out afterwards gives it child
        // rows to read.
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return MoneyJobs.laidOut(list);
    }

    /** The screen that the listed card's button opens. */
    private <T extends android.app.Activity> T fromCard(int button, Class<T> type) throws Exception {
        RecyclerView list = openCards();
        // Row 0 is the card under test; listedCardIsBlockedAndUnblockedWithThePassword shows this
        // user has exactly one.
        list.getChildAt(0).findViewById(button).performClick();
        return MoneyJobs.opened((ReusablePlaceholderActivity) list.getContext(), type);
    }

    private void changeStatus(View row, String password) {
        SwitchCompat toggle = row.findViewById(R.id.toggleWallet);
        // A touch-down at (1, 1), not a click, is sent to the switch; the password dialog that
        // follows is answered through its positive button.
        toggle.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        AlertDialog dialog = MoneyJobs.shownDialog();
        ((EditText) dialog.findViewById(R.id.edit_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void listedCardIsBlockedAndUnblockedWithThePassword() throws Exception {
        RecyclerView list = openCards();
        // One card for this user, masked down to its last four digits, with the switch on for an
        // active card.
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.getChildAt(0);
        assertEquals("XXXX    XXXX    XXXX    4821    ", ((TextView) row.findViewById(R.id.text_card_no)).getText().toString());
        assertTrue(((SwitchCompat) row.findViewById(R.id.toggleWallet)).isChecked());

        // A wrong password brings a toast and leaves the stored status active.
        assertEquals("Incorrect password", MoneyJobs.toastOf(() -> changeStatus(row, "not-my-password")));
        assertEquals("active", server.store().find("cards", "card_id", "card-1").getString("status"));

        changeStatus(row, "Travel@123");
        // The list is laid out again on each poll because its rows are rebound after the change;
        // the right password turns the switch off and stores blocked.
        Idle.until(() -> !((SwitchCompat) MoneyJobs.laidOut(list).getChildAt(0).findViewById(R.id.toggleWallet)).isChecked());
        assertEquals("blocked", server.store().find("cards", "card_id", "card-1").getString("status"));

        // The row is fetched again because the earlier view may have been rebound; a second change
        // with the password restores active.
        changeStatus(list.getChildAt(0), "Travel@123");
        Idle.until(() -> ((SwitchCompat) MoneyJobs.laidOut(list).getChildAt(0).findViewById(R.id.toggleWallet)).isChecked());
        assertEquals("active", server.store().find("cards", "card_id", "card-1").getString("status"));
    }

    @Test
    public void eachUserIsListedHerOwnCard() throws Exception {
        // Signing in as a different user lists only that user's card, which ends in other digits.
        RecyclerView list = openCards(SignIn.as(SignIn.CHOOSER, SignIn.CHOOSER_PASSWORD));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("XXXX    XXXX    XXXX    7306    ", ((TextView) list.getChildAt(0).findViewById(R.id.text_card_no)).getText().toString());
    }

    /** Taps the listed card, waits for the OTP it sends and enters this one (null: the one sent). */
    private void viewDetails(RecyclerView list, String otp) throws Exception {
        // Cleared so that a toast left from an earlier attempt cannot end the wait below early.
        ShadowToast.reset();
        list.getChildAt(0).performClick();
        // Tapping the row requests an OTP, and the toast confirms that it was sent.
        Idle.until(() -> "OTP sent".equals(ShadowToast.getTextOfLatestToast()));
        // the OTP dialog shows first, then the OTP request's progress dialog
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
                .filter(shown -> shown.isShowing() && shown.findViewById(R.id.edit_otp) != null).findFirst().get();
        ((EditText) dialog.findViewById(R.id.edit_otp)).setText(otp != null ? otp
                : server.store().find("users", "user_id", "user-1").getString("pending_bank_otp"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void cardDetailsAreShownOnlyWithTheOtpSent() throws Exception {
        RecyclerView list = openCards();
        // 12345 is refused as an OTP, and the details image stays hidden.
        viewDetails(list, "12345");
        Idle.until(() -> "Incorrect OTP".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.image_card_details).getVisibility());

        // With the OTP the server stored for the user, the details image shows and the masked
        // number is hidden in its place.
        viewDetails(list, null);
        Idle.until(() -> MoneyJobs.laidOut(list).getChildAt(0).findViewById(R.id.image_card_details).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.text_card_no).getVisibility());
    }

    @Test
    public void limitsAreSavedOnlyWhenDailyStaysWithinMonthly() throws Exception {
        // Removing the verified flag makes Manage card ask for the mobile OTP in a sheet first;
        // SignIn.server() is used because the field is not set until openCards runs.
        SignIn.server().store().find("users", "user_id", "user-1").remove("is_mobile_verified");
        RecyclerView list = openCards();
        ReusablePlaceholderActivity cards = (ReusablePlaceholderActivity) list.getContext();
        list.getChildAt(0).findViewById(R.id.btn_manage_card).performClick();
        // the mobile number is checked by OTP first
        Idle.until(() -> cards.getSupportFragmentManager().findFragmentByTag("CardsSearchFragment") != null);
        View sheet = cards.getSupportFragmentManager().findFragmentByTag("CardsSearchFragment").getView();
        // The sheet's verify button must be shown before it is used; the OTP typed is the
        // pending_bank_otp the server keeps for the user.
        Idle.until(() -> sheet.findViewById(R.id.button_verify).getVisibility() == View.VISIBLE);
        ((EditText) sheet.findViewById(R.id.edit_otp)).setText(server.store().find("users", "user_id", "user-1").getString("pending_bank_otp"));
        sheet.findViewById(R.id.button_verify).performClick();

        ManageCardActivity activity = MoneyJobs.opened(cards, ManageCardActivity.class);
        View limits = activity.findViewById(R.id.rootViewCardStatus);
        // The limits view becomes visible only after the card's limits load.
        Idle.until(() -> limits.getVisibility() == View.VISIBLE);
        EditText daily = activity.findViewById(R.id.domestic_atm_limit).findViewById(R.id.edit_daily_limit);
        EditText monthly = activity.findViewById(R.id.domestic_atm_limit).findViewById(R.id.edit_monthly_limit);
        // The shown value is cut down to digits and dots, then a trailing dot with zeros is
        // dropped, so a text such as 20,000.00 becomes 20000.
        assertEquals("20000", daily.getText().toString().replaceAll("[^0-9.]", "").replaceAll("\\.0+$", ""));

        daily.setText("150000");
        activity.findViewById(R.id.textSaveChanges).performClick();
        // A daily limit of 150000 is refused as above the monthly limit, with the error set on the
        // daily field.
        assertEquals(activity.getString(R.string.card_limit_validation_erro_daily_limit_more_then_monthly_limit), daily.getError().toString());

        daily.setText("30000");
        monthly.setText("120000");
        activity.findViewById(R.id.textSaveChanges).performClick();
        // With daily 30000 inside monthly 120000 the save goes through and the screen closes.
        Idle.until(activity::isFinishing);
        // The card stores its limits under config, limit_config, DOM and ATM, with D for daily and
        // M for monthly, each amount in AMT.
        JSONObject atm = server.store().find("cards", "card_id", "card-1").getJSONObject("config")
                .getJSONObject("limit_config").getJSONObject("DOM").getJSONObject("ATM");
        assertEquals(30000, atm.getJSONObject("D").getDouble("AMT"), 0);
        assertEquals(120000, atm.getJSONObject("M").getDouble("AMT"), 0);
    }

    @Test
    public void aLimitThatIsNoNumberIsNotSent() throws Exception {
        ManageCardActivity activity = fromCard(R.id.btn_manage_card, ManageCardActivity.class);
        View limits = activity.findViewById(R.id.rootViewCardStatus);
        Idle.until(() -> limits.getVisibility() == View.VISIBLE);
        ((EditText) activity.findViewById(R.id.domestic_atm_limit).findViewById(R.id.edit_daily_limit)).setText(".");
        activity.findViewById(R.id.textSaveChanges).performClick();
        // Runs the main thread's queued work, so any handling of the tap has run before the
        // checks.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // The screen stays open and the stored daily limit keeps its 20000.
        assertFalse(activity.isFinishing());
        assertEquals(20000, server.store().find("cards", "card_id", "card-1").getJSONObject("config")
                .getJSONObject("limit_config").getJSONObject("DOM").getJSONObject("ATM").getJSONObject("D").getDouble("AMT"), 0);
    }

    @Test
    public void theMobileCheckStaysOnWhenThePhoneIsTurned() throws Exception {
        SignIn.server().store().find("users", "user_id", "user-1").remove("is_mobile_verified");
        DashBoardActivity home = MoneyJobs.home();
        MoneyJobs.drawer(home, R.id.nav_profile);
        home.findViewById(R.id.ll_cards).performClick();
        // Built here from the intent the home started, rather than through opened(...), so the
        // test holds the controller and can recreate the activity.
        ActivityController<ReusablePlaceholderActivity> cards = Robolectric.buildActivity(ReusablePlaceholderActivity.class,
                MoneyJobs.started(home, ReusablePlaceholderActivity.class)).setup();
        RecyclerView list = cards.get().findViewById(R.id.recycler_wallet);
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        MoneyJobs.laidOut(list).getChildAt(0).findViewById(R.id.btn_manage_card).performClick();
        Idle.until(() -> cards.get().getSupportFragmentManager().findFragmentByTag("CardsSearchFragment") != null);

        // recreate() rebuilds the activity as a rotation would; cards.get() then returns the new
        // instance, so the fragment and its view are looked up again.
        cards.recreate();
        Idle.until(() -> cards.get().getSupportFragmentManager().findFragmentByTag("CardsSearchFragment") != null);
        View sheet = cards.get().getSupportFragmentManager().findFragmentByTag("CardsSearchFragment").getView();
        // The OTP sheet comes back after the rebuild and shows its verify button again.
        Idle.until(() -> sheet.findViewById(R.id.button_verify).getVisibility() == View.VISIBLE);
    }

    /** Taps the date field of the trip's row and accepts the date its picker offers (today). */
    private static void pickDate(RecyclerView rows, int field) {
        // The rows are laid out first so the date field of row 0 can be tapped.
        MoneyJobs.laidOut(rows).getChildAt(0).findViewById(field).performClick();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) MoneyJobs.shownDialog();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the picker to close so the chosen date is set before the next step.
        Idle.until(() -> !picker.isShowing());
    }

    @Test
    public void travelCountryIsFoundByItsNameAndTheTripSaved() throws Exception {
        ManageCardActivity manage = fromCard(R.id.btn_manage_card, ManageCardActivity.class);
        ((androidx.viewpager.widget.ViewPager) manage.findViewById(R.id.container)).setCurrentItem(1);
        Idle.until(() -> MoneyJobs.laidOut(manage.getWindow().getDecorView()).findViewById(R.id.button_add_country) != null);
        manage.findViewById(R.id.button_add_country).performClick();
        TravelItineraryConfigurationActivity trip = MoneyJobs.opened(manage, TravelItineraryConfigurationActivity.class);
        RecyclerView rows = MoneyJobs.laidOut((RecyclerView) trip.findViewById(R.id.travel_recycler));
        // Saving with no country or dates is refused with a toast.
        assertEquals("Please fill all the fields", MoneyJobs.toastOf(() -> trip.findViewById(R.id.textSaveChanges).performClick()));

        // the country picker lists the organisation's countries and narrows them to the typed text
        rows.getChildAt(0).findViewById(R.id.edit_country).performClick();
        // Screens.answer runs the lambda on the country picker that the trip screen starts and
        // returns that picker.
        SelectCountryActivity countries = com.melrodex.android.v2.Screens.answer(trip, SelectCountryActivity.class, picker -> {
            RecyclerView shown = picker.findViewById(R.id.list);
            // the picker asks for the countries a moment after it opens
            org.robolectric.shadows.ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
            Idle.until(() -> shown.getAdapter().getItemCount() == 5);
            ((EditText) picker.findViewById(R.id.edit_city)).setText("united");
            // Typing "united" narrows the five countries to three.
            assertEquals(3, shown.getAdapter().getItemCount());
            MoneyJobs.row(shown, R.id.text_name, "United Kingdom").performClick();
        });
        // Choosing a row closes the picker and writes the country's name into the row's country
        // field.
        assertTrue(countries.isFinishing());
        assertEquals("United Kingdom", ((TextView) MoneyJobs.laidOut(rows).getChildAt(0).findViewById(R.id.edit_country)).getText().toString());
        pickDate(rows, R.id.edit_from_date);
        pickDate(rows, R.id.edit_to_date);
        trip.findViewById(R.id.textSaveChanges).performClick();
        Idle.until(trip::isFinishing);
        // The saved trip is found by card id, and it records the chosen country's numeric code.
        JSONObject saved = server.store().find("card_travel_config", "card_id", "card-1");
        assertEquals("826", saved.getString("numeric_code"));
    }

    /** Taps the stepper's button that carries this text (Next, then Complete on the last step). */
    private static void stepper(CreatePINActivity pin, String button) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        // findViewsWithText gathers the stepper's views whose text matches the label; get(0)
        // throws if none is shown, so a wrong step fails the test here.
        pin.findViewById(R.id.stepperLayout).findViewsWithText(found, button, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    @Test
    public void cardPinIsSetAfterTheOtpWithTheSamePinTwice() throws Exception {
        CreatePINActivity pin = fromCard(R.id.btn_set_pin, CreatePINActivity.class);
        // The stored card record; pin_otp and pin_set are later read from this same object.
        JSONObject card = server.store().find("cards", "card_id", "card-1");
        stepper(pin, "Next");
        // The first Next requests an OTP; the wait needs both the OTP field and a pin_otp on the
        // stored card.
        Idle.until(() -> pin.findViewById(R.id.otp_edit) != null && card.has("pin_otp"));
        ((EditText) pin.findViewById(R.id.otp_edit)).setText(card.getString("pin_otp"));
        stepper(pin, "Next");
        Idle.until(() -> pin.findViewById(R.id.set_pin) != null);

        ((EditText) pin.findViewById(R.id.set_pin)).setText("4821");
        ((EditText) pin.findViewById(R.id.set_pin_re)).setText("4812");
        // The PIN and its repeat differ by two swapped digits, so Complete is refused with a
        // toast.
        assertEquals("Entered PIN mismatch", MoneyJobs.toastOf(() -> stepper(pin, "Complete")));
        ((EditText) pin.findViewById(R.id.set_pin_re)).setText("4821");
        stepper(pin, "Complete");
        // Matching entries finish the setup: the done view shows and the stored card has pin_set
        // true.
        Idle.until(() -> pin.findViewById(R.id.rl_done).getVisibility() == View.VISIBLE);
        assertTrue(card.getBoolean("pin_set"));
    }

    @Test
    public void atmsAroundTheDeviceAreListedNearestFirst() throws Exception {
        // Location permission is granted before the finder opens, so the finder can use the device
        // location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        RecyclerView list = openCards();
        ReusablePlaceholderActivity cards = (ReusablePlaceholderActivity) list.getContext();
        cards.findViewById(R.id.atm_locator_view).findViewById(R.id.atm_locator_btn).performClick();
        ATMFinderActivity finder = MoneyJobs.opened(cards, ATMFinderActivity.class);

        // A GPS location at these coordinates, stamped with the current time, is fed to the
        // finder's LocationManager.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(12.9751);
        here.setLongitude(77.6049);
        here.setTime(System.currentTimeMillis());
        shadowOf(finder.getSystemService(LocationManager.class)).simulateLocation(here);
        RecyclerView atms = finder.findViewById(R.id.recyclerview);
        // Two ATMs are expected; each row's name starts with its rank, 1 for the nearest, so
        // finding both names checks the order.
        Idle.until(() -> atms.getAdapter().getItemCount() == 2);
        MoneyJobs.row(atms, R.id.name_txt, "1. City Mall ATM");
        MoneyJobs.row(atms, R.id.name_txt, "2. Northwind Bank ATM");
    }
}
