/*
 * Serves as a base activity for the app's screens. In onCreate it loads the shared preferences,
 * the customer id and the application object. It reports navigation events on create, start, stop
 * and back, and it intercepts every touch in dispatchTouchEvent to work out which view was hit.
 * Touch handling walks the view tree with raw screen coordinates and builds a JSON payload
 * describing the element. It then sends an "Element Clicked" event through a 500 ms per-id
 * debounce, and only for ids listed in SmsConstants.visibleViewIds; menu selections follow the
 * same path with their own debounce fields. It also provides helpers for logout, session reset,
 * Picasso image loading, snackbars and restarting the location service; the tracking methods read
 * prefs, customerId and app, so onCreate must run before any of them.
 */
package com.melrodex.framework.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.activity.LoginActivity;
import com.melrodex.services.LocationService;
import com.melrodex.utils.MelrodexUtils;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.constants.SmsConstants;
import app.network.api.ApiClientFactory;
import app.tracking.events.Analytics;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EverythingDotMe extends AppCompatActivity {
    /**
     * Points to this same instance and is set in onCreate, for code that needs an Activity
     * reference.
     */
    protected Activity activity;
    protected ProgressDialog progressDialog;
    public SharedPreferences prefs;
    MelrodexApplication app;

    /**
     * Raw screen position and wall-clock time of the latest ACTION_DOWN, kept so that the matching
     * ACTION_UP can measure how far and how long the finger moved.
     */
    float touchDownX, touchDownY;
    long touchDownTime;

    public String customerId;

    /**
     * Debounce state: lastClickedId and lastClickTime belong to trackElementClick, while
     * lastMenuItemId and lastMenuClickTime belong to onOptionsItemSelected. All start at 0 and are
     * updated only when an event passes the 500 ms check.
     */
    int lastClickedId, lastMenuItemId;
    long lastClickTime, lastMenuClickTime;

    /**
     * Filled by onAttachFragment. Weak references let attached fragments be garbage collected even
     * though their entries stay in the list.
     */
    List<WeakReference<Fragment>> fragments = new ArrayList<>();

    /**
     * The tab layout whose OnTabSelectedListener this class registered last. trackTouch removes
     * the previous listener before adding a new one, so at most one such listener from this class
     * is live at a time.
     */
    private TabLayout trackedTabLayout;
    private TabLayout.OnTabSelectedListener trackedTabListener;

    public EverythingDotMe() {
        new ArrayList<>();
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        fragments.add(new WeakReference<>(fragment));
    }

    @Override
    public void onBackPressed() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.putOpt("BackPressed", true);
            jsonObject.putOpt("Page", this.getClass().getSimpleName());
            jsonObject.put("Time", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
            jsonObject.put("Track Type", "Click");
            jsonObject.put("Role", prefs.getBoolean("admin", false) ? "Admin" : "Employee");
        } catch (JSONException e) {
        }
        // The navigation event is sent before super.onBackPressed, which may finish the activity.
        trackActivityLeft();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_everything_dot_me);
        LruCache lruCache = new LruCache(this);
        activity = this;
        // prefs, customerId and app are set before trackActivityCreated because every tracking
        // method reads them; a subclass that uses these fields before calling super.onCreate finds
        // them unset.
        prefs = getSharedPreferences("melrodex_pref", MODE_PRIVATE);
        // Resets the banner_show flag to false each time any screen extending this class is
        // created.
        prefs.edit().putBoolean("banner_show", false).apply();
        customerId = prefs.getString("melrodex-cid", "");
        app = (MelrodexApplication) getApplicationContext();
        app.getDeviceName();
        trackActivityCreated();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds no items itself; returning true lets the menu be shown with whatever items other
        // code adds.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("Element Id", Integer.toHexString(id));
            jsonObject.putOpt("Element Type", "Menu Item");
            // The greedy pattern strips everything from the first "(" to the last ")". A title
            // "Inbox (3)" is reported as "Inbox ", and "A (1) B (2)" as "A ".
            jsonObject.putOpt("Element Text", item.getTitle().toString().replaceAll("\\((.+)\\)", ""));
            jsonObject.putOpt("Page", this.getClass().getSimpleName());
            jsonObject.putOpt("Time", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
            sendTrackingData(jsonObject.toString());
            Long tsLong = System.currentTimeMillis();
            // The same item within 500 ms is not reported again: taps on one item at 1000 and 1300
            // ms report only the first, while a different item is reported at once. Even then the
            // event is sent only for ids in visibleViewIds.
            if (lastMenuItemId != item.getItemId() || ((tsLong - lastMenuClickTime) >= 500)) {
                lastMenuItemId = item.getItemId();
                lastMenuClickTime = tsLong;
                if (SmsConstants.visibleViewIds.contains(item.getItemId()))
                    MelrodexUtils.sendTrackingEvent(customerId, this, "Element Clicked", jsonObject, app.appServices);
            }
        } catch (Exception e) {
        }
        // The home (up) button is handled as a back press, which sends the "Activity Left" event;
        // both branches still return the superclass result.
        if (id == android.R.id.home) {
            onBackPressed();
            return super.onOptionsItemSelected(item);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs the location service check before the "Activity Started" event, so a restart and
        // its delayed dialog can happen on each start while a trip is flagged as running.
        checkLocationService();
        trackActivityStarted();
    }

    @Override
    protected void onStop() {
        super.onStop();
        trackActivityStopped();
    }

    /**
     * This drops session data and stored accounts but, unlike logout, keeps the contents of
     * melrodex_pref.
     */
    public void resetSession() {
        // Rereads melrodex_pref and the customer id before clearing the application's session data
        // and the accounts.
        prefs = getSharedPreferences("melrodex_pref", MODE_PRIVATE);
        customerId = prefs.getString("melrodex-cid", "");
        prefs.getString("orgInfo", "");
        ((MelrodexApplication) getApplication()).clearSessionData();

        removeAccounts();
        SharedPreferences pref = getSharedPreferences("pref_security", MODE_PRIVATE);
        // commit writes the flag synchronously, unlike the apply calls elsewhere, so the flag is
        // stored before this method returns.
        pref.edit().putBoolean("pref_key_is_new_hwid_used", true).commit();
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Scales by the display density and truncates: 3 dp at density 2.625 gives 7.875, which is
        // returned as 7.
        return (int) ((dp * displayMetrics.density));
    }

    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // Stays 0 when the current theme does not resolve actionBarSize; otherwise the dimension
        // is converted to pixels with the current display metrics.
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        return actionBarHeight;
    }

    private View findTouchedView(ViewGroup rootLayout, float x, float y) {
        // Flattens the tree in parent-before-children order and keeps the visible views whose
        // screen bounds contain the point. It then prefers the last plain (non-ViewGroup) match if
        // that view has an id, and otherwise falls back to the last match with an id, or to the
        // last match at all.
        ArrayList<View> allViews = getAllViews(rootLayout);
        ArrayList<View> touchableViews = new ArrayList<>();
        boolean isViewFound = false;
        for (int i = 0; i < allViews.size(); i++) {
            View v = allViews.get(i);
            // Only views whose own visibility is VISIBLE count; INVISIBLE and GONE views are
            // skipped even when their bounds contain the point.
            if (isTouchInside(v, x, y) && v.getVisibility() == View.VISIBLE) {
                touchableViews.add(v);
                isViewFound = true;
            }
        }
        // drop duplicates while keeping the hierarchy order
        LinkedHashSet<View> hs = new LinkedHashSet<>();
        // Duplicates come from getAllViews, which emits a group once for each of its children; the
        // LinkedHashSet keeps each view at its first position.
        hs.addAll(touchableViews);
        touchableViews.clear();
        touchableViews.addAll(hs);
        View v = null;
        // Leaves v at the last non-ViewGroup match in traversal order, or null when every match is
        // a layout.
        for (int i = 0; i < touchableViews.size(); i++) {
            String type = touchableViews.get(i) instanceof ViewGroup ? "ViewGroup" : "View";
            if (type.equalsIgnoreCase("View")) {
                v = touchableViews.get(i);
            }
        }

        // No match yields null. For example, with matches [root(id), row(no id), icon(no id)], the
        // icon has no id, so the id scan returns root.
        if (isViewFound) {
            if (v == null) { //only layouts are found
                return findLastViewWithId(touchableViews);
            } else {
                if (v.getId() != View.NO_ID) {
                    return v;
                } else return findLastViewWithId(touchableViews);
            }
        } else {
            if (touchableViews.size() > 0) {
                return touchableViews.get(touchableViews.size() - 1);
            } else return null;
        }
    }

    // last view that has an id, or the last view when none has one
    private View findLastViewWithId(ArrayList<View> touchableViews) {
        // Walks back from the end, decrementing index for each view without an id. When none has
        // one, index ends at -1 and is reset to the last position. The list must be non-empty,
        // which holds because findTouchedView calls this only after a match.
        int index = touchableViews.size() - 1;
        for (int i = touchableViews.size() - 1; i >= 0; i--) {
            if (touchableViews.get(i).getId() != View.NO_ID) {
                break;
            }
            index--;
        }
        index = index < 0 ? touchableViews.size() - 1 : index;
        return touchableViews.get(index);
    }

    private boolean isTouchInside(View v, float x, float y) {
        int[] coordinates = new int[2];
        v.getLocationOnScreen(coordinates);

        // Bounds are exclusive on every side and are compared with raw screen coordinates. A 50 px
        // wide view at x = 100 matches 100 < x < 150, so a touch exactly on its left edge does not
        // count.
        if (x > coordinates[0] && x < (coordinates[0] + v.getWidth()) && y > coordinates[1] && y < (coordinates[1] + v.getHeight())) {
            return true;
        }
        return false;
    }

    private ArrayList<View> getAllViews(View rootView) {
        // A leaf returns just itself. A group contributes itself once before each child's subtree,
        // and nothing when it has no children: a group G with leaves A and B yields [G, A, G, B].
        if (!(rootView instanceof ViewGroup)) {
            ArrayList<View> newViewsList = new ArrayList<View>();
            newViewsList.add(rootView);
            return newViewsList;
        }
        ArrayList<View> allViews = new ArrayList<View>();
        ViewGroup vg = (ViewGroup) rootView;
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            ArrayList<View> viewArrayList = new ArrayList<View>();
            viewArrayList.add(rootView);
            viewArrayList.addAll(getAllViews(child));

            allViews.addAll(viewArrayList);
        }
        return allViews;
    }

    private void trackTouch(MotionEvent event) {
        TextView textView;
        int textCount = 0;
        try {
            // The first child of the android.R.id.content frame is the activity's own inflated
            // layout, and it is the root searched for the touched view.
            ViewGroup rootLayout = (ViewGroup) findViewById(android.R.id.content);
            ViewGroup linearLayout = (ViewGroup) rootLayout.getChildAt(0);
            JSONObject jsonObject = new JSONObject();
            View v;
            // Both branches search the same root; a touch above the summed action bar and status
            // bar heights only adds the "Action Bar Touched" flag. With a 147 px action bar and a
            // 63 px status bar, any raw y below 210 is flagged.
            if (event.getRawY() < (getActionBarHeight() + getStatusBarHeight())) {
                jsonObject.putOpt("Action Bar Touched", true);
                v = findTouchedView(linearLayout, event.getRawX(), event.getRawY());
            } else {
                v = findTouchedView(linearLayout, event.getRawX(), event.getRawY());
            }
            if (v != null) {
                jsonObject.putOpt("Element Id", Integer.toHexString(v.getId()));
                jsonObject.putOpt("Element Type", v.getClass().getSimpleName());
                jsonObject.putOpt("Page", this.getClass().getSimpleName());
                jsonObject.put("Time", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                textView = null;
                jsonObject.put("Track Type", "Click");
                jsonObject.put("Role", prefs.getBoolean("admin", false) ? "Admin" : "Employee");
                // A layout that is not a TabLayout is labelled from its tag when the tag is a
                // String, and only that case is reported through trackElementClick. Otherwise it
                // is labelled from its direct TextView children, and the payload only reaches
                // sendTrackingData.
                if (v instanceof ViewGroup && !(v instanceof TabLayout)) {
                    ViewGroup group = (ViewGroup) v;
                    if (group.getTag() == null || (group.getTag() != null && !(group.getTag() instanceof String))) {
                        for (int i = 0; i < group.getChildCount(); i++) {
                            if (group.getChildAt(i) instanceof TextView) {
                                textView = (TextView) group.getChildAt(i);
                                textCount++;
                            }
                        }
                        // Text is added only when exactly one direct child is a TextView; with
                        // none or several, no Element Text is set.
                        if (textView != null && textCount == 1)
                            jsonObject.putOpt("Element Text", textView.getText().toString());
                    } else {
                        jsonObject.putOpt("Element Text", group.getTag().toString());
                        trackElementClick(v, jsonObject);
                    }
                } else {
                    // Tracking runs before super.dispatchTouchEvent delivers the ACTION_UP, so the
                    // box still holds its old state. Negating it reports the state the click is
                    // about to produce.
                    if (v instanceof CheckBox) {
                        jsonObject.putOpt("Element Text", ((CheckBox) v).getText().toString());
                        jsonObject.putOpt("Is Checked", !((CheckBox) v).isChecked());
                    } else if (v instanceof TextView || v instanceof Button || v instanceof RadioButton || v instanceof EditText) {
                        jsonObject.putOpt("Element Text", ((TextView) v).getText().toString());
                    } else if (v instanceof TabLayout) {
                        // A touch on the tab strip is not reported as a click itself. Instead, a
                        // fresh OnTabSelectedListener replaces the previous one and reports the
                        // tab's text when a selection happens, reusing this touch's payload;
                        // reselecting the current tab reports nothing.
                        final TabLayout tabLayout = (TabLayout) v;
                        if (trackedTabLayout != null && trackedTabListener != null)
                            trackedTabLayout.removeOnTabSelectedListener(trackedTabListener);
                        trackedTabLayout = tabLayout;
                        trackedTabListener = new TabLayout.OnTabSelectedListener() {
                            @Override
                            public void onTabUnselected(TabLayout.Tab tab) {

                            }

                            @Override
                            public void onTabReselected(TabLayout.Tab tab) {

                            }

                            @Override
                            public void onTabSelected(TabLayout.Tab tab) {
                                try {
                                    jsonObject.putOpt("Element Text", tab.getText());
                                    trackElementClick(tabLayout, jsonObject);
                                } catch (JSONException e) {
                                }
                            }
                        };
                        tabLayout.addOnTabSelectedListener(trackedTabListener);
                        jsonObject.put("Tab Touched", true);
                    } else if (v instanceof ImageView && v.getTag() != null && !v.getTag().toString().isEmpty()) {
                        jsonObject.putOpt("Element Text", v.getTag().toString());
                    }
                    // Fallback for any view still unlabelled: a String tag becomes the Element
                    // Text.
                    if (!jsonObject.has("Element Text") && v.getTag() != null && v.getTag() instanceof String) {
                        jsonObject.putOpt("Element Text", v.getTag().toString());
                    }
                    // TabLayout touches are left to the listener registered above, so they are not
                    // debounced or reported here.
                    if (!(v instanceof TabLayout))
                        trackElementClick(v, jsonObject);
                }
            } else {
                // With no view under the point, a Debug payload records the raw coordinates
                // instead. It goes only to sendTrackingData, not to the tracked events.
                jsonObject.putOpt("Page", this.getClass().getSimpleName());
                jsonObject.put("Touch Coordinate", event.getRawX() + "," + event.getRawY());
                jsonObject.put("Element Found", false);
                jsonObject.put("Track Type", "Debug");
            }
            sendTrackingData(jsonObject.toString());
        } catch (Exception e) {
            Log.getStackTraceString(e);
        }
    }

    private void sendTrackingData(String eventData) {
    }

    private void trackElementClick(View view, JSONObject jsonObject) {
        Long tsLong = System.currentTimeMillis();
        // Drops a repeat of the same view id within 500 ms. The timestamp is updated only on
        // accepted clicks, so taps at 1000, 1300 and 1600 ms send the first and third; a different
        // id always passes.
        if (view == null || (lastClickedId == view.getId()) && ((tsLong - lastClickTime) < 500))
            return;
        lastClickedId = view.getId();
        lastClickTime = tsLong;
        try {
            // Accepted clicks are sent only for ids in visibleViewIds, and failures while sending
            // are swallowed.
            if (SmsConstants.visibleViewIds.contains(view.getId()))
                MelrodexUtils.sendTrackingEvent(customerId, this, "Element Clicked", jsonObject, app.appServices);
        } catch (Exception e) {
        }
    }

    /**
     * Each of the four navigation trackers sends the same Page, Time, Role and Track Type payload
     * and differs only in the event name. Errors are swallowed so that the lifecycle callbacks
     * continue.
     */
    private void trackActivityCreated() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Page", this.getClass().getSimpleName());
            jsonObject.put("Time", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
            jsonObject.put("Role", prefs.getBoolean("admin", false) ? "Admin" : "Employee");
            jsonObject.put("Track Type", "Navigation");
            MelrodexUtils.sendTrackingEvent(customerId, this, "Activity Created", jsonObject, app.appServices);
        } catch (Exception e) {
        }
    }

    private void trackActivityLeft() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Page", this.getClass().getSimpleName());
            jsonObject.put("Time", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
            jsonObject.put("Role", prefs.getBoolean("admin", false) ? "Admin" : "Employee");
            jsonObject.put("Track Type", "Navigation");
            MelrodexUtils.sendTrackingEvent(customerId, this, "Activity Left", jsonObject, app.appServices);
        } catch (Exception e) {
        }
    }

    private void trackActivityStarted() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Page", this.getClass().getSimpleName());
            jsonObject.put("Time", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
            jsonObject.put("Role", prefs.getBoolean("admin", false) ? "Admin" : "Employee");
            jsonObject.put("Track Type", "Navigation");
            MelrodexUtils.sendTrackingEvent(customerId, this, "Activity Started", jsonObject, app.appServices);
        } catch (Exception e) {
        }
    }

    private void trackActivityStopped() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("Page", this.getClass().getSimpleName());
            jsonObject.put("Time", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
            jsonObject.put("Role", prefs.getBoolean("admin", false) ? "Admin" : "Employee");
            jsonObject.put("Track Type", "Navigation");
            MelrodexUtils.sendTrackingEvent(customerId, this, "Activity Stopped", jsonObject, app.appServices);
        } catch (Exception e) {
        }
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Looks up the platform status_bar_height dimension by name; 0 is returned when the
        // identifier is not found.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Clears melrodex_pref, the application's session data, the location service and auto mileage
     * preferences, and all notifications. It then broadcasts the logout action locally, removes
     * accounts, opens LoginActivity, drops the Retrofit client and finishes. All steps share one
     * try block, so an exception stops the remaining ones.
     */
    public void logout() {
        try {
            prefs.edit().clear().apply();
            ((MelrodexApplication) getApplication()).clearSessionData();
            // Clearing this file resets pref_key_is_trip_stop, which checkLocationService reads
            // with a default of true, so the location service is not restarted after logout.
            SharedPreferences preferences = getSharedPreferences("pref_location_service", MODE_PRIVATE);
            preferences.edit().clear().apply();
            SharedPreferences pref = getSharedPreferences("pref_security", MODE_PRIVATE);
            SharedPreferences autoMileagePreferences = getSharedPreferences("pref_self_auto_mileage", MODE_PRIVATE);
            autoMileagePreferences.edit().clear().apply();
            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.cancelAll();
            // Sent through LocalBroadcastManager, so only receivers registered in this process for
            // this action get it.
            Intent intent = new Intent("com.melrodex.v2.action.logout");
            LocalBroadcastManager.getInstance(EverythingDotMe.this).sendBroadcast(intent);
            removeAccounts();
            startActivity(new Intent(this, LoginActivity.class));
            ApiClientFactory.retrofitClient = null;
            // pref_security is not cleared; only this flag is set, with a synchronous commit, as
            // resetSession also does.
            pref.edit().putBoolean("pref_key_is_new_hwid_used", true).commit();
            finish();
        } catch (Exception ignored) {
        }
    }

    /**
     * All MELRODEX_AUTH_V2 accounts are removed without waiting for the result. Of the MELRODEX_AUTH
     * accounts, only the first is touched, and it is kept but marked with logout=true.
     */
    public void removeAccounts() {
        try {
            AccountManager manager = AccountManager.get(getBaseContext());
            Account[] accounts = manager.getAccountsByType("MELRODEX_AUTH_V2");
            Account[] accountsV1 = manager.getAccountsByType("MELRODEX_AUTH");
            if (accounts.length > 0) {
                for (int i = 0; i < accounts.length; i++)
                    manager.removeAccount(accounts[i], null, null);
            }
            if (accountsV1.length > 0) {
                manager.setUserData(accountsV1[0], "logout", "true");
            }
        } catch (Exception e) {
        }
    }

    public void loadImage2(String path, ImageView imageView) {
        // A path ending in "pdf" (case-sensitive) shows the PDF icon, and an existing file is
        // loaded from disk. Any other non-empty string is handed to Picasso as a URI or URL, and
        // an empty path shows the generic image icon. The path must not be null.
        if (!path.endsWith("pdf")) {
            if (new File(path).exists()) {
                Picasso.get().invalidate(path);
                Picasso.get().load(new File(path)).into(imageView);
            } else {
                if (!path.isEmpty()) {
                    Picasso.get().load(path).into(imageView);
                } else {
                    imageView.setImageResource(R.drawable.ic_image_200);
                }
            }
        } else
            imageView.setImageResource(R.drawable.ic_pdf_200);
    }

    /**
     * Shows the message as a long toast on the application context; a null or empty message is
     * ignored.
     */
    public void setSearchText(String message) {
        Context context = getApplicationContext();
        if (context != null && !TextUtils.isEmpty(message))
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Same branching as loadImage2, with the loaded bitmap resized to width by height pixels; the
     * icon cases are not resized.
     */
    public void loadImageResized(String path, ImageView imageView, int width, int height) {
        if (!path.endsWith("pdf")) {
            if (new File(path).exists()) {
                Picasso.get().invalidate(path);
                Picasso.get().load(new File(path)).resize(width, height).into(imageView);
            } else {
                if (!path.isEmpty()) {
                    Picasso.get().load(path).resize(width, height).into(imageView);
                } else {
                    imageView.setImageResource(R.drawable.ic_image_200);
                }
            }
        } else
            imageView.setImageResource(R.drawable.ic_pdf_200);
    }

    public void loadImageWithOptions(String path, ImageView imageView, int width, int height, int placeholder) {
        RequestCreator requestCreator = null;
        // Unlike the other loaders, this one accepts a null path: the view is centred and the
        // caller's placeholder resource is loaded. Files and URLs are resized, centre-cropped and
        // show ic_placeholder while loading, and a pdf path loads the PDF icon resized. An empty
        // path sets the image icon directly and returns, since no request exists.
        if (path != null) {
            if (!path.endsWith("pdf")) {
                if (new File(path).exists()) {
                    requestCreator = Picasso.get().load(new File(path));
                } else {
                    if (!path.isEmpty()) {
                        requestCreator = Picasso.get().load(path);
                    } else {
                        imageView.setImageResource(R.drawable.ic_image_200);
                        return;
                    }
                }
                requestCreator.resize(width, height).centerCrop().placeholder(R.drawable.ic_placeholder);
            } else
                requestCreator = Picasso.get().load(R.drawable.ic_pdf_200).resize(width, height);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            requestCreator = Picasso.get().load(placeholder);
        }
        requestCreator.into(imageView);
    }

    /**
     * A null path leaves the view untouched; other paths load a 100 by 100 centre-cropped image
     * that bypasses the caches.
     */
    public void loadThumbnail(String path, ImageView imageView) {
        if (path != null)
            loadImageNoCache(path, imageView, 100, 100);
    }

    public void loadImageNoCache(String path, ImageView imageView, int width, int height) {
        // A null path returns without changing the view, so the view keeps whatever image it
        // showed before.
        if (path == null)
            return;
        if (!path.endsWith("pdf")) {
            if (new File(path).exists()) {
                Picasso.get().invalidate(path);
                // NO_CACHE on both the memory and network policies makes Picasso skip reading
                // those caches, so each call fetches and decodes the image again.
                Picasso.get().load(new File(path)).resize(width, height).centerCrop().networkPolicy(NetworkPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView);
            } else {
                if (!path.isEmpty()) {
                    Picasso.get().load(path).resize(width, height).centerCrop().networkPolicy(NetworkPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_CACHE).into(imageView);
                } else {
                    imageView.setImageResource(R.drawable.ic_image_200);
                }
            }
        } else
            imageView.setImageResource(R.drawable.ic_pdf_200);
    }

    /**
     * Same as loadImageNoCache, but without resizing or cropping and with ic_placeholder shown
     * until the image arrives.
     */
    public void loadImageNoCachePlaceholder(String path, ImageView imageView) {
        if (path == null)
            return;
        if (!path.endsWith("pdf")) {
            if (new File(path).exists()) {
                Picasso.get().invalidate(path);
                Picasso.get().load(new File(path)).networkPolicy(NetworkPolicy.NO_CACHE)
                        .memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.ic_placeholder).into(imageView);
            } else {
                if (!path.isEmpty()) {
                    Picasso.get().load(path).networkPolicy(NetworkPolicy.NO_CACHE)
                            .memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.drawable.ic_placeholder).into(imageView);
                } else {
                    imageView.setImageResource(R.drawable.ic_image_200);
                }
            }
        } else
            imageView.setImageResource(R.drawable.ic_pdf_200);
    }

    public Snackbar showSnackbarWithAction(View view, String text, int duration, int theme, int action) {
        // theme is applied as a background resource to the snackbar's view. The snackbar is shown
        // and then returned, so the caller can keep it, for example to dismiss it.
        Snackbar snackbar = Snackbar.make(view, text, duration);
        snackbar.getView().setBackgroundResource(theme);
        View.OnClickListener listener = null;
        // An action is attached only for these two hint string ids; any other action id gives a
        // snackbar without a button.
        if (action == R.string.hint_settings) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                }
            };
            snackbar.setAction(action, listener);
        } else if (action == R.string.hint_app) {
            listener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent();
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    // Opens this app's details page in system settings, found through a package:
                    // URI built from getPackageName(). Request code 100 keeps its result apart
                    // from the general settings screen's code 0.
                    startActivityForResult(intent, 100);
                }
            };
            snackbar.setAction(action, listener);
        }
        snackbar.show();
        return snackbar;
    }

    public void showSnackbar(View view, String text, int duration) {
        // Any exception from creating or showing the snackbar, such as for a view with no suitable
        // parent, is swallowed, so no snackbar appears instead of a crash.
        try {
            Snackbar snackbar = Snackbar.make(view, text, duration);
            snackbar.show();
        } catch (Exception e) {
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        try {
            // Only ACTION_DOWN and ACTION_UP are inspected; moves, cancels and pointer actions
            // pass straight through.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchDownX = event.getRawX();
                touchDownY = event.getRawY();
                touchDownTime = System.currentTimeMillis();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Down at (100,100) and up at (102,103) after 900 ms stays within 5 px, so it is a
                // click. Up at (100,160) after 300 ms moved but was short, so it is still a click.
                // Up at (100,160) after 800 ms is a potential scroll, and trackTouch is skipped.
                float upX = event.getRawX();
                float upY = event.getRawY();
                long upTime = System.currentTimeMillis();
                // a long touch that moved is treated as a scroll, anything else as a click
                if (!((Math.abs(touchDownX - upX) < 5) && (Math.abs(touchDownY - upY) < 5)) && ((upTime - touchDownTime) >= 700)) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("Track Type", "Debug");
                    jsonObject.put("Potential Scroll", "upX:" + touchDownX + "," + "upY" + ":" + touchDownY
                            + "," + "upTime:" + touchDownTime + "," + "time:" + MelrodexUtils.formatMillis(upTime, SmsConstants.dateTimeFormat));
                    jsonObject.put("Delta", "deltaX:" + Math.abs(touchDownX - upX) + "," + "deltaY:" + Math.abs(touchDownY - upY) +
                            "," + "deltaTime:" + (upTime - touchDownTime));
                } else {
                    // Tracking runs before super.dispatchTouchEvent, so views have not yet reacted
                    // to this ACTION_UP when the touched view is inspected.
                    trackTouch(event);
                }
            }
            // Both exits hand the event to the superclass, so an exception in the tracking code
            // still lets the event be dispatched.
            return super.dispatchTouchEvent(event);
        } catch (Exception e) {
        }
        return super.dispatchTouchEvent(event);
    }

    private void checkLocationService() {
        try {
            boolean isServiceRunning = false;
            SharedPreferences preferences = getSharedPreferences("pref_location_service", MODE_PRIVATE);
            // The default of true means nothing happens unless a trip has been recorded as
            // running; logout clears this file and so returns to the default.
            boolean isTripStopped = preferences.getBoolean("pref_key_is_trip_stop", true);
            if (!isTripStopped) {
                ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                // Compares the class names of running services with LocationService's; the restart
                // happens only when none matches.
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if ("com.melrodex.services.LocationService".equals(service.service.getClassName())) {
                        isServiceRunning = true;
                    }
                }
                if (!isServiceRunning) {
                    Intent serviceIntent = new Intent(this, LocationService.class);
                    serviceIntent.putExtra("restart", true);
                    startService(serviceIntent);
                    // Reads the customer id into a local rather than the field, so the log and the
                    // analytics event use the value currently in melrodex_pref.
                    String customerId = prefs.getString("melrodex-cid", "");
                    try {
                        // The trip log entry is keyed by trip id and customer id joined with an
                        // underscore, so trip "T1" and customer "C9" give "T1_C9". Logging
                        // failures are swallowed, so the delayed dialog is still scheduled.
                        MelrodexUtils.appendTripLog(this, preferences.getString("trip_id", "") + "_" + customerId, "Trying to restart service");
                        HashMap<String, String> event = new HashMap<String, String>();
                        event.put("userId", customerId);
                        event.put("eventTime", MelrodexUtils.formatMillis(System.currentTimeMillis(), SmsConstants.dateTimeFormat));
                        event.put("checkIfLocationServiceRunning", "true");
                        Analytics.logEvent("checkIfLocationServiceRunning", event);
                    } catch (Exception e) {
                    }
                    // The Handler uses the looper of the calling thread, here the main thread from
                    // onStart, and shows the non-cancelable dialog one second later; if showing
                    // fails, the exception is swallowed.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(EverythingDotMe.this);
                                dialog.setTitle("Please check GPS related permissions");
                                dialog.setMessage("The Expensa Auto Mileage feature was stopped by Android. We have restarted it for you but here are some permissions you can grant (if available) to avoid this in the future:\n1. Autostart\n2. Excessive background battery consumption\n3. Lock the application in recent tasks screen.");
                                dialog.setPositiveButton("Got it!", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.setCancelable(false);
                                dialog.show();
                            } catch (Exception e) {
                            }
                        }
                    }, 1000);
                }
            }
        } catch (Exception e) {
        }
    }
}
