package com.melrodex.android.v2;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the expense job tests share: the device as the app's libraries look for it, the stand-in
 * server's expenses put back as they were after each test, and helpers that follow the screens the
 * app opens (an activity started from another, a picker's answer going back to the screen that
 * asked) and tap list rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "retrofit2")
public abstract class Screens {

    private Snapshot store;

    @Before
    public void setUpDevice() {
        onDevice();
        store = new Snapshot("expenses");
    }

    @After
    public void cleanUp() {
        store.restore();
        offDevice();
    }

    /**
     * As Idle.until, but the main looper's clock moves on as well, so what the screens post for
     * later (a delayed refresh, a menu switched a moment after loading) runs while the test waits.
     */
    public static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    private static String vmName;

    /**
     * The device as the app's libraries look for it: the Dalvik VM name, by which Retrofit answers
     * on the main thread as on a phone (under the JVM it answers on OkHttp's thread, where the
     * screens may not touch their views). Retrofit reads the name once
     * a sandbox: the expense tests run in their own (the @Config above), so the other tests keep
     * the JVM's. Also lets Picasso find the app: its provider (in its own AAR's manifest) hands
     * Picasso the context, and Robolectric creates no manifest provider by itself.
     */
    static void onDevice() {
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class, "com.melrodex.android.v2.com.squareup.picasso");
        vmName = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
    }

    static void offDevice() {
        if (vmName != null) System.setProperty("java.vm.name", vmName);
    }

    /**
     * The home of the signed-in admin, once it has stored what the expense form reads when it opens
     * (wallets, expense types, the organisation's currencies: three requests that answer in any order).
     */
    public static com.melrodex.android.v2.activity.DashBoardActivity home() {
        com.melrodex.android.v2.activity.DashBoardActivity home = SignIn.as(SignIn.ADMIN, SignIn.ADMIN_PASSWORD);
        Idle.until(() -> SignIn.prefs().contains("wallets") && SignIn.prefs().contains("transaction_type")
                && SignIn.prefs().contains("defaultCurrency"));
        return home;
    }

    /** The screen that {@code from} started last, built and resumed with the intent it was given. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent started = shadowOf(from).peekNextStartedActivity();
        assertNotNull("no screen was opened", started);
        assertEquals(type.getName(), started.getComponent().getClassName());
        shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, started).setup().get();
    }

    /** Opens the screen {@code from} asked a result of, lets {@code act} work on it, hands its result back. */
    public static <T extends Activity> T answer(Activity from, Class<T> type, java.util.function.Consumer<T> act) {
        // taken now: a screen opened for a result while {@code act} works (the home's UPI offer) does not get this one's
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        assertNotNull("no screen was opened for a result", asked);
        assertEquals(type.getName(), asked.intent.getComponent().getClassName());
        T picker = Robolectric.buildActivity(type, delivered(asked.intent)).setup().get();
        act.accept(picker);
        shadowOf(from).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    /** A copy of the intent as the opened screen gets it on a device: through a parcel, sharing no object with the sender. */
    static Intent delivered(Intent intent) {
        if (intent == null) return null;
        android.os.Parcel parcel = android.os.Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        copy.setExtrasClassLoader(Screens.class.getClassLoader());
        return copy;
    }

    /**
     * Lets a screen's animations (a drawer sliding open or shut) run to their end: the clock moves
     * on a frame at a time and the screen is drawn, as the device does.
     */
    public static void settle(Activity activity) {
        View root = activity.getWindow().getDecorView();
        android.graphics.Canvas canvas = new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 60; i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper(16, java.util.concurrent.TimeUnit.MILLISECONDS);
            root.draw(canvas);
        }
    }

    /** Taps the row at {@code position} of a list. */
    public static void tapRow(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 4000);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps a child row of an expandable list (its group opened first). */
    public static void tapChild(ExpandableListView list, int group, int child) {
        list.expandGroup(group);
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.performItemClick(null, flat, 0);
    }

    /** Puts an expense of the seeded user into the stand-in server, in the shape its routes keep. */
    public static JSONObject expense(String merchant, String amount, String categoryId, String categoryName, String status) {
        try {
            JSONArray expenses = SignIn.server().store().list("expenses");
            String id = SignIn.server().store().nextId("txn");
            JSONObject expense = new JSONObject().put("txn_id", id).put("user_id", "user-1").put("user", "user-1")
                    .put("status", status).put("payee_merchant", merchant).put("description", "")
                    .put("currency_amount", amount).put("amount", amount).put("currency", "356")
                    .put("txn_date", "2026-03-10 09:30:00").put("date", "2026-03-10")
                    .put("txn_type", "{\"id\":\"et1\",\"name\":\"Cash expense\"}")
                    .put("wallet", "{\"id\":\"wallet-1\",\"name\":\"Travel wallet\"}")
                    .put("wallet_id", "wallet-1").put("wallet_name", "Travel wallet")
                    .put("category", new JSONObject().put("id", categoryId).put("name", categoryName).toString())
                    .put("multi_user", false).put("editable", true).put("splitable", true).put("removable", true)
                    .put("is_report_txn", false).put("bill_urls", new JSONArray())
                    .put("extra_field", new JSONObject().put("extra_fields", new JSONObject().put(id, new JSONObject()
                            .put("101", new JSONObject().put("field_id", "101").put("field_value", "PRJ-7")))).toString());
            expenses.put(expense);
            return expense;
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** Keeps the size of the stand-in server's lists, so a test takes out again what it put in. */
    public static final class Snapshot {
        private final String[] names;
        private final int[] sizes;

        public Snapshot(String... names) {
            this.names = names;
            sizes = new int[names.length];
            for (int i = 0; i < names.length; i++) sizes[i] = SignIn.server().store().list(names[i]).length();
        }

        public void restore() {
            for (int i = 0; i < names.length; i++) {
                JSONArray list = SignIn.server().store().list(names[i]);
                while (list.length() > sizes[i]) list.remove(list.length() - 1);
            }
        }
    }
}
