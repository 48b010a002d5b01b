package com.melrodex.android.v2.money;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.SubscriptionManager;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.melrodex.android.v2.Idle;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.SignIn;
import com.melrodex.android.v2.activity.DashBoardActivity;
import com.melrodex.android.v2.activity.UPIMarketingBanner;
import com.melrodex.android.v2.activity.UpiRegistrationActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the money jobs' tests share: the stand-in server's data kept as each test found it, the
 * signed-in home, the screens it opens, laying out, dialogs, toasts.
 */
public abstract class MoneyJobs {

    private retrofit2.Retrofit retrofitBefore;

    @Before
    public void keepServerData() throws Exception {
        retrofitBefore = app.network.api.ApiClientFactory.retrofitClient;
    }

    /**
     * Leaves the server's data as the test found it: the server lives as long as the JVM, and other
     * tests read it. So is the app's one Retrofit client, which keeps the headers (user, version)
     * of the test that built it.
     */
    @After
    public void restoreServerData() {
        app.network.api.ApiClientFactory.retrofitClient = retrofitBefore;
        SignIn.server().store().reset();
    }

    /** Signs the seeded admin in through the sign-in screen and gives the home it opens (employee mode). */
    static DashBoardActivity home() {
        // the app's manifest declares Picasso's provider; Robolectric creates providers on demand only
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.melrodex.android.v2.com.squareup.picasso");
        return SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
    }

    /**
     * The admin home: the role is chosen in the drawer and kept, and the app, signed in again,
     * opens on the admin home with its request tiles loaded.
     */
    static DashBoardActivity adminHome() {
        home().navigationView.getMenu().findItem(R.id.action_type_priviledge).getActionView().findViewById(R.id.radio_admin).performClick();
        DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        RecyclerView tiles = home.findViewById(R.id.recycler_employee_home);
        Idle.until(() -> tiles.getAdapter() != null && tiles.getAdapter().getItemCount() > 4);
        return home;
    }

