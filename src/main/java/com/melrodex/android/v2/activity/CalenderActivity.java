/*
 * Runs a calendar screen that keeps three views in step: the CalendarPickerView, an events tab and
 * an expenses tab, with the app-bar title showing the current selection. Each selection change
 * flows from the picker's listeners into ensureAccountAndFetch, which either asks the user for an
 * account or starts a CalendarEventsTask. That task reports back through onEventsLoaded. The same
 * change also rebuilds a JSON date filter and pushes it to the expense fragment. The token stored
 * on MelrodexApplication is the shared state deciding whether a fetch happens. Runtime permissions
 * and account choice arrive through the request codes 101, 7, 8 and 1, and each path ends in
 * ensureAccountAndFetch once access is granted.
 */
package com.melrodex.android.v2.activity;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.melrodex.android.v2.MelrodexApplication;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.TabPagerAdapter;
import com.melrodex.android.v2.fragments.ExpenseListFragment;
import com.melrodex.android.v2.fragments.EventsFragment;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.models.EventsModels;
import com.melrodex.utils.AppBarStateChangeListener;
import com.melrodex.utils.CalendarEventsTask;
import com.melrodex.utils.CalendarPickerView;
import com.melrodex.utils.MelrodexUtils;
import com.melrodex.utils.MonthDescriptor;
import com.melrodex.utils.UiUtils;
import app.callbacks.EventsListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Shows a month calendar with a tab of calendar events and a tab of expenses for the selected day
 * or range. Events are fetched only once an auth token is stored on MelrodexApplication.
 */
public class CalenderActivity extends EverythingDotMe implements EventsListener {
    /**
     * Assigned in onCreate before setupTabs runs, because setupTabs installs the adapter on it;
     * the tab lookups in the listeners read fragments back through its adapter.
     */
    private ViewPager viewPager;
    private TabLayout tabLayout;
    /**
     * Mirrors whether the app bar is open; starts true and is flipped by the offset listener and
     * by the expand menu item, and onCreateOptionsMenu reads it to pick the arrow icon.
     */
    private boolean appBarExpanded = true;


    /**
     * The picker whose selected dates feed both the events fetch and the expense filter; null
     * until findViewById in onCreate, which getSelectedDateStrings guards against.
     */
    CalendarPickerView calendarView;
    /**
     * allEvents holds the latest result of any fetch and drives date highlighting; dayEvents holds
     * only the results of day-view fetches and is the list handed to EventsFragment.
     */
    ArrayList<EventsModels> allEvents, dayEvents;
    /**
     * Listened to for collapse and expand, and driven from the expand menu item.
     */
    AppBarLayout appBarLayout;
    /**
     * Toggles the picker between SINGLE and RANGE selection.
     */
    Switch rangeSwitch;

    /**
     * Every day-view event fetch in this activity goes through here with the stored token and a
     * list of "dd MMM yyyy" date strings.
     */
    private void fetchEvents(String token, ArrayList<String> dates) {
        // The true flag separates these fetches from the month-wide refreshes, which pass false.
        new CalendarEventsTask(this, dates, token, true).execute((Void) null);
    }

    /**
     * Entry point for every user-driven fetch: with no usable token it launches the system account
     * chooser, whose reply comes back in onActivityResult under request code 1; otherwise it
     * fetches for the current selection at once.
     */
    private void ensureAccountAndFetch() {
        // A null token and an empty token are treated alike, so both send the user to the chooser.
        if (((MelrodexApplication) getApplication()).getAuthToken() == null || ((MelrodexApplication) getApplication()).getAuthToken().isEmpty()) {
            // Only accounts of type "com.google" are offered, and the chooser is not forced when a
            // single account exists because alwaysPromptForAccount is false.
            Intent intent = AccountManager.newChooseAccountIntent(null, null,
                    new String[]{"com.google"}, false, null, null, null, null);
            startActivityForResult(intent, 1);
        } else
            fetchEvents(((MelrodexApplication) getApplication()).getAuthToken(), getSelectedDateStrings());
    }

