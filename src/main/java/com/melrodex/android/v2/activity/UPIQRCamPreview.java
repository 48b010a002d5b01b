/*
 * Scans a QR code from the live camera preview or from a cropped gallery image, resolves it to a
 * merchant through a request, and opens the payment screen for that merchant. A bottom sheet
 * beneath the preview shows either recent transactions, loaded page by page through swipe refresh,
 * or merchant search results for a typed VPA. Every request reports back through onItemChanged,
 * keyed by type: 3 for a scanned code, 4 for a VPA search and 23 for a transactions page. The
 * flags barcodeProcessed, scanEnabled and busy decide whether a detection may start a lookup and
 * whether back may leave. onResume builds the camera source, surfaceCreated starts it once camera
 * permission is held, and onPause releases it.
 */
package com.melrodex.android.v2.activity;

import android.Manifest;
import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.LocationServices;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.snackbar.Snackbar;
import com.melrodex.android.v2.R;
import com.melrodex.android.v2.adapters.MerchantAdapter;
import com.melrodex.android.v2.adapters.RecentUpiAdapter;
import com.melrodex.framework.ui.EverythingDotMe;
import com.melrodex.framework.ui.widget.EmptySupportRecyclerView;
import com.melrodex.models.Pagination;
import com.melrodex.models.UPIMerchantModel;
import com.melrodex.models.UPITransactionsModel;
import com.melrodex.utils.AppParams;
import com.melrodex.utils.AppUtils;
import com.melrodex.utils.UiUtils;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import app.callbacks.ItemChangeListener;
import app.core.common.logging.AppLogger;
import app.category.ApiResponse;
import app.request.ScanQrRequest;
import app.request.SearchRequest;
import sms.parse.GeocodeTask;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class UPIQRCamPreview extends EverythingDotMe implements
        View.OnClickListener,
        RecentUpiAdapter.RecentUpiListener,
        ItemChangeListener,
        MerchantAdapter.MerchantSelectListener,
        SwipyRefreshLayout.OnRefreshListener,
        GeocodeTask.GeocodeCallback
{

    /**
     * Holder target for the CameraSource preview; it is also the parent view for the snackbar and
     * the view that shrinks in animateCloseAndFinish.
     */
    SurfaceView cameraSurface;
    /**
     * Recreated by each startScanTimer call and cancelled by stopTimer, so at most one hint timer
     * runs from this field at a time.
     */
    private Timer scanTimer;
    private TimerTask scanTimerTask;
    /**
     * torchOn mirrors the flash mode last applied by toggleTorch; busy is true from
     * fetchMerchantFromQr until the type-3 response, and while it is set back shows a wait toast
     * instead of leaving.
     */
    boolean torchOn = false, busy;
    /**
     * Latch that lets only one detection start a lookup; it is cleared again in onResume,
     * onScanFailed and the scan-again click.
     */
    boolean barcodeProcessed;
    /**
     * False until the sheet is first expanded, which triggers the first top refresh of recent
     * transactions; initViews resets it.
     */
    private boolean directionInitialized;
    private com.google.android.gms.vision.barcode.BarcodeDetector barcodeDetector;
    /**
     * Holds the start index, count and total for transaction paging; onRefresh sends it and the
     * type-23 response advances it.
     */
    private Pagination pagination;
    MerchantAdapter merchantAdapter;
    RecentUpiAdapter transactionsAdapter;
    RelativeLayout placeholderLayout;
    private SwipyRefreshLayout swipeRefresh;
    Button scanAgainButton, searchButton;
    /**
     * Text of the last snackbar shown, re-shown when the sheet collapses while restoreSnackbar is
     * set.
     */
    String errorMessage = "";
    /**
     * Custom error bar inflated once and inserted at index 0 of the snackbar layout; showSnackbar
     * writes each message into its tv_error view.
     */
    RelativeLayout errorBarLayout;
    Snackbar snackbar;
    RelativeLayout bottomSheetLayout;
    TextView headerText;
    ArrayList<UPIMerchantModel> merchants;
    RecyclerView merchantsView;
    EmptySupportRecyclerView recentTransactionsView;
    ArrayList<UPITransactionsModel> transactions;
    BottomSheetBehavior bottomSheetBehavior;
    ImageView closeButton, flashButton, galleryButton;
    EditText merchantIdInput;
    /**
     * Set only for a short time by chooseCameraPreviewSize and by toggleTorch, which fetches it
     * from the camera source through reflection.
     */
    Camera camera = null;
    private com.google.android.gms.vision.CameraSource cameraSource;
    private UPIMerchantModel selectedMerchant;
    /**
     * Built during construction on the main thread, so runnables posted from the timer thread run
     * on the UI thread and may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Cleared by onScanFailed so detections are ignored until the scan-again button sets it back.
     */
    boolean scanEnabled = true;
    /**
     * When true, the timer ticks still count but post no hint snackbar.
     */
    boolean suppressHints = false;

    /**
     * Snackbars are anchored to the bottom sheet so they sit above it; scanTicks counts timer
     * ticks, and only the first tick bypasses the check for a visible snackbar.
     */
    int snackbarAnchorId = R.id.bottom_sheet, scanTicks = 0;
    /**
     * Set after a snackbar is shown and by hideSnackBar(true); when set, collapsing the sheet
     * re-shows errorMessage.
     */
    boolean restoreSnackbar = false;

    /**
     * Only inflates the layout and wires the views; the camera is built later in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upi_qr_preview);
        initViews();
    }

    /**
     * Called after a type-4 response. The list views are hidden before showPlaceholder runs
     * because it only shows the placeholder when both lists are GONE.
     */
    private void showSearchResults() {
        headerText.setText(getString(R.string.search_results));
        recentTransactionsView.setVisibility(View.GONE);
        if (merchants.size() == 0) {
            merchantsView.setVisibility(View.GONE);
            showPlaceholder(getString(R.string.merchant_not_found), getString(R.string.check_merchant_vpa));
        } else {
            merchantsView.setVisibility(View.VISIBLE);
            placeholderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The order matters: the snackbar is dismissed without the restore flag, the sheet drops to
     * zero peek, and the slider and timer stop so no hint can appear over the progress overlay.
     */
    private void showProcessingUi() {
        Log.d("flow-showProcessingUi", "showProcessing called");
        hideSnackBar(false);
        resetBottomSheet();
        hideSliderAnimation();
        stopTimer();
        AppUtils.slideOutRight(flashButton, 200);
        AppUtils.slideOutRight(galleryButton, 200);
        scanAgainButton.setVisibility(View.GONE);
        showProgressBar(getString(R.string.message_fetching_merchant));
    }

    /**
     * Registering this as click listener makes the overlay clickable, so taps stop there instead
     * of reaching the views beneath; onClick has no branch for its id.
     */
    private void showProgressBar(String message) {
        Log.d("flow-showProgressBar", "called");
        RelativeLayout progressBar = findViewById(R.id.rl_progress);
        TextView pbText = progressBar.findViewById(R.id.tv_processing);
        pbText.setText(message);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setOnClickListener(this);
    }

    /**
     * Same pattern as showSearchResults: the merchants list is hidden first so an empty
     * transaction list can show the placeholder.
     */
    private void showRecentTransactions() {
        headerText.setText(getString(R.string.recent_transactions));
        merchantsView.setVisibility(View.GONE);
        if (transactions.size() == 0) {
            recentTransactionsView.setVisibility(View.GONE);
            showPlaceholder(getString(R.string.no_recent_transactions), getString(R.string.visible_once_transactions_made));
        } else {
            recentTransactionsView.setVisibility(View.VISIBLE);
            placeholderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The early return keeps the scanning line still while the scan-again button is visible after
     * a failed lookup.
     */
    private void startSliderAnimation() {
        if (scanAgainButton != null && scanAgainButton.getVisibility() == View.VISIBLE) return;
        ImageView slider = findViewById(R.id.iv_slider);
        slider.setVisibility(View.VISIBLE);
        // Moves the line vertically from the top of the parent to 65% of its height; with a 2000
        // px parent it travels from 0 to 1300 px and back, 1500 ms each way.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.ABSOLUTE,
                0, Animation.ABSOLUTE,
                0, Animation.RELATIVE_TO_PARENT,
                0f, Animation.RELATIVE_TO_PARENT,
                0.65f);
        animation.setDuration(1500);  // animation duration
        animation.setRepeatCount(Animation.INFINITE);  // animation repeat count
        animation.setRepeatMode(Animation.REVERSE);   // repeat animation (top to bottom, bottom to top)
        animation.setInterpolator(new AccelerateDecelerateInterpolator());
        slider.setAnimation(animation);
    }

    /**
     * stopTimer runs first so a restart never leaves an older timer running. Timer tasks run on a
     * background thread, so each tick only posts its work to mHandler.
     */
    private void startScanTimer() {
        stopTimer();
        scanTimer = new Timer();
        scanTimerTask = new TimerTask() {
            @Override
            public void run() {
                mHandler.post(new Runnable() {
                    public void run() {
                        // periodically remind the user to align the camera (or report missing network)
                        if (suppressHints == false && scanEnabled && (scanTicks == 0 || snackbar == null || snackbar.isShown() == false)) {
                            // The hint shows on the first tick, or on any later tick when no
                            // snackbar is visible; its text says there is no internet when
                            // AppUtils.isNetworkConnected reports false, and otherwise asks the
                            // user to align the camera.
                            Log.d("timer", scanTicks + "," + (snackbar == null ? "null" : (snackbar.isShown() == false)));
                            showSnackbar(snackbarAnchorId, !AppUtils.isNetworkConnected(UPIQRCamPreview.this) ?
                                    getString(R.string.no_internet_toast) : getString(R.string.qr_scan_align_camera),
                                    com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE);
                        }

                        // Incremented on every tick whether or not a hint was shown;
                        // startScanTimer does not reset it, so only the very first tick after the
                        // activity starts skips the visibility check.
                        scanTicks++;
                    }
                });
            }
        };
        // First tick after 10 seconds, then one every 10 seconds until stopTimer.
        scanTimer.schedule(scanTimerTask, 10000, 10000);
    }

    /**
     * Clears the running animation before hiding, so the line does not keep animating while
     * hidden.
     */
    private void hideSliderAnimation() {
        ImageView slider = findViewById(R.id.iv_slider);
        slider.clearAnimation();
        slider.setVisibility(View.GONE);
    }

    /**
     * A cancelled Timer cannot be scheduled again, which is why startScanTimer always creates a
     * new one.
     */
    private void stopTimer() {
        Log.d("stopTimer", "called");
        if (scanTimer != null) {
            scanTimer.cancel();
            scanTimer.purge();
        }
    }

    /**
     * Runs from onCreate and again after camera permission is granted, when the layout is
     * re-inflated, so every view lookup, listener and adapter is rebuilt each time.
     */
    @SuppressLint("WrongViewCast")
    private void initViews() {
        // Starts the last-location lookup that fills geo_code, dev_location and dev_ip in
        // AppParams.params.
        requestLocation();
        directionInitialized = false;
        pagination = new Pagination();
        cameraSurface = findViewById(R.id.surfaceView);
        closeButton = findViewById(R.id.iv_close);
        closeButton.setOnClickListener(this);
        flashButton = findViewById(R.id.iv_flash);
        flashButton.setOnClickListener(this);
        galleryButton = findViewById(R.id.iv_gallery);
        galleryButton.setOnClickListener(this);
        merchantIdInput = findViewById(R.id.et_merchant_id);
        merchantIdInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        scanAgainButton = findViewById(R.id.btn_scan_again);
        searchButton = findViewById(R.id.btn_search);
        placeholderLayout = findViewById(R.id.rl_placeholder);
        headerText = findViewById(R.id.tv_recent_head);
        scanAgainButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        // init the bottom sheet behaviour
        bottomSheetLayout = findViewById(R.id.bottom_sheet);
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetLayout);
        // The sheet starts collapsed with zero peek; half a second later showBottomSheetPeek
        // raises it to 150 dp.
        resetBottomSheet();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showBottomSheetPeek();
            }
        }, 500);

        // Runs after the peek step so the sheet is already collapsed, which showSnackbar needs
        // before it shows anything.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (AppUtils.isNetworkConnected(UPIQRCamPreview.this) == false)
                    showSnackbar(snackbarAnchorId, getString(R.string.no_internet_toast), com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE);
            }
        }, 1000);

        // Expanding the sheet or dragging it hides the snackbar with restore set, so a later
        // collapse brings the message back; collapsing also closes the keyboard and drops focus
        // from the VPA field.
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(View bottomSheet, int newState) {
                switch (newState) {
                    case BottomSheetBehavior.STATE_DRAGGING:
                        Log.d("sheetDragging", "called");
                        break;
                    case BottomSheetBehavior.STATE_EXPANDED:
                        // swipeRefresh is assigned further down in initViews; posting to it defers
                        // the first top refresh until after the layout pass.
                        swipeRefresh.post(new Runnable() {
                            @Override
                            public void run() {
                                // load recent transactions the first time the sheet is expanded
                                if (directionInitialized == false) {
                                    swipeRefresh.setDirection(SwipyRefreshLayoutDirection.TOP);
                                    UPIQRCamPreview.this.onRefresh(swipeRefresh.getDirection());
                                }
                                directionInitialized = true;
                            }
                        });
                        break;
                    // The return skips the hideSnackBar call below, so collapsing never dismisses
                    // the message it has just restored.
                    case BottomSheetBehavior.STATE_COLLAPSED: {
                        AppUtils.hideKeyboard(UPIQRCamPreview.this, merchantIdInput);
                        merchantIdInput.clearFocus();
                        if (restoreSnackbar && errorMessage.isEmpty() == false)
                            showSnackbar(snackbarAnchorId, errorMessage, com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE);
                    }
                    return;
                    default:
                        return;
                }
                // Reached only for dragging and expanded, the two cases that break out of the
                // switch.
                hideSnackBar(true);
            }

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {

            }
        });
        RelativeLayout.LayoutParams calculated = ((RelativeLayout.LayoutParams) flashButton.getLayoutParams());
        // Lifts the flash and gallery buttons by AppUtils.dpToPxByXdpi(100, this) pixels from
        // their laid-out position.
        flashButton.setY(flashButton.getY() - AppUtils.dpToPxByXdpi(100, this));
        galleryButton.setY(galleryButton.getY() - AppUtils.dpToPxByXdpi(100, this));

        // Focus hides the snackbar with restore set and expands the sheet after 200 ms; the search
        // button is enabled only while the field has focus.
        merchantIdInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    hideSnackBar(true);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                        }
                    }, 200);
                }
                setSearchEnabled(hasFocus);
            }
        });

        // The Done key starts the same VPA search as the search button.
        merchantIdInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    searchMerchantByVpa(merchantIdInput.getText().toString());
                    return true;
                }
                return false;
            }
        });

        merchantIdInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_DOWN returns true so that this listener also receives the matching UP;
                // because that skips the field's own handling, focus is requested by hand on UP.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // a tap on the clear icon at the right edge empties the field
                    if (merchantIdInput.getCompoundDrawables()[2] != null) {
                        // The hit zone is the drawable's width plus 50 px from the right edge:
                        // with a 60 px icon and a right edge at 1000, any rawX of 890 or more
                        // clears the field.
                        if (event.getRawX() >= (merchantIdInput.getRight() - merchantIdInput.getCompoundDrawables()[2].getBounds().width() - 50)) {
                            merchantIdInput.setText("");
                            showRecentTransactions();
                            return false;
                        }
                    }
                    merchantIdInput.requestFocus();
                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    return true;
                }
                return false;
            }
        });

        // Keeps the right-hand drawable, index 2 in getCompoundDrawables, present only while text
        // is non-empty, which is what the touch listener checks before testing for a tap on the
        // clear icon.
        merchantIdInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty())
                    merchantIdInput.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                else
                    merchantIdInput.setCompoundDrawablesWithIntrinsicBounds(null, null, androidx.core.content.ContextCompat.getDrawable(UPIQRCamPreview.this, R.drawable.cross_fill_2), null);
            }
        });

        // recent transactions
        transactions = UPITransactionsModel.randomInitializer(4, null, true);
        // The list starts with the entries from UPITransactionsModel.randomInitializer(4, null,
        // true), until the first type-23 response clears and replaces them.
        recentTransactionsView = findViewById(R.id.rv_recent_upi);
        recentTransactionsView.setLayoutManager(new LinearLayoutManager(this));
        transactionsAdapter = new RecentUpiAdapter(this, transactions, this);
        recentTransactionsView.setAdapter(transactionsAdapter);
        recentTransactionsView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // When findLastVisibleItemPosition() plus one reaches the loaded count and pagination reports more, the
                // next page is requested from the bottom.
                if (((LinearLayoutManager) recentTransactionsView.getLayoutManager()).findLastVisibleItemPosition() + 1 == transactions.size()) {
                    // The isRefreshing check keeps a second page request from starting while one
                    // is in flight; updateRefreshDirection stops refreshing when the response
                    // arrives.
                    if (pagination.isMore() && !swipeRefresh.isRefreshing()) {
                        swipeRefresh.setDirection(SwipyRefreshLayoutDirection.BOTTOM);
                        swipeRefresh.setRefreshing(true);
                        UPIQRCamPreview.this.onRefresh(swipeRefresh.getDirection());
                    }
                }
                if (transactions.size() > 1) {
                    ((LinearLayoutManager) recentTransactionsView.getLayoutManager()).findFirstVisibleItemPosition();
                }
            }
        });

        // Four colours cycle in the refresh spinner; pulls in either allowed direction call
        // onRefresh on this activity.
        swipeRefresh = findViewById(R.id.swipe_refresh);
        swipeRefresh.setColorSchemeResources(
                R.color.logo_pink,
                R.color.logo_blue,
                R.color.logo_orange,
                R.color.logo_green);
        swipeRefresh.setOnRefreshListener(this);

        // merchants
        merchantsView = findViewById(R.id.rv_merchants);
        merchantsView.setLayoutManager(new LinearLayoutManager(this));
        // The merchants list starts empty and hidden; searchMerchantByVpa and the type-4 response
        // fill it.
        merchants = new ArrayList<>();
        merchantAdapter = new MerchantAdapter(this, merchants, this);
        merchantsView.setAdapter(merchantAdapter);

        recentTransactionsView.setVisibility(View.VISIBLE);
        merchantsView.setVisibility(View.GONE);
        // Returning false leaves touches on the preview unconsumed.
        cameraSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });
    }

    /**
     * Runs on every onResume because onPause releases the camera source; each call builds a new
     * detector and source for the preview surface.
     */
    private void startCamera() {
        int[] size = chooseCameraPreviewSize();
        com.google.android.gms.vision.barcode.BarcodeDetector.Builder builder = new com.google.android.gms.vision.barcode.BarcodeDetector.Builder(this);
        builder.setBarcodeFormats(0);

        barcodeDetector = builder.build();
        com.google.android.gms.vision.CameraSource.Builder cameraBuilder = new com.google.android.gms.vision.CameraSource.Builder(this, barcodeDetector);
        // Passes the chosen size as size[1], size[0], the reverse of the width and height order in
        // which chooseCameraPreviewSize returns it.
        cameraBuilder.setRequestedPreviewSize(size[1], size[0]);
        cameraBuilder.setAutoFocusEnabled(true);
        cameraSource = cameraBuilder.build();
        cameraSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // The permission is checked when the surface exists. Without it, request code
                    // 201 leads to onRequestPermissionsResult; an IOException from start shows a
                    // generic error snackbar.
                    if (androidx.core.content.ContextCompat.checkSelfPermission(UPIQRCamPreview.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        cameraSource.start(cameraSurface.getHolder());
                        startSliderAnimation();
                        startScanTimer();
                    } else androidx.core.app.ActivityCompat.requestPermissions(UPIQRCamPreview.this,
                            new String[]{Manifest.permission.CAMERA},
                            201);
                } catch (IOException e) {
                    showSnackbar(snackbarAnchorId, getString(R.string.something_went_wrong), com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE);
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                Log.e("surface_changed", width + "," + height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Stops frame delivery when the surface goes away; onPause releases the source
                // itself.
                cameraSource.stop();
            }
        });
        // Every batch of detections goes to handleDetections with source 1, which switches to the
        // UI thread before touching views.
        barcodeDetector.setProcessor(new com.google.android.gms.vision.Detector.Processor<com.google.android.gms.vision.barcode.Barcode>() {
            @Override
            public void release() {

            }

            @Override
            public void receiveDetections(com.google.android.gms.vision.Detector.Detections<com.google.android.gms.vision.barcode.Barcode> detections) {
                SparseArray<com.google.android.gms.vision.barcode.Barcode> barcodes = detections.getDetectedItems();
                if (barcodes.size() > 0) {
                    Log.d("receiveDetections", barcodes.valueAt(0).displayValue + ", " + barcodes.valueAt(0).rawValue);
                }
                handleDetections(barcodes, 1);
            }
        });
    }

    /**
     * Colour and enabled state change together, so a disabled button always shows grey.
     */
    private void setSearchEnabled(final boolean enabled) {
        searchButton.setBackgroundColor(androidx.core.content.ContextCompat.getColor(this, enabled ? R.color.upi_lightest_blue_bg : R.color.disabled_grey));
        searchButton.setEnabled(enabled);
    }

    /**
     * Request type 3 returns through onItemChanged, which clears busy and undoes showProcessingUi.
     */
    private void fetchMerchantFromQr(String qrScannedValue) {
        Log.d("flow", "qrToMer called:" + qrScannedValue);
        showProcessingUi();
        busy = true;
        new ScanQrRequest(this, 3, qrScannedValue, null);
    }

    /**
     * Request code 12: a RESULT_OK from the payment screen finishes this activity in
     * onActivityResult. The amount extra is only added when non-empty, so merchant picks and scans
     * send none.
     */
    private void openPaymentActivity(String amount) {
        Intent i = new Intent(this, UPIPaymentActivity.class);
        i.putExtra("upi_merchant", selectedMerchant);
        if (!amount.isEmpty())
            i.putExtra("amount", amount);
        startActivityForResult(i, 12);
    }

    /**
     * An empty VPA only shows a toast. Otherwise the sheet switches to search results at once,
     * showing the ten entries from randomListInitializer until the type-4 response replaces them,
     * and the search button stays disabled until that response.
     */
    private void searchMerchantByVpa(String vpa) {
        if (vpa.isEmpty()) {
            Toast.makeText(this, getString(R.string.merchant_vpa_empty), Toast.LENGTH_SHORT).show();
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(merchantIdInput.getWindowToken(), 0);

            headerText.setText(getString(R.string.search_results));
            recentTransactionsView.setVisibility(View.GONE);
            merchantsView.setVisibility(View.VISIBLE);
            merchants.clear();
            merchants.addAll(UPIMerchantModel.randomListInitializer(10, true));
            merchantAdapter.notifyDataSetChanged();
            setSearchEnabled(false);
            placeholderLayout.setVisibility(View.GONE);
            // Request type 4 carries the VPA in place of a scanned value; its result comes back
            // through onItemChanged.
            ScanQrRequest searchRequest = new ScanQrRequest(UPIQRCamPreview.this, 4, null, vpa);
        }
    }

    /**
     * Without fine or coarse location permission the method returns at once, which also skips
     * storing dev_ip at the end.
     */
    private void requestLocation() {
        com.google.android.gms.location.FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        Task<Location> locationResult = fusedLocationProviderClient.getLastLocation();
        locationResult.addOnSuccessListener(UPIQRCamPreview.this, new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location loc) {
                // Got last known location. In some situations this can be null.
                if (loc != null) {
                    try {
                        // Stores latitude and longitude joined by a comma, for example 10.5 and
                        // 20.25 become "10.5,20.25"; the geocode result then comes back through
                        // onAddressResult.
                        AppParams.params.put("geo_code", loc.getLatitude() + "," + loc.getLongitude());
                        Log.d("onSucc", loc.getLatitude() + "," + loc.getLongitude());
                        GeocodeTask geocodeTask = new GeocodeTask(UPIQRCamPreview.this, false, UPIQRCamPreview.this, true);
                        geocodeTask.execute(loc.getLatitude() + "," + loc.getLongitude(), "0");
                    } catch (Exception e) {

                    }
                }
            }
        });
        locationResult.addOnFailureListener(this, new com.google.android.gms.tasks.OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("onFail", "loc null");
            }
        });
        // A JSONException while storing the IP is swallowed and the key is left unset.
        try {
            AppParams.params.put("dev_ip", AppUtils.getIpAddress());
        } catch (JSONException e) {
        }
    }

    /**
     * Posted so the peek change runs after layout; 150 dp of sheet shows while collapsed, with the
     * change animated.
     */
    private void showBottomSheetPeek() {
        bottomSheetLayout.post(new Runnable() {
            @Override
            public void run() {
                bottomSheetBehavior.setPeekHeight(AppUtils.dpToPxByDensity(150), true);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
    }


    /**
     * Does nothing unless both lists are hidden, so callers must set list visibility before
     * calling it.
     */
    private void showPlaceholder(String text1, String text2) {
        if (merchantsView.getVisibility() == View.GONE && recentTransactionsView.getVisibility() == View.GONE) {
            placeholderLayout.setVisibility(View.VISIBLE);
            TextView text = placeholderLayout.findViewById(R.id.tv_placeholder_1);
            text.setText(text1);
            text = placeholderLayout.findViewById(R.id.tv_placeholder_2);
            text.setText(text2);
        }
    }

    /**
     * Picks the tapped search result and opens payment with no amount.
     */
    @Override
    public void onMerchantSelected(int position) {
        selectedMerchant = merchants.get(position);
        selectedMerchant.setId(selectedMerchant.getId());
        selectedMerchant.setName(selectedMerchant.getName());
        selectedMerchant.setVpa(selectedMerchant.getVpa());
        selectedMerchant.setLogoUrl(selectedMerchant.getLogoUrl());
        openPaymentActivity("");
    }

    public void showSnackbar(final int layoutId, String message, final int duration) {
        // Snackbars appear only while bottomSheetBehavior.getState() reports STATE_COLLAPSED. At any
        // other time the message is dropped, and errorMessage is not updated.
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_COLLAPSED)
            return;
        // The snackbar is built once: its default text is hidden and the custom error bar takes
        // its place. Later calls reuse it, so layoutId only matters on the first call.
        if (snackbar == null) {
            snackbar = com.google.android.material.snackbar.Snackbar.make(cameraSurface, message, duration);
            snackbar.setAnchorView(layoutId);
            if (errorBarLayout == null)
                errorBarLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_upi_qr_error_bar, null);
            com.google.android.material.snackbar.Snackbar.SnackbarLayout snackLayout = (com.google.android.material.snackbar.Snackbar.SnackbarLayout) snackbar.getView();
            TextView snackText = snackLayout.findViewById(R.id.snackbar_text);
            snackText.setVisibility(View.INVISIBLE);
            snackLayout.setPadding(0, 0, 0, 0);
            snackLayout.addView(errorBarLayout, 0);
        }
        TextView snackText = errorBarLayout.findViewById(R.id.tv_error);
        snackText.setText(message);
        // Recorded so the bottom-sheet callback can show the same text again after a collapse.
        errorMessage = message;
        snackbar.setDuration(duration);
        snackbar.show();
        restoreSnackbar = true;
    }

    /**
     * A pull from the top reloads from index 0 with a count of at least 10 that also covers
     * everything already loaded: with 14 loaded it asks for 14, with 3 it asks for 10. A bottom
     * pull keeps the start index the last response set.
     */
    @Override
    public void onRefresh(final SwipyRefreshLayoutDirection direction) {
        if (direction == SwipyRefreshLayoutDirection.TOP) {
            pagination.setStartIndex(0);
            pagination.setCount(transactions.size() > 10 ? transactions.size() : 10);
        }
        // Request type 23 returns through onItemChanged, which updates the list and pagination.
        new SearchRequest(this, "upi_payment", pagination, 23);
    }

    /**
     * Callback of the GeocodeTask started in requestLocation; only the formatted address is
     * stored, and a JSONException is ignored.
     */
    @Override
    public void onAddressResult(String formatted, String unformatted, int zip) {
        try {
            AppParams.params.put("dev_location", formatted);
        } catch (JSONException e) {

        }
    }

    /**
     * Pays the merchant of a recent transaction again, with that transaction's amount passed as
     * text.
     */
    @Override
    public void onPayClicked(int position) {
        selectedMerchant = transactions.get(position).getMerchantModel();
        openPaymentActivity(String.valueOf(transactions.get(position).getAmount()));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            // The cropped image at the "file" path goes through a detector of its own (onPause
            // released the camera's) and the same handler as camera frames, tagged as source 2.
            if (data != null && data.hasExtra("file")) {
                String filePath = data.getStringExtra("file");
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 2;
                // The decode does not use the options built above, so the file is read at full
                // size.
                Bitmap bMap = BitmapFactory.decodeFile(filePath);
                com.google.android.gms.vision.Frame.Builder frameBuilder = new com.google.android.gms.vision.Frame.Builder();
                frameBuilder.setBitmap(bMap);
                com.google.android.gms.vision.Frame frame = frameBuilder.build();
                com.google.android.gms.vision.barcode.BarcodeDetector galleryDetector = new com.google.android.gms.vision.barcode.BarcodeDetector.Builder(this).setBarcodeFormats(0).build();
                SparseArray<com.google.android.gms.vision.barcode.Barcode> barcodes = galleryDetector.detect(frame);
                // The gallery detector is used for a single frame and released right after.
                galleryDetector.release();
                handleDetections(barcodes, 2);
            }
        } else if (requestCode == 12 && resultCode == Activity.RESULT_OK) {
            finish();
        }
    }

    /**
     * source is 1 for camera frames and 2 for a gallery image; only the gallery shows a toast when
     * nothing is found, since most camera frames hold no code.
     */
    private void handleDetections(SparseArray<com.google.android.gms.vision.barcode.Barcode> barcodes, int source) {
        if (barcodes.size() > 0) {
            String barcodeText = barcodes.valueAt(0).displayValue;
            // Only the first detected code is used, and its raw value must be non-empty.
            String value = barcodes.valueAt(0).rawValue;
            Log.d("flow", "barcodeRead, " + barcodeProcessed + "," + scanEnabled + "," + value);
            // barcodeProcessed is set before the UI post, so frames that arrive before
            // fetchMerchantFromQr runs are dropped; a disabled scan or an empty raw value starts
            // nothing.
            if (!barcodeProcessed && !value.isEmpty() && scanEnabled) {
                barcodeProcessed = true;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetchMerchantFromQr(value);
                    }
                });
            }
        } else {
            if (source == 2)
                Toast.makeText(UPIQRCamPreview.this, getString(R.string.no_qr_found), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the scan-again button and the sheet peek, then the error snackbar after 700 ms, once
     * the sheet has settled collapsed, as showSnackbar needs.
     */
    private void onScanFailed(final String errorMsg) {
        scanAgainButton.setVisibility(View.VISIBLE);
        showBottomSheetPeek();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showSnackbar(snackbarAnchorId, errorMsg, com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE);
            }
        }, 700);
        // Detections stay ignored until scan again re-enables them; barcodeProcessed is cleared so
        // the next allowed code can start a lookup.
        scanEnabled = false;
        barcodeProcessed = false;
    }

    /**
     * Back first collapses an expanded sheet. While a QR lookup is running it only shows a wait
     * toast.
     */
    @Override
    public void onBackPressed() {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            if (!busy) {
                animateCloseAndFinish(cameraSurface, 1f, .2f);
                super.onBackPressed();
            } else
                Toast.makeText(this, getString(R.string.please_wait), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches on the clicked view id: close, torch, gallery, scan again and search.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_close) {
            animateCloseAndFinish(cameraSurface, 1, .2f);
        } else if (view.getId() == R.id.iv_flash) {
            toggleTorch();
        } else if (view.getId() == R.id.iv_gallery) {
            // Request code 2 brings the cropped image back to onActivityResult; the id gets the
            // current millisecond time so each request differs.
            Intent i = new Intent(activity, ImageCropperActivity.class);
            i.putExtra("type", "image_bill");
            i.putExtra("id", "request" + AppUtils.nowMillis());
            activity.startActivityForResult(i, 2);
        } else if (view.getId() == R.id.btn_scan_again) {
            // Scanning is re-enabled at once, before the fade-out ends.
            scanEnabled = true;
            barcodeProcessed = false;
            scanAgainButton.animate().alpha(0.0f).setDuration(200).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The button must be GONE before startSliderAnimation, whose guard returns
                    // while it is visible; alpha is reset to 1 so it shows fully next time.
                    scanAgainButton.setVisibility(View.GONE);
                    scanAgainButton.setAlpha(1);
                    startSliderAnimation();
                    hideProcessingUi();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            Log.d("btnScanClick", "called");
            hideSnackBar(false);
        } else if (view.getId() == R.id.btn_search) {
            searchMerchantByVpa(merchantIdInput.getText().toString());
        }
    }

    /**
     * Reverses showProcessingUi apart from the slider, which only the scan-again click restarts;
     * it also restarts the hint timer.
     */
    private void hideProcessingUi() {
        Log.d("flow", "hideProcessing called");
        hideProgressBar();
        showBottomSheetPeek();
        AppUtils.slideInRight(flashButton, 200);
        AppUtils.slideInRight(galleryButton, 200);
        startScanTimer();
    }

    private void hideProgressBar() {
        Log.d("hideProgressBar", "called");
        RelativeLayout progressBar = findViewById(R.id.rl_progress);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The Camera is looked up on every toggle. torchOn flips only after setParameters succeeds, so
     * any exception leaves the flag and icon unchanged.
     */
    private void toggleTorch() {
        camera = findCameraField(cameraSource);
        if (camera != null) {
            try {
                Camera.Parameters params = camera.getParameters();
                params.setFlashMode(!torchOn ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(params);
                torchOn = !torchOn;
                if (torchOn)
                    flashButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.torch_on));
                else
                    flashButton.setImageDrawable(androidx.core.content.ContextCompat.getDrawable(this, R.drawable.torch_off));
            } catch (Exception e) {

            }
        }
    }

    // reads the camera instance held by the camera source through reflection
    private static Camera findCameraField(com.google.android.gms.vision.CameraSource cameraSrc) {
        // The first declared field of type Camera decides the result; null comes back if that
        // field holds null, if access fails, or if no such field exists.
        Field[] declaredFields = com.google.android.gms.vision.CameraSource.class.getDeclaredFields();

        for (Field field : declaredFields) {
            if (field.getType() == Camera.class) {
                field.setAccessible(true);
                try {
                    Camera camera = (Camera) field.get(cameraSrc);
                    if (camera != null)
                        return camera;
                    return null;
                } catch (IllegalAccessException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Returns {width, height} of a supported picture size of the back camera; if an exception is
     * thrown it falls back to {1080, 1920}.
     */
    private int[] chooseCameraPreviewSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;
        List<Camera.Size> previewSizes;
        int camId = 0;
        int numberOfCameras = Camera.getNumberOfCameras();
        if (numberOfCameras == 0) finish();
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // The loop keeps overwriting camId, so it ends at the highest-index back-facing camera, or
        // 0 if none faces back.
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                camId = i;
            }
        }
        try {
            // The Camera opened here is only queried and is released before the method returns.
            camera = Camera.open(camId);
            camera.setDisplayOrientation(90);
            Camera.Parameters parameters = camera.getParameters();
            List<String> supportedFocusModes = parameters.getSupportedFocusModes();
            // Continuous-picture focus is chosen when listed, otherwise the first supported mode;
            // the choice is also logged.
            if (supportedFocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                AppLogger.getInstance(this).log("UPI FocusModes found=" + supportedFocusModes.toString() +
                        ", settings continuous_picture", AppLogger.LogLevel.INFO, this);
            } else {
                AppLogger.getInstance(this).log("UPI FocusModes found=" + supportedFocusModes.toString() +
                        ", setting first available mode", AppLogger.LogLevel.INFO, this);
                if (supportedFocusModes.size() > 0)
                    parameters.setFocusMode(supportedFocusModes.get(0));
            }
            getStatusBarHeight();
            getActionBarHeight();
            // Picture sizes, not preview sizes, drive the choice.
            previewSizes = parameters.getSupportedPictureSizes();
            // sorting supported picture sizes in ascending order
            Collections.sort(previewSizes, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size o1, Camera.Size o2) {
                    // Sorts by width only, ascending; sizes with equal width keep no defined
                    // order.
                    return o1.width - o2.width;
                }
            });
            Camera.Size selectedSize = null;
            for (int i = 0; i < previewSizes.size(); i++) {
                // Takes the first size, the narrowest, that covers the screen in both width and
                // height and is not square. With a 1080x2340 screen and sizes 1920x1080,
                // 3264x2448, 4000x3000, the first fails on height and 3264x2448 is chosen.
                if (previewSizes.get(i).width >= screenWidth && previewSizes.get(i).height >= screenHeight
                        && previewSizes.get(i).width != previewSizes.get(i).height) {
                    selectedSize = previewSizes.get(i);
                    AppLogger.getInstance(this).log("supported size selected " + selectedSize.width + "," + selectedSize.height +
                            "- screenSize="+screenWidth+","+screenHeight, AppLogger.LogLevel.INFO, this);
                    break;
                }
            }
            if (selectedSize == null) {
                // When none fits, the widest size, last after sorting, is used.
                selectedSize = previewSizes.get(previewSizes.size() - 1);
                AppLogger.getInstance(this).log("UPI Last supported size selected " + selectedSize.width + "," + selectedSize.height, AppLogger.LogLevel.INFO, this);
            }
            return new int[]{selectedSize.width, selectedSize.height};
        } catch (Exception e) {
            AppLogger.getInstance(this).log("UPI supported size calculation exception: " + e.getMessage(), AppLogger.LogLevel.INFO, this);
        } finally {
            // The camera opened for querying is released on every path, so the CameraSource can
            // open it afterwards.
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
        return new int[]{1080, 1920};
    }

    /**
     * barcodeProcessed is cleared so that, after coming back from the payment screen without
     * success, a new scan can start a lookup.
     */
    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.ignore(UPIQRCamPreview.class.getSimpleName());
        startCamera();
        barcodeProcessed = false;
        Log.d("flow", "onResume: " + barcodeProcessed);
    }

    /**
     * Only CAMERA entries affect the result; if the arrays hold none, allPermitted stays true.
     * Denial shows a permission snackbar; a grant re-inflates the layout, reruns initViews, hides
     * any snackbar and raises the peek.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 201) {
            boolean allPermitted = true;
            for (int p = 0; p < permissions.length; p++) {
                if (permissions[p].equals(Manifest.permission.CAMERA)) {
                    allPermitted &= grantResults[p] == PackageManager.PERMISSION_GRANTED;
                }
            }
            if (!allPermitted) {
                showSnackbar(snackbarAnchorId, getString(R.string.message_permission_camera_qr), com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE);
            } else {
                setContentView(R.layout.activity_upi_qr_preview);
                initViews();
                hideSnackBar(false);
                showBottomSheetPeek();
            }
        }
    }

    /**
     * Posted like showBottomSheetPeek so it runs after layout; zero peek hides the sheet fully
     * while it is collapsed.
     */
    private void resetBottomSheet() {
        bottomSheetLayout.post(new Runnable() {
            @Override
            public void run() {
                bottomSheetBehavior.setPeekHeight(0, true);
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }
        });
    }

    /**
     * Scales the view around its centre from startScale to endScale over 200 ms; fillAfter keeps
     * it shrunk until finish runs in onAnimationEnd.
     */
    private void animateCloseAndFinish(View view, float startScale, float endScale) {
        hideSliderAnimation();
        resetBottomSheet();
        hideSnackBar(false);
        ScaleAnimation animate = new ScaleAnimation(
                startScale,
                endScale,
                startScale,
                endScale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animate.setDuration(200);
        animate.setFillAfter(true);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animate);
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Callers pass true when the sheet opens or the field takes focus, so a later collapse
     * re-shows the message, and false when a dismissal should stay.
     */
    public void hideSnackBar(boolean restore) {
        Log.d("hideSnackBar", "called");
        // The restore flag only changes when snackbar.isShown() is true. Otherwise the previous value is
        // kept.
        if (snackbar != null && snackbar.isShown() == true) {
            snackbar.dismiss();
            restoreSnackbar = restore;
        }
    }

    /**
     * Stops hint ticks while the activity is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopTimer();
    }

    /**
     * Releases the camera source, and any Camera still held, when the activity leaves the
     * foreground; onResume builds a new source.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (cameraSource != null)
            cameraSource.release();
        if (camera != null)
            camera.release();
    }

    /**
     * Dispatches on the request type that each request was built with: 3 from fetchMerchantFromQr,
     * 4 from searchMerchantByVpa, 23 from onRefresh.
     */
    @Override
    public void onItemChanged(Object object, int itemRequestType) {
        ApiResponse response = (ApiResponse) object;
        if (itemRequestType == 3) {
            if (response.getStatusCode() == 200) {
                selectedMerchant = UPIMerchantModel.createModel(response.getResponseBody());
                // A 200 whose body cannot be parsed into a merchant logs the body and closes the
                // activity.
                if (selectedMerchant == null) {
                    Toast.makeText(this, getString(R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    AppLogger.getInstance(this).log("QR scan response parse error:" + response.getResponseBody(), AppLogger.LogLevel.ERROR, this);
                    finish();
                } else
                    openPaymentActivity("");
            } else {
                // Any non-200 status goes to onScanFailed with the response message as snackbar
                // text.
                onScanFailed(response.getMessage());
            }
            Log.d("GET_QR", response.getMessage());
            // Runs after success and failure alike, so back works again and the processing overlay
            // always goes away.
            busy = false;
            hideProcessingUi();
        } else if (itemRequestType == 4) {
            // A parsed merchant becomes the single search result; a parse failure finishes and
            // returns early, skipping the list refresh below.
            if (response.getStatusCode() == 200) {
                selectedMerchant = UPIMerchantModel.createModel(response.getResponseBody());
                if (selectedMerchant == null) {
                    Toast.makeText(this, getString(com.melrodex.android.v2.R.string.something_went_wrong), Toast.LENGTH_SHORT).show();
                    AppLogger.getInstance(this).log("VPA response parse error:" + response.getResponseBody(), AppLogger.LogLevel.ERROR, this);
                    finish();
                    return;
                }
                merchants.clear();
                merchants.add(selectedMerchant);
            } else {
                Toast.makeText(this, response.getMessage(), Toast.LENGTH_SHORT).show();
                // On failure the list is emptied, so showSearchResults shows the
                // merchant-not-found placeholder.
                merchants.clear();
            }
            merchantAdapter.notifyDataSetChanged();
            showSearchResults();
            setSearchEnabled(true);
        } else if (itemRequestType == 23) {
            if (response.getStatusCode() == 200) {
                try {
                    JSONObject jsonResponse = new JSONObject(response.getResponseBody());
                    // count is read as a string and parsed to int; a non-numeric value would throw
                    // NumberFormatException, which the JSONException catch below does not cover.
                    int count = Integer.parseInt(jsonResponse.getString("count"));
                    pagination.setTotal(count);
                    if (count == 0)
                        showPlaceholder(getString(R.string.no_recent_transactions), getString(R.string.visible_once_transactions_made));
                    // A start index of 0 means a refresh from the top, so earlier rows are dropped
                    // before the new page is appended.
                    if (pagination.getStartIndex() == 0) transactions.clear();
                    ArrayList<UPITransactionsModel> temp = UPITransactionsModel.upiTransactionsModelsParser(jsonResponse.getJSONArray("result").toString());
                    transactions.addAll(temp);
                    transactionsAdapter.notifyDataSetChanged();
                    // The next bottom pull starts after the last loaded row: after a first page of
                    // 10 rows the start index becomes 10.
                    pagination.setStartIndex(transactions.size());
                    showRecentTransactions();
                } catch (JSONException e) {

                }
            }
            // Runs for every type-23 response, including failures, so the spinner always stops.
            updateRefreshDirection();
        }
    }

    /**
     * Stops the spinner; bottom pulls are allowed only while pagination reports more pages,
     * otherwise only a top refresh is possible.
     */
    public void updateRefreshDirection() {
        swipeRefresh.setRefreshing(false);
        swipeRefresh.setDirection(pagination.isMore() ? SwipyRefreshLayoutDirection.BOTH : SwipyRefreshLayoutDirection.TOP);
    }
}