    /** Taps a drawer item of the home. */
    static void drawer(DashBoardActivity home, int item) {
        home.navigationView.getMenu().performIdentifierAction(item, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The screen that {@code from} started last, created and resumed from the intent it was given. */
    static <T extends Activity> T opened(Activity from, Class<T> type) {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** The intent with which {@code from} started the screen of this type (once it has). */
    static Intent started(Activity from, Class<? extends Activity> type) {
        final Intent[] found = new Intent[1];
        Idle.until(() -> {
            Intent next;
            while ((next = shadowOf(from).getNextStartedActivity()) != null)
                if (next.getComponent() != null && type.getName().equals(next.getComponent().getClassName())) found[0] = next;
            return found[0] != null;
        });
        assertEquals(type.getName(), found[0].getComponent().getClassName());
        return found[0];
    }

    /**
     * Asha, not yet registered for UPI in an organisation that offers it, opens UPI from the home and
     * registers on the phone's one SIM; gives the registration screen once it has asked the SMS app
     * to send its token ({@link #smsSent}).
     */
    static UpiRegistrationActivity registerOnTheSim() throws Exception {
        JSONObject asha = SignIn.server().store().find("users", "user_id", "user-1").put("upi_enabled", true);
        asha.remove("upi_registered");
        asha.remove("user_vpa");
        UPIMarketingBanner banner = opened(home(), UPIMarketingBanner.class);
        banner.findViewById(R.id.btn_start).performClick();
        UpiRegistrationActivity registration = onTheSim(banner);
        registration.findViewById(R.id.btn_register).performClick();
        return registration;
    }

    /** The registration screen that {@code from} opened, on a phone with one SIM, once it lists the SIM. */
    public static UpiRegistrationActivity onTheSim(Activity from) {
        android.app.Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setDisplayName("Northwind Mobile")
                        .setCarrierName("Northwind Mobile").setIccId("8991000000000000001").buildSubscriptionInfo());
        UpiRegistrationActivity registration = opened(from, UpiRegistrationActivity.class);
        RecyclerView sims = registration.findViewById(R.id.networkOperatorRecycler);
        Idle.until(() -> sims.getAdapter() != null && sims.getAdapter().getItemCount() == 1);
        return registration;
    }

    /** The SMS (an intent with the message's address) that the screen had the SMS app send, once it has. */
    public static ShadowActivity.IntentForResult smsSent(Activity screen) {
        ShadowActivity.IntentForResult[] sms = new ShadowActivity.IntentForResult[1];
        Idle.until(() -> {
            ShadowActivity.IntentForResult next = shadowOf(screen).getNextStartedActivityForResult();
            if (next != null && next.intent.getData() != null) sms[0] = next;
            return sms[0] != null;
        });
        return sms[0];
    }

    /** The registration's page showing now. */
    static Fragment shown(UpiRegistrationActivity registration) {
        return registration.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Measures and lays out a view at a phone's size, so lists bind their rows. */
    static <T extends View> T laidOut(T view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** The dialog showing now, once one is. */
    static AlertDialog shownDialog() {
        Idle.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The text of the toast that the action shows. */
    static String toastOf(Runnable action) {
        ShadowToast.reset();
        action.run();
        Idle.until(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    /** The home's wallets, from the drawer, once they are listed. */
    static RecyclerView wallets(DashBoardActivity home) {
        drawer(home, R.id.nav_wallets);
        RecyclerView list = home.findViewById(R.id.recycler_wallet);
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return laidOut(list);
    }

    /** Opens the popup menu that a tap on the anchor shows; gives its items' list, laid out. */
    static android.widget.ListView popup(View anchor) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        android.widget.PopupWindow before = shadowOf(app).getLatestPopupWindow();
        anchor.performClick();
        Idle.until(() -> shadowOf(app).getLatestPopupWindow() != before && shadowOf(app).getLatestPopupWindow().isShowing());
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        android.widget.ListView items = (android.widget.ListView) popup.getContentView().findViewById(android.R.id.list);
        if (items == null) items = findList(popup.getContentView());
        return laidOut(items);
    }

    /** Opens the popup menu that a tap on the anchor shows and taps its item. */
    public static void menu(View anchor, int item) {
        android.widget.ListView items = popup(anchor);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            android.view.MenuItem entry = (android.view.MenuItem) items.getAdapter().getItem(i);
            if (entry.getItemId() == item) {
                items.performItemClick(items.getChildAt(i), i, items.getAdapter().getItemId(i));
                return;
            }
        }
        throw new AssertionError("no such menu item");
    }

    private static android.widget.ListView findList(View view) {
        if (view instanceof android.widget.ListView) return (android.widget.ListView) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        return null;
    }

    /** From the admin home's drawer: Employees, Ravi, his wallets, the Field wallet's menu item (load or withdraw). */
    static com.melrodex.android.v2.activity.CardLoadRequestActivity fieldWalletForm(DashBoardActivity home, int item) {
        drawer(home, R.id.nav_employees);
        com.melrodex.android.v2.activity.EmployeesActivity employees = opened(home, com.melrodex.android.v2.activity.EmployeesActivity.class);
        RecyclerView people = employees.findViewById(R.id.recycler_employees);
        Idle.until(() -> people.getAdapter().getItemCount() > 1);
        row(people, R.id.text_name, "Ravi Menon").performClick();
        com.melrodex.android.v2.activity.EmployeeDetailActivity ravi = opened(employees, com.melrodex.android.v2.activity.EmployeeDetailActivity.class);
        ravi.findViewById(R.id.ll_wallets).performClick();
        com.melrodex.android.v2.activity.ReusablePlaceholderActivity wallets = opened(ravi, com.melrodex.android.v2.activity.ReusablePlaceholderActivity.class);
        RecyclerView list = wallets.findViewById(R.id.recycler_wallet);
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        menu(row(list, R.id.text_wallet_name, "Field wallet").findViewById(R.id.action_edit_request), item);
        return opened(wallets, com.melrodex.android.v2.activity.CardLoadRequestActivity.class);
    }

    /** Loads (a request) or withdraws the amount on Ravi's Field wallet with the admin's password. */
    static void fieldWalletMove(DashBoardActivity home, int item, String amount, String comment) {
        com.melrodex.android.v2.activity.CardLoadRequestActivity form = fieldWalletForm(home, item);
        ((android.widget.EditText) form.findViewById(R.id.edit_amount)).setText(amount);
        ((android.widget.EditText) form.findViewById(R.id.edit_password)).setText(SignIn.ADMIN_PASSWORD);
        ((android.widget.EditText) form.findViewById(R.id.edit_comment)).setText(comment);
        form.findViewById(R.id.button_ok).performClick();
        Idle.until(form::isFinishing);
    }

    /** The admin home's card loads, laid out. */
    static com.melrodex.android.v2.activity.CardLoadAdminNewActivity cardLoads(DashBoardActivity home) {
        row(home.findViewById(R.id.recycler_employee_home), R.id.header, home.getString(R.string.title_load_req_grid)).performClick();
        com.melrodex.android.v2.activity.CardLoadAdminNewActivity loads = opened(home, com.melrodex.android.v2.activity.CardLoadAdminNewActivity.class);
        laidOut(loads.getWindow().getDecorView());
        return loads;
    }

    /** The list of the card loads' tab (0 Initiated, 1 Pending, 2 History), shown and once it has rows. */
    static RecyclerView cardLoadsTab(com.melrodex.android.v2.activity.CardLoadAdminNewActivity loads, int tab) {
        androidx.viewpager.widget.ViewPager pages = loads.findViewById(R.id.viewpager);
        pages.setCurrentItem(tab);
        laidOut(loads.getWindow().getDecorView());
        RecyclerView list = ((com.melrodex.android.v2.adapters.TabPagerAdapter) pages.getAdapter()).getItem(tab).getView().findViewById(R.id.recycler_expenses);
        Idle.until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        return list;
    }

    /** The approval of the newest pending load (the Pending tab's first row of Asha's), with Approve chosen. */
    static com.melrodex.android.v2.activity.MoneyRequestWorkFlowActivity approval(com.melrodex.android.v2.activity.CardLoadAdminNewActivity loads) {
        row(cardLoadsTab(loads, 1), R.id.requestor, "Asha Rao").performClick();
        com.melrodex.android.v2.activity.MoneyRequestWorkFlowActivity approval = opened(loads, com.melrodex.android.v2.activity.MoneyRequestWorkFlowActivity.class);
        Idle.until(() -> approval.findViewById(R.id.ll_action).getVisibility() == View.VISIBLE);
        ((android.widget.Spinner) approval.findViewById(R.id.spinner_action)).setSelection(1);
        return approval;
    }

    /** The laid-out row of the list whose text view shows this text (scrolled to, if need be). */
    static View row(RecyclerView list, int textView, String text) {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            RecyclerView.ViewHolder holder = laidOut(list).findViewHolderForAdapterPosition(i);
            View label = holder == null ? null : holder.itemView.findViewById(textView);
            if (!(label instanceof android.widget.TextView)) continue;
            if (text.equals(((android.widget.TextView) label).getText().toString())) return holder.itemView;
            shown.append(" | ").append(((android.widget.TextView) label).getText());
        }
        throw new AssertionError("no row shows " + text + ":" + shown);
    }
}