    /**
     * Month-wide background refresh used when the visible month changes; unlike
     * ensureAccountAndFetch it never prompts and simply does nothing while no token is stored.
     */
    private void refreshEvents(ArrayList<String> dates) {
        if (((MelrodexApplication) getApplication()).getAuthToken() != null && !((MelrodexApplication) getApplication()).getAuthToken().isEmpty())
            new CalendarEventsTask(this, dates, ((MelrodexApplication) getApplication()).getAuthToken(), false).execute((Void) null);
    }


    /**
     * Requests only the permissions not yet granted, out of READ_CALENDAR and GET_ACCOUNTS; when
     * both are already held it skips the dialog and goes straight to ensureAccountAndFetch.
     */
    private void requestCalendarPermissions() {
        String[] permissions;
        ArrayList<String> permList = new ArrayList<>(2);
        // Each missing permission is added separately, so the array holds zero, one or two
        // entries; onRequestPermissionsResult walks them by name, not by position.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            permList.add(Manifest.permission.READ_CALENDAR);
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            permList.add(Manifest.permission.GET_ACCOUNTS);
        }
        permissions = new String[permList.size()];
        permissions = permList.toArray(permissions);
        // The array is never null here, so the length check alone decides between asking for
        // permissions and fetching.
        if (permissions != null && permissions.length > 0)
            ActivityCompat.requestPermissions(this, permissions, 101);
        else ensureAccountAndFetch();
    }

    /**
     * Callback from CalendarEventsTask. allEvents is replaced wholesale and each event's date is
     * highlighted on the picker. Day-view results are also copied into dayEvents, and the events
     * tab is told to redraw.
     */
    @Override
    public void onEventsLoaded(ArrayList<EventsModels> events, boolean dayViewMode) {
        // Clearing first means allEvents reflects only the most recent fetch, not an accumulation
        // of months.
        allEvents.clear();
        allEvents.addAll(events);

        // Event dates are parsed with the pattern "dd MM yyyy", which differs from the "dd MMM
        // yyyy" strings sent to the task.
        for (int i = 0; i < allEvents.size(); i++) {
            calendarView.highlightDate(MelrodexUtils.parseDateStrict(allEvents.get(i).getDate(), "dd MM yyyy"));
        }
        if (dayViewMode) {
            // The list is emptied and refilled in place rather than reassigned, so the same object
            // passed to EventsFragment.newInstance in setupTabs is the one that changes.
            dayEvents.clear();
            dayEvents.addAll(events);
            // Position 0 of the adapter is the EventsFragment added first in setupTabs; the cast
            // depends on that order.
            if (((TabPagerAdapter) viewPager.getAdapter()).getItem(0) != null)
                ((EventsFragment) ((TabPagerAdapter) viewPager.getAdapter()).getItem(0)).refresh();
        }


    }

    /**
     * Receives the account chooser's result. The chosen account name is both used for the fetch
     * and stored as the application's token, so later calls to ensureAccountAndFetch skip the
     * chooser.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1) {
            // A null intent leaves the token unset, so the next selection opens the chooser again.
            if (data != null) {

                // "authAccount" is the standard AccountManager account-name extra; when absent,
                // the literal "NONE" is used and stored.
                String accountName = "NONE";
                if (data.getExtras().getString("authAccount") != null) {
                    accountName = data.getExtras().getString("authAccount");
                }
                // The fetch receives the name directly, so it does not depend on setAuthToken
                // having run first.
                fetchEvents(accountName,
                        getSelectedDateStrings());
                ((MelrodexApplication) getApplication()).setAuthToken(accountName);
            }
        }
    }

    /**
     * While the expense tab is in selection mode, back clears the selection and restores its
     * create layout instead of leaving the screen. The fragment manager's list position 1 is
     * assumed to hold the ExpenseListFragment.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getFragments().get(1) != null && ((ExpenseListFragment) getSupportFragmentManager().getFragments().get(1)).selectionMode) {
            ((ExpenseListFragment) getSupportFragmentManager().getFragments().get(1)).clearSelection();
            ((ExpenseListFragment) getSupportFragmentManager().getFragments().get(1)).showCreateLayout();
        } else
            super.onBackPressed();

    }

    /**
     * Wires the picker, tabs, switch, scroll and app-bar listeners. It also starts a permission
     * check and refreshes the current month's events.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calender);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both lists must exist before setupTabs, which hands dayEvents to the events fragment.
        allEvents = new ArrayList<>();
        dayEvents = new ArrayList<>();
        calendarView = findViewById(R.id.calendar_view);
        LinearLayout calendarContainer = findViewById(R.id.ll_calendar);
        rangeSwitch = (Switch) findViewById(R.id.switch_date);
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Runs before the picker's range and selection are set up below, so a fetch triggered here
        // sees whatever the picker holds at that moment.
        requestCalendarPermissions();
        appBarLayout = findViewById(R.id.appBar);
        // Builds the initial expense query through buildTransactionFilter, also before the picker
        // has a selection.
        setupTabs();


        // The picker spans ten years back to ten years ahead of the current moment.
        Calendar nextYear = Calendar.getInstance();
        nextYear.add(Calendar.YEAR, 10);

        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -10);


        ArrayList<Integer> dates = new ArrayList<>();


        CalendarPickerView.SelectionBuilder builder = calendarView.initRange(lastYear.getTime(), nextYear.getTime());
        // Starts in single-day mode with today selected, matching the switch's unchecked handling
        // and the title set next.
        builder.setMode(CalendarPickerView.SelectionMode.SINGLE);
        builder.setSelectedDate(new Date());
        getSupportActionBar().setTitle(MelrodexUtils.formatDate(new Date(), "dd MMM yyyy"));

        // Starts with an empty highlight list; highlights are added later from onEventsLoaded.
        calendarView.setHighlightedDates(dates);
        // Fires for each tapped day; it only acts in SINGLE mode, so taps made while a range is
        // being built leave the title and data alone.
        calendarView.setOnDateSelectedListener(new CalendarPickerView.DateSelectedListener() {
            @Override
            public void onDateSelected(Date date) {
                // Updates the title to the day, fetches that day's events, then re-filters
                // expenses. The expense step is skipped if the adapter has no fragment at position
                // 1.
                if (calendarView.getSelectionMode() == CalendarPickerView.SelectionMode.SINGLE) {
                    getSupportActionBar().setTitle(MelrodexUtils.formatMillis(date.getTime(), "dd MMM yyyy"));
                    ensureAccountAndFetch();
                    if (((TabPagerAdapter) viewPager.getAdapter()).getItem(1) != null)
                        ((ExpenseListFragment) ((TabPagerAdapter) viewPager.getAdapter()).getItem(1)).applyQuery(buildTransactionFilter());
                }
            }

            @Override
            public void onDateUnselected(Date date) {

            }
        });
        // Handles completed ranges.
        calendarView.setOnDateRangeSelectedListener(new CalendarPickerView.DateRangeSelectedListener() {
            @Override
            public void onDateRangeSelected(List<Date> dates) {
                // It waits until the range covers more than one selected date, so a range whose
                // first endpoint alone is selected does nothing yet.
                if (calendarView.getSelectionMode() == CalendarPickerView.SelectionMode.RANGE && getSelectedDateStrings().size() > 1) {

                    // The title joins the first and last selected dates with "-", so a three-day
                    // range shows its first and third day.
                    String title = MelrodexUtils.formatMillis(calendarView.getSelectedDates().get(0).getTime(), "dd MMM yyyy") + "-" + MelrodexUtils.formatMillis(calendarView.getSelectedDates().get(calendarView.getSelectedDates().size() - 1).getTime(), "dd MMM yyyy");

                    getSupportActionBar().setTitle(title);
                    ensureAccountAndFetch();
                    if (((TabPagerAdapter) viewPager.getAdapter()).getItem(1) != null)
                        ((ExpenseListFragment) ((TabPagerAdapter) viewPager.getAdapter()).getItem(1)).applyQuery(buildTransactionFilter());
                }
            }
        });
        // Checked switches to range selection. Unchecked returns to single selection, reselects
        // today and resets the title, so the screen never stays on a stale range.
        rangeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    calendarView.setSelectionMode(CalendarPickerView.SelectionMode.RANGE);
                else {
                    calendarView.setSelectionMode(CalendarPickerView.SelectionMode.SINGLE);
                    calendarView.selectDate(new Date());
                    getSupportActionBar().setTitle(MelrodexUtils.formatMillis(new Date().getTime(), "dd MMM yyyy"));
                }
            }
        });
        // Seeds the events with the whole current month: the first string is built as
        // "01/month/year" with the zero-based Calendar.MONTH raised by one, and the second is the
        // month's last day in "dd MMM yyyy".
        Calendar cal = Calendar.getInstance();
        ArrayList<String> dates1 = new ArrayList<>();
        dates1.add(MelrodexUtils.reformatDateStrings("01/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR), null, null));
        dates1.add(MelrodexUtils.formatDate(MelrodexUtils.lastDayOfMonth(cal.get(Calendar.MONTH), cal.get(Calendar.YEAR)), "dd MMM yyyy"));
        // Does nothing until a token exists, so a first launch without an account shows no
        // highlights here.
        refreshEvents(dates1);
        // When scrolling stops, the month whose row is first fully visible is refreshed the same
        // way as the current month above.
        calendarView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView,
                        newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // -1 means no row is fully visible, for example mid-layout, and the refresh is
                    // skipped rather than indexing months with it.
                    if (((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition() != -1) {
                        MonthDescriptor descriptor = calendarView.months.get(((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
                        descriptor.getMonth();
                        ArrayList<String> dates = new ArrayList<>();
                        // descriptor.getMonth() is zero-based like Calendar.MONTH, hence the +1 in
                        // the "01/.../..." string only.
                        dates.add(MelrodexUtils.reformatDateStrings("01/" + (descriptor.getMonth() + 1) + "/" + descriptor.getYear(), null, null));
                        dates.add(MelrodexUtils.formatDate(MelrodexUtils.lastDayOfMonth(descriptor.getMonth(), descriptor.getYear()), "dd MMM yyyy"));
                        refreshEvents(dates);
                    }
                }
            }


            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView,
                        dx,
                        dy);
            }
        });
        // Only fully collapsed or fully expanded states update the flag; any other state leaves it
        // unchanged. invalidateOptionsMenu makes onCreateOptionsMenu run again to swap the arrow.
        appBarLayout.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, State state) {
                if (state == State.COLLAPSED) {
                    appBarExpanded = false;
                    invalidateOptionsMenu();
                } else if (state == State.EXPANDED) {
                    appBarExpanded = true;
                    invalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * Builds the expense query as a JSON object under the key "7" holding a "from" and a "to"
     * string. Each bound is a "year-month-day 18:30:00" stamp with no zero padding. Any exception
     * is swallowed, leaving "{}" or a partly filled object.
     */
    private String buildTransactionFilter() {
        JSONObject jsonObject = new JSONObject();
        try {

            Calendar cal = Calendar.getInstance();
            JSONObject date = new JSONObject();
            // getSelectedDateStrings is used only for its size here; the bounds themselves come
            // from the picker's Date objects.
            if (getSelectedDateStrings().size() > 0) {
                // One day D gives "to" on D and "from" on the day before. For example,
                // Calendar.MONTH 2 and day 5 produce "to" "...-3-5 18:30:00" and "from" "...-3-4
                // 18:30:00".
                if (getSelectedDateStrings().size() == 1) {


                    cal.setTime(calendarView.getSelectedDates().get(0));
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    int monthOfYear = cal.get(Calendar.MONTH);
                    int year = cal.get(Calendar.YEAR);
                    date.put("to", year + "-" + (monthOfYear + 1) + "-" + day + " 18:30:00");

                    // previousDay supplies the lower bound, so the window runs from the prior
                    // day's 18:30:00 to this day's 18:30:00.
                    cal.setTime(MelrodexUtils.previousDay(calendarView.getSelectedDates().get(0)));
                    day = cal.get(Calendar.DAY_OF_MONTH);
                    monthOfYear = cal.get(Calendar.MONTH);
                    year = cal.get(Calendar.YEAR);
                    date.put("from", year + "-" + (monthOfYear + 1) + "-" + day + " 18:30:00");

                } else {
                    // For a range, "from" is the day before the first selected date and "to" is
                    // the last selected date, both at 18:30:00.
                    cal.setTime(MelrodexUtils.previousDay(calendarView.getSelectedDates().get(0)));
                    int day = cal.get(Calendar.DAY_OF_MONTH);
                    int monthOfYear = cal.get(Calendar.MONTH);
                    int year = cal.get(Calendar.YEAR);
                    date.put("from", year + "-" + (monthOfYear + 1) + "-" + day + " 18:30:00");

                    cal.setTime(calendarView.getSelectedDates().get(calendarView.getSelectedDates().size() - 1));
                    day = cal.get(Calendar.DAY_OF_MONTH);
                    monthOfYear = cal.get(Calendar.MONTH);
                    year = cal.get(Calendar.YEAR);
                    date.put("to", year + "-" + (monthOfYear + 1) + "-" + day + " 18:30:00");
                }
            } else {

                // With nothing selected, the window falls back to the same one-day shape around
                // today, computed from a fresh Calendar.
                int day = cal.get(Calendar.DAY_OF_MONTH);
                int monthOfYear = cal.get(Calendar.MONTH);
                int year = cal.get(Calendar.YEAR);
                date.put("to", year + "-" + (monthOfYear + 1) + "-" + day + " 18:30:00");
                cal.setTime(MelrodexUtils.previousDay(new Date()));
                day = cal.get(Calendar.DAY_OF_MONTH);
                monthOfYear = cal.get(Calendar.MONTH);
                year = cal.get(Calendar.YEAR);
                date.put("from", year + "-" + (monthOfYear + 1) + "-" + day + " 18:30:00");


            }
            jsonObject.put("7", date);
        } catch (Exception e) {
        }
        // Returned as a string because both ExpenseListFragment.newInstanceForQuery and applyQuery
        // take it in that form.
        return jsonObject.toString();
    }

    /**
     * Formats every selected date as "dd MMM yyyy" in the picker's order; returns an empty list
     * when the picker is not yet bound, which callers treat as no selection.
     */
    private ArrayList<String> getSelectedDateStrings() {
        ArrayList<String> dates = new ArrayList<>();
        if (calendarView != null) {
            for (int i = 0; i < calendarView.getSelectedDates().size(); i++) {

                dates.add(MelrodexUtils.formatMillis(calendarView.getSelectedDates().get(i).getTime(), "dd MMM yyyy"));
            }
        }
        return dates;

    }

    /**
     * Creates the two-tab adapter only on the first call and afterwards just notifies it of
     * changes. Events must be added first and expenses second, because other methods reach them by
     * positions 0 and 1.
     */
    private void setupTabs() {

        if (tabsAdapter == null) {
            tabsAdapter = new TabPagerAdapter(getSupportFragmentManager());
            // The events fragment gets dayEvents, which onEventsLoaded refills before calling
            // refresh.
            tabsAdapter.addFragment(EventsFragment.newInstance(dayEvents), null);
            tabsAdapter.addFragment(ExpenseListFragment.newInstanceForQuery("transaction", buildTransactionFilter(), false), null);
            // A limit of 2 keeps both pages alive, so position 1 stays available for applyQuery
            // when the user is on the events tab.
            viewPager.setOffscreenPageLimit(2);
            viewPager.setAdapter(tabsAdapter);
            tabLayout = (TabLayout) findViewById(R.id.tabs_dashboard);
            tabLayout.setupWithViewPager(viewPager);
            tabLayout.getTabAt(0).setIcon(R.drawable.ic_calendar);
            tabLayout.getTabAt(1).setIcon(R.drawable.home_expense);
        } else {
            tabsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Null until setupTabs first runs; that null check is what keeps a second call from adding
     * duplicate fragments.
     */
    private TabPagerAdapter tabsAdapter;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_calender, menu);

        MenuItem item = menu.findItem(R.id.action_expand);
        // A collapsed bar shows the drop-down arrow and an expanded one shows the drop-up arrow.
        item.setIcon(!appBarExpanded ? R.drawable.ic_arrow_drop_down_white_24dp : R.drawable.ic_arrow_drop_up_white_24dp);

        return true;
    }

    /**
     * The expand item flips the flag, drives the app bar to match and redraws the menu. Every
     * item, including this one, still goes on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_expand) {
            // Toggled locally rather than read from the bar, so the offset listener later confirms
            // the same value once the animation ends.
            appBarExpanded = !appBarExpanded;
            appBarLayout.setExpanded(appBarExpanded);
            invalidateOptionsMenu();

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the batch request 101 and the single re-requests 7 for READ_CALENDAR and 8 for
     * GET_ACCOUNTS. Each grant path ends in ensureAccountAndFetch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 101) {

            // Counts granted entries among those requested. A fetch runs only when the count
            // equals the array length, so one denial blocks it; empty arrays give 0 == 0 and also
            // fetch.
            int permissionCount = 0;
            for (int i = 0; i < permissions.length; i++) {

                if (permissions[i].equals(Manifest.permission.READ_CALENDAR)) {

                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        // When a rationale is due, the snackbar's OK button re-requests just this
                        // permission under code 7; otherwise the base class's snackbar helper is
                        // shown with the hint_app action.
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.READ_CALENDAR)) {
                            final Snackbar snackbar = Snackbar.make(viewPager, "Read calender task is required to create expense on calender tasks",
                                    Snackbar.LENGTH_INDEFINITE);
                            snackbar.getView().setBackgroundResource(R.color.error_color);
                            snackbar.setAction(R.string.action_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityCompat.requestPermissions(CalenderActivity.this, new String[]{Manifest.permission.READ_CALENDAR},
                                            7);
                                }
                            });
                            snackbar.show();
                        } else
                            showSnackbarWithAction(viewPager, "Read calender task is required to create expense on calender tasks"
                                    , Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);
                    } else permissionCount++;
                } else if (permissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
                    // Same pattern for GET_ACCOUNTS, re-requested under code 8.
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                                Manifest.permission.GET_ACCOUNTS)) {
                            final Snackbar snackbar = Snackbar.make(viewPager, "Get accounts permission needed",
                                    Snackbar.LENGTH_INDEFINITE);
                            snackbar.getView().setBackgroundResource(R.color.error_color);
                            snackbar.setAction(R.string.action_ok, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    ActivityCompat.requestPermissions(CalenderActivity.this, new String[]{Manifest.permission.GET_ACCOUNTS},
                                            8);
                                }
                            });
                            snackbar.show();
                        } else
                            showSnackbarWithAction(viewPager, "Get accounts permission needed"
                                    , Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);
                    } else permissionCount++;
                }

            }
            if (permissionCount == permissions.length) {
                ensureAccountAndFetch();

            }
        }
        // A granted GET_ACCOUNTS re-request fetches; a denial here shows nothing further.
        if (requestCode == 8 && permissions.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            ensureAccountAndFetch();
        }
        // An interrupted request delivers empty arrays
        if (requestCode == 7 && permissions.length > 0) {
            // A denied READ_CALENDAR re-request repeats the batch handling, offering the code-7
            // request again, so the user can be asked until granted or permanently refused.
            if (permissions[0].equals(Manifest.permission.READ_CALENDAR)) {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_CALENDAR)) {
                        final Snackbar snackbar = Snackbar.make(viewPager, "Read calender task is required to create expense on calender tasks",
                                Snackbar.LENGTH_INDEFINITE);
                        snackbar.getView().setBackgroundResource(R.color.error_color);
                        snackbar.setAction(R.string.action_ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(CalenderActivity.this, new String[]{Manifest.permission.READ_CALENDAR},
                                        7);
                            }
                        });
                        snackbar.show();
                    } else
                        showSnackbarWithAction(viewPager, "Read calender task is required to create expense on calender tasks"
                                , Snackbar.LENGTH_INDEFINITE, R.color.error_color, R.string.hint_app);

                } else
                    ensureAccountAndFetch();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the simple class name, "CalenderActivity", on every resume.
        UiUtils.ignore(CalenderActivity.class.getSimpleName());
    }
}
