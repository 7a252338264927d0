/*
 * Runs the signed-in main screen: it loads the customer, the virtual card, and the organization
 * with its locations and devices into the shared Session, then fills the drawer header and opens a
 * screen. The device id from getFirebaseId must arrive first, because getPersonalInfo needs it to
 * fetch the card. The fetches run as Command callbacks that share loadingRefCount and the stored
 * error, so only the last one to finish shows the header or the error. Results that finish while
 * the activity is stopped are held until onResume. The floating button opens a camera dialog where
 * CameraX frames go to an ML Kit QR scanner, and a matching code is sent with the virtual card id
 * to request device access.
 */
package com.dralenia.android.tasystem.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.dralenia.android.tasystem.R;
import com.dralenia.android.tasystem.activity.component.BaseFragment;
import com.dralenia.android.tasystem.activity.component.SecretLocker;
import com.dralenia.android.tasystem.communication.Command;
import com.dralenia.android.tasystem.communication.Customer;
import com.dralenia.android.tasystem.communication.GoogleSignInHelper;
import com.dralenia.android.tasystem.communication.Organization;
import com.dralenia.android.tasystem.communication.Session;
import com.dralenia.android.tasystem.communication.Util;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.regex.Pattern;

/**
 * Takes drawer item taps, fragment navigation requests and card-list changes from the account
 * screen, and routes all of them through the same navigation and FAB logic.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, BaseFragment.OnFragmentInteractionListener,
                   AccountCardsPreferenceFragment.AccountCardsFragmentListener {
    /**
     * Bundle keys that onSaveInstanceState writes and onRestoreInstanceState reads back: the shown
     * drawer item and the parcelled session.
     */
    private static final String PARCEL_FRAGMENT_ID_KEY = "fragment_id";
    private static final String PARCEL_SESSION_KEY = "session";

    /**
     * Starts as the Session singleton but is replaced by the parcelled copy in
     * onRestoreInstanceState, which may also set it to null.
     */
    private Session session;
    private Command command;
    private SavedSettings savedSettings;
    private SecretLocker secretLocker;

    /**
     * Created on the first scan and reused by later ones, so dismissScanCodeDialog must check it
     * for null.
     */
    private CameraDialogFragment cameraDialogFragment = null;
    /**
     * Set once the scan's use cases are bound, so closing the dialog can unbind them.
     */
    private ProcessCameraProvider cameraProvider = null;
    /**
     * One scanner reads the frames of every scan; it is closed with the activity.
     */
    private final BarcodeScanner barcodeScanner = BarcodeScanning.getClient(
            new BarcodeScannerOptions.Builder()
                    .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                    .build());

    private ImageView customerImageView;
    private ImageView organizationImageView;
    private FloatingActionButton fab;
    private NavigationView navigationView;
    private RelativeLayout mainProgressLayout;
    private ProgressBar mainProgressBar;
    private TextView mainProgressTextView;

    /**
     * Counts requests still in flight. Each fetch adds one before it starts and takes one off
     * first thing in its callback (the customer's only after starting the organization requests),
     * so only the callback that brings it back to zero goes on to build the header or show the
     * error. For example, with nothing cached: customer and card make 2; the card returns (1,
     * early return); the customer starts organization, locations and devices (4), then takes its
     * own off (3); only the third of those to finish sees 0.
     */
    private int loadingRefCount = 0;
    /**
     * ERROR_NA means no error so far. A failure is kept here even while other requests run, so
     * later successes report the failure instead of showing the header.
     */
    private int loadingLastErrorType = Command.ERROR_NA;
    private String loadingLastErrorMessage = null;

    /**
     * nav_logout here means no screen has been shown yet: onGetPersonalInfoSuccess opens a screen
     * only while it holds this value, and onBackPressed lets back leave the activity from it.
     */
    private int currentFragmentId = R.id.nav_logout;
    /**
     * True between onResume and onStop. While it is false, onGetPersonalInfoSuccess stores its
     * result in the two fields below instead of touching the UI.
     */
    private boolean isRunningInForeground = false;
    private boolean isDelayGetPersonalInfoSuccess = false;
    private int delayedNavigationItemId = R.id.nav_dashboard;

    /**
     * Every permission in this array must be granted before the scan dialog opens. The request
     * code ties the system's answer back to onRequestPermissionsResult.
     */
    private final String[] REQUIRED_PERMISSIONS_CAMERA = new String[]{Manifest.permission.CAMERA};
    private final int REQUEST_CODE_SCAN_CODE_CAMERA = 721;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses the application context, like the restart and update calls elsewhere in this class.
        NotificationService.start(getApplicationContext());

        // Shared instances. The session may later be swapped for a restored copy.
        command = Command.getInstance(this);
        session = Session.getInstance();
        savedSettings = SavedSettings.getInstance(this);

        setContentView(R.layout.main_activity_layout);

        mainProgressLayout = findViewById(R.id.mainLoadingLayout);
        mainProgressBar = findViewById(R.id.mainProgressBar);
        mainProgressTextView = findViewById(R.id.mainProgressTextView);

        AppBarLayout appBarLayout = findViewById(R.id.appBarLayout);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        fab = findViewById(R.id.fab);
        // Without the camera permission the tap only asks for it, and onRequestPermissionsResult
        // opens the dialog once it is granted.
        fab.setOnClickListener(view -> {
            if (isScanCodeCameraPermissionsGranted()) {
                showScanCodeDialog();
            } else {
                requestScanCodeCameraPermissions();
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // syncState makes the toolbar's drawer icon match the drawer's current open or closed
        // state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Taps on the customer avatar feed '1' and taps on the logo feed '2' into secretLocker.
        // Its callback flips the saved notification-unlocked flag, restarts NotificationService so
        // it reads the new flag, then shows the dashboard.
        secretLocker = new SecretLocker("1221221221221212", 440, new SecretLocker.onSecretLockerUnlockedListener() {
            @Override
            public void onSecretLockerUnlocked() {
                savedSettings.saveNotificationUnlocked(!savedSettings.notification.unlocked);
                NotificationService.restart(getApplicationContext());
                onFragmentInteraction(BaseFragment.INTERACTION_GOTO_DASHBOARD);
                // The flag is read after it was saved, so the message shows the new state.
                Snackbar.make(navigationView,
                              "Notification settings " +
                              (savedSettings.notification.unlocked ? "unlocked" : "disabled"),
                              Snackbar.LENGTH_SHORT).show();
            }
        });

        // The avatar and logo views live in the first header view of the drawer, not in the
        // activity layout.
        View headerView = navigationView.getHeaderView(0);
        customerImageView = headerView.findViewById(R.id.mainNavHeaderCustomerImageView);
        customerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                secretLocker.input('1');
            }
        });
        organizationImageView = headerView.findViewById(R.id.mainNavHeaderLogoImageView);
        organizationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                secretLocker.input('2');
            }
        });

        // Handled on the UI thread because getPersonalInfo changes views and the unsynchronized
        // load counter. The device id is stored first because getVirtualCard reads it; without an
        // id, no card request is made.
        command.getFirebaseId(value -> runOnUiThread(() -> {
            session.setDeviceId(value);
            getPersonalInfo();
        }));
    }

    /**
     * Returns false at the first permission not granted, so true means every listed permission is
     * held.
     */
    private boolean isScanCodeCameraPermissionsGranted() {
        for (String permission : REQUIRED_PERMISSIONS_CAMERA) {
            if (ContextCompat.checkSelfPermission(getApplicationContext(), permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestScanCodeCameraPermissions() {
        ActivityCompat.requestPermissions(this, REQUIRED_PERMISSIONS_CAMERA, REQUEST_CODE_SCAN_CODE_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE_SCAN_CODE_CAMERA) {
            if (isScanCodeCameraPermissionsGranted()) {
                showScanCodeDialog();
            } else {
                Snackbar.make(navigationView, getString(R.string.scan_code_snackbar_permission_denied),
                              Snackbar.LENGTH_LONG)
                        .setAction(getString(R.string.retry), view -> {
                            requestScanCodeCameraPermissions();
                        })
                        .show();
            }
        }
    }

    /**
     * Shows the dialog right away, then waits for the camera provider on the main executor before
     * it binds the preview and the frame analysis.
     */
    private void showScanCodeDialog() {
        Log.i(Util.TAG, "Starting camera...");
        if (cameraDialogFragment == null) {
            cameraDialogFragment = new CameraDialogFragment();
        }
        cameraDialogFragment.show(getSupportFragmentManager(), null);

        Executor mainExecutor = ContextCompat.getMainExecutor(this);
        // The future is untyped, so its result is cast to ProcessCameraProvider when read below.
        ListenableFuture future = ProcessCameraProvider.getInstance(getApplicationContext());
        future.addListener(new Runnable() {
            @Override
            public void run() {
                Preview preview = new Preview.Builder().build();
                // Camera frames are drawn into the preview view that the dialog provides.
                preview.setSurfaceProvider(cameraDialogFragment.getCameraPreviewView().getSurfaceProvider());

                // KEEP_ONLY_LATEST drops frames that arrive while one is still being analyzed, so
                // a slow scan works on the newest frame rather than a backlog. The analyzer runs
                // on the main thread.
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                imageAnalysis.setAnalyzer(mainExecutor, new BarcodeAnalyzer());

                try {
                    ProcessCameraProvider processCameraProvider = (ProcessCameraProvider)future.get();
                    // Clears bindings from any earlier scan before binding again. The provider is
                    // stored only after binding succeeds, so dismissScanCodeDialog unbinds only
                    // what was bound.
                    processCameraProvider.unbindAll();
                    processCameraProvider.bindToLifecycle(
                            MainActivity.this, CameraSelector.DEFAULT_BACK_CAMERA, preview, imageAnalysis);
                    cameraProvider = processCameraProvider;
                } catch (ExecutionException e) {
                    Log.w(Util.TAG, String.format("Error accessing camera: %s", e.getMessage()));
                    Toast.makeText(getApplicationContext(),
                                   R.string.account_access_camera_error, Toast.LENGTH_LONG).show();
                    dismissScanCodeDialog(null);
                } catch (InterruptedException e) {
                    Log.w(Util.TAG, String.format("Accessing camera interrupted: %s", e.getMessage()));
                    Toast.makeText(getApplicationContext(),
                                   R.string.account_access_camera_interrupted, Toast.LENGTH_LONG).show();
                    dismissScanCodeDialog(null);
                }
            }

            // Each frame goes to ML Kit with its rotation. Every result path closes both the image
            // and the proxy, because CameraX delivers the next frame only after the current proxy
            // is closed.
            class BarcodeAnalyzer implements ImageAnalysis.Analyzer {
                @Override
                public void analyze(ImageProxy imageProxy) {
                    @SuppressLint("UnsafeOptInUsageError")
                    Image image = imageProxy.getImage();
                    if (image != null) {
                        InputImage inputImage =
                                InputImage.fromMediaImage(image, imageProxy.getImageInfo().getRotationDegrees());
                        barcodeScanner.process(inputImage)
                                .addOnSuccessListener(barcodes -> {
                                    if (barcodes != null) {
                                        for (Barcode barcode : barcodes) {
                                            Log.d(Util.TAG,
                                                  String.format("Barcode: %d: %s",
                                                                barcode.getValueType(), barcode.getRawValue()));
                                            // Accepts only text QR codes whose whole value is
                                            // "ta." followed by twelve hex digits and then
                                            // anything, newlines included. "ta.0123456789ab" or
                                            // the same with more lines passes; "ta.0123" fails.
                                            // The first match ends the scan, and the return skips
                                            // the second close below.
                                            if (barcode.getValueType() == Barcode.TYPE_TEXT &&
                                                Pattern.matches("^ta[.]\\p{XDigit}{12}(.|\\n)*",
                                                                barcode.getRawValue())) {
                                                image.close();
                                                imageProxy.close();
                                                dismissScanCodeDialog(barcode.getRawValue());
                                                return;
                                            }
                                        }
                                    }
                                    image.close();
                                    imageProxy.close();
                                })
                                .addOnFailureListener(e -> {
                                    // A failed frame is released so analysis continues with the
                                    // next one.
                                    image.close();
                                    imageProxy.close();
                                });
                    }
                }
            }
        }, mainExecutor);
    }

    /**
     * A null token only closes the dialog and the camera. Access is requested only when both a
     * token and a virtual card id exist.
     */
    private void dismissScanCodeDialog(String token) {
        Log.i(Util.TAG, "Closing camera...");
        // onPause calls this even if no scan was ever opened, hence both null checks.
        if (cameraDialogFragment != null) {
            cameraDialogFragment.dismiss();
        }
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }

        // Without a virtual card id in the session, scanning only closes the camera.
        String cardId = session.getVirtualCardIdString();
        if (token != null && cardId != null) {
            // Only the outcome reaches the user as a toast; the failure code and message are
            // logged no further.
            command.requestVirtualCardDeviceAccess(cardId, token, new Command.AccessDeviceListener() {
                @Override
                public void onSuccess() {
                    Log.d(Util.TAG, "onSuccess");
                    Toast.makeText(getApplicationContext(),
                                   R.string.account_access_granted, Toast.LENGTH_LONG).show();
                }
                @Override
                public void onFailed(int code, String message) {
                    Log.d(Util.TAG, "onFailed");
                    Toast.makeText(getApplicationContext(),
                                   R.string.account_access_denied, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // State is saved only when a session exists; the screen id is saved along with it.
        if (session != null) {
            outState.putParcelable(PARCEL_SESSION_KEY, session);
            outState.putInt(PARCEL_FRAGMENT_ID_KEY, currentFragmentId);
        }
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        // This runs before onResume, while isRunningInForeground is still false. So with a
        // complete session, onGetPersonalInfoSuccess stores the saved screen id as delayed, and
        // onResume then builds the header and opens that screen. An incomplete session is dropped.
        session = savedInstanceState.getParcelable(PARCEL_SESSION_KEY);
        if (session != null) {
            if (hasPersonalInfo()) {
                onGetPersonalInfoSuccess(savedInstanceState.getInt(PARCEL_FRAGMENT_ID_KEY));
            } else {
                session = null;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        isRunningInForeground = true;
        // Replays a load result that finished while the activity was in the background. This
        // opens the screen that result asked for if no screen is shown yet.
        if (isDelayGetPersonalInfoSuccess) {
            onGetPersonalInfoSuccess(delayedNavigationItemId);
            isDelayGetPersonalInfoSuccess = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen always closes the scan dialog and releases the camera, with a null
        // token so nothing is requested.
        dismissScanCodeDialog(null);
    }

    @Override
    protected void onStop() {
        // Cleared in onStop rather than onPause, so a result that arrives while the activity is
        // still visible but paused is shown at once.
        isRunningInForeground = false;
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending Command requests this activity starts, so their callbacks don't
        // reach a destroyed activity. The shared QR scanner is closed here as well.
        command.cancelGetFirebaseId();
        command.cancelGetCustomer();
        command.cancelGetOrganization();
        command.cancelGetOrganizationLocation();
        command.cancelGetOrganizationDevice();
        command.cancelVirtualCardFetching();
        command.cancelVirtualCardDeviceAccess();
        barcodeScanner.close();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // An open drawer is closed first. From the dashboard, or before any screen is shown, back
        // leaves the activity. From any other screen it returns to the dashboard through the
        // drawer's own selection path.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            switch (currentFragmentId) {
                case R.id.nav_dashboard:
                case R.id.nav_logout:
                    super.onBackPressed();
                    break;
                default:
                    navigationView.setCheckedItem(R.id.nav_dashboard);
                    navigationView.getMenu().performIdentifierAction(R.id.nav_dashboard, 0);
                    break;
            }
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // -1 means no tab option; only the account screen reads the option.
        return onNavigationItemSelected(item, -1);
    }

    private boolean onNavigationItemSelected(MenuItem item, int option) {
        Fragment fragment = null;
        int titleResId;

        // Logout returns before any fragment change, and unknown ids are consumed with nothing
        // done.
        int id = item.getItemId();
        switch (id) {
            case R.id.nav_dashboard:
                fragment = DashboardFragment.newInstance();
                titleResId = R.string.app_name;
                break;
            case R.id.nav_attendance:
                fragment = AttendanceFragment.newInstance();
                titleResId = R.string.title_attendance;
                break;
            case R.id.nav_accesslog:
                fragment = AccessLogFragment.newInstance();
                titleResId = R.string.title_access_log;
                break;
            case R.id.nav_leave_record:
                fragment = LeaveRecordFragment.newInstance();
                titleResId = R.string.title_leave_record;
                break;
            case R.id.nav_leave_balance:
                fragment = LeaveBalanceFragment.newInstance();
                titleResId = R.string.title_leave_balance;
                break;
            case R.id.nav_account:
                fragment = AccountFragment.newInstance(option);
                titleResId = R.string.title_account;
                break;
            case R.id.nav_settings:
                fragment = SettingsFragment.newInstance();
                titleResId = R.string.title_settings;
                break;
            case R.id.nav_logout:
                logout();
                return true;
            default:
                return true;
        }

        // Choosing the item already shown, even with a different option, keeps the current
        // fragment and only closes the drawer.
        if (currentFragmentId != id) {
            currentFragmentId = id;
            getSupportActionBar().setTitle(titleResId);
            getSupportFragmentManager().beginTransaction().replace(R.id.main_content_layout, fragment).commit();
        }

        ((DrawerLayout)findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Maps ids sent by fragments to drawer items. INTERACTION_GOTO_ACCOUNT_CARDS opens the account
     * screen on its cards tab, INTERACTION_GOTO_ACCOUNT without a tab. INTERACTION_LOGOUT logs
     * out. Unknown ids are ignored because -1 stays.
     */
    @Override
    public void onFragmentInteraction(int fragmentItemId) {
        // -1 means no drawer item was chosen, which also covers logout, since logout switches
        // activity on its own.
        int navigationItemId = -1;
        int option = -1;
        switch (fragmentItemId) {
            case BaseFragment.INTERACTION_GOTO_DASHBOARD:
                navigationItemId = R.id.nav_dashboard;
                break;
            case BaseFragment.INTERACTION_GOTO_ATTENDANCE:
                navigationItemId = R.id.nav_attendance;
                break;
            case BaseFragment.INTERACTION_GOTO_ACCESS_LOG:
                navigationItemId = R.id.nav_accesslog;
                break;
            case BaseFragment.INTERACTION_GOTO_LEAVE_RECORD:
                navigationItemId = R.id.nav_leave_record;
                break;
            case BaseFragment.INTERACTION_GOTO_LEAVE_BALANCE:
                navigationItemId = R.id.nav_leave_balance;
                break;
            case BaseFragment.INTERACTION_LOGOUT:
                logout();
                break;
            case BaseFragment.INTERACTION_GOTO_SETTINGS:
                navigationItemId = R.id.nav_settings;
                break;
            case BaseFragment.INTERACTION_GOTO_ACCOUNT_CARDS:
                navigationItemId = R.id.nav_account;
                option = AccountFragment.POSITION_CARDS;
                break;
            case BaseFragment.INTERACTION_GOTO_ACCOUNT:
                navigationItemId = R.id.nav_account;
                break;
            default:
                break;
        }

        // Checks the item and then calls the private overload directly, so the option reaches
        // AccountFragment; a plain menu action would pass -1.
        if (navigationItemId > -1) {
            navigationView.setCheckedItem(navigationItemId);
            onNavigationItemSelected(navigationView.getMenu().findItem(navigationItemId), option);
        }
    }

    /**
     * Settings and logout are not in this list, so they stay usable while a load runs or after it
     * fails.
     */
    private void setNavigationItemsEnabled(boolean enabled) {
        int itemIds[] = new int[] {
                R.id.nav_dashboard,
                R.id.nav_attendance,
                R.id.nav_accesslog,
                R.id.nav_leave_record,
                R.id.nav_leave_balance,
                R.id.nav_account
        };
        Menu menu = navigationView.getMenu();
        for (int id : itemIds) {
            menu.findItem(id).setEnabled(enabled);
        }
    }

    /**
     * true shows the overlay with a spinner and no text; false hides the whole overlay.
     */
    private void setLoadingUi(boolean enable) {
        setLoadingUi(enable, enable, null);
    }

    /**
     * Error form: overlay and text without a spinner, with "Error" when the message is null.
     */
    private void setLoadingUi(String messageText) {
        setLoadingUi(true, false, (messageText != null) ? messageText : "Error");
    }

    /**
     * Progress form: the overlay always shows, and a null message becomes "Error".
     */
    private void setLoadingUi(boolean showProgressBar, String messageText) {
        setLoadingUi(true, showProgressBar, (messageText != null) ? messageText : "Error");
    }

    /**
     * The text view is hidden whenever messageText is null.
     */
    private void setLoadingUi(boolean showEntireLayout, boolean showProgressBar, String messageText) {
        mainProgressLayout.setVisibility(showEntireLayout ? View.VISIBLE : View.GONE);
        mainProgressBar.setVisibility(showProgressBar ? View.VISIBLE : View.GONE);
        mainProgressTextView.setVisibility((messageText == null) ? View.GONE : View.VISIBLE);
        if (messageText != null) {
            mainProgressTextView.setText(messageText);
        }
    }

    /**
     * Returns if a load is already running, so a retry cannot double-count requests. Does nothing
     * until a customer id exists. The customer fetch is counted first, so a card already in the
     * session cannot finish the load before the customer is fetched.
     */
    private void getPersonalInfo() {
        if (loadingRefCount > 0) {
            return;
        }
        String customerId = session.getCustomerId();
        if (customerId == null) {
            return;
        }

        // The counter is already zero here. Clearing the stored error makes a retry start fresh
        // instead of replaying the last failure.
        loadingRefCount = 0;
        loadingLastErrorType = Command.ERROR_NA;
        loadingLastErrorMessage = null;

        // Screens stay disabled until onGetPersonalInfoSuccess enables them once every fetch has
        // succeeded.
        setNavigationItemsEnabled(false);

        getCustomer(customerId);
        getVirtualCard(customerId);
    }

    /**
     * Three gates run in order: requests still running return; a stored failure is reported
     * instead; a stopped activity defers the result to onResume. Only after all three does it
     * build the header.
     */
    private void onGetPersonalInfoSuccess(int navigationItemId) {
        if (loadingRefCount > 0) {
            return;
        }
        if (loadingLastErrorType != Command.ERROR_NA) {
            onGetPersonalInfoFailed(loadingLastErrorType, loadingLastErrorMessage);
            return;
        }
        if (!isRunningInForeground) {
            isDelayGetPersonalInfoSuccess = true;
            delayedNavigationItemId = navigationItemId;
            return;
        }

        setLoadingUi(false);

        View headerView = navigationView.getHeaderView(0);

        /* Decide the best color for nav header */
        float[] hsv = new float[3];
        // The test is true when the background's HSV value is below 0.5. For example, 0xFF333333
        // has value 51/255 = 0.2, so the ...Light text colors are chosen.
        Color.colorToHSV(session.getOrganizationLogoBackgroundColor(), hsv);
        boolean colorIsLight = hsv[2] < 0.5f;
        int primaryTextColor =
                colorIsLight ? R.color.colorNavHeaderPrimaryLight : R.color.colorNavHeaderPrimaryDark;
        int secondaryTextColor =
                colorIsLight ? R.color.colorNavHeaderSecondaryLight : R.color.colorNavHeaderSecondaryDark;

        TextView textView = headerView.findViewById(R.id.mainNavHeaderNameTextView);
        textView.setText(session.getCustomerFullName());
        textView.setTextColor(getResources().getColor(primaryTextColor));

        textView = headerView.findViewById(R.id.mainNavHeaderEmailTextView);
        textView.setText(session.getCustomerEmail());
        textView.setTextColor(getResources().getColor(secondaryTextColor));

        Bitmap customerAvatarBitmap = session.getCustomerAvatarBitmap();
        // Without a customer photo, a generated avatar is shown in the same circular crop.
        if (customerAvatarBitmap == null) {
            customerAvatarBitmap = createDefaultCustomerAvatarBitmap();
        }
        RoundedBitmapDrawable rounded =
                RoundedBitmapDrawableFactory.create(getResources(), customerAvatarBitmap);
        rounded.setCircular(true);
        rounded.setGravity(Gravity.CENTER);
        customerImageView.setImageDrawable(rounded);

        Bitmap organizationLogoBitmap = session.getOrganizationLogo();
        // A missing logo leaves whatever the layout already shows.
        if (organizationLogoBitmap != null) {
            organizationImageView.setImageBitmap(organizationLogoBitmap);
        }

        RelativeLayout headerLayout = headerView.findViewById(R.id.mainNavHeaderLayout);
        headerLayout.setBackgroundColor(session.getOrganizationLogoBackgroundColor());

        setNavigationItemsEnabled(true);

        // Navigation happens only when no screen is shown yet, so a reload after a retry leaves
        // the current screen in place.
        if (currentFragmentId == R.id.nav_logout) {
            navigationView.setCheckedItem(navigationItemId);
            navigationView.getMenu().performIdentifierAction(navigationItemId, 0);
        }
    }

    /**
     * Used by the fetch callbacks; the dashboard is the screen opened after a fresh load.
     */
    private void onGetPersonalInfoSuccess() {
        onGetPersonalInfoSuccess(R.id.nav_dashboard);
    }

    private void onGetPersonalInfoFailed(int error, String message) {
        // The failure is stored before the counter check, so the last callback still reports it
        // even if that callback itself succeeds.
        loadingLastErrorType = error;
        loadingLastErrorMessage = message;

        if (loadingRefCount > 0) {
            return;
        }

        // These four codes show the network-error snackbar with a retry. Every other code shows
        // access-forbidden and offers only logout.
        switch (error) {
            case Command.ERROR_RESPONSE:
            case Command.ERROR_SERVER_UNREACHABLE:
            case Command.ERROR_SERVER_ERROR:
            case Command.ERROR_SERVER_URL:
                Snackbar.make(navigationView, getString(R.string.snackbar_network_error),
                              Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                getPersonalInfo();
                            }
                        })
                        .show();
                break;
            default:
                Snackbar.make(navigationView, getString(R.string.snackbar_access_forbidden),
                              Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.logout), new View.OnClickListener() {
                            public void onClick(View view) {
                                logout();
                            }
                        })
                        .show();
                break;
        }

        // The overlay stays up with the message and no spinner, over the content, until a retry or
        // logout.
        setLoadingUi(message);
    }

    private boolean hasPersonalInfo() {
        if (session == null) {
            return false;
        }
        // All five parts must be present. The card placeholder counts as present, so a customer
        // without a card can still be restored.
        return (session.getCustomer() != null && session.getOrganization() != null &&
                session.getLocations() != null && session.getDevices() != null &&
                session.getVirtualCard() != null);
    }

    private void getCustomer(String customerId) {
        // Counted before the request starts, so the card callback cannot reach zero while the
        // customer is still loading.
        ++loadingRefCount;
        setLoadingUi(true, getString(R.string.main_loading_customer));
        command.getCustomer(customerId, new Command.CustomerListener() {
            @Override
            public void onSuccess(Customer customer) {
                // If the card request already failed, the organization requests are not started
                // and the stored error is reported. Otherwise this request stays counted until
                // all three have started, so one answered from the session cannot finish early.
                if (loadingLastErrorType == Command.ERROR_NA) {
                    session.setCustomer(customer);
                    getOrganization(customer.organizationId);
                    getOrganizationLocations(customer.organizationId);
                    getOrganizationDevices(customer.organizationId);
                    --loadingRefCount;
                    onGetPersonalInfoSuccess();
                } else {
                    --loadingRefCount;
                    onGetPersonalInfoFailed(loadingLastErrorType, loadingLastErrorMessage);
                }
            }

            @Override
            public void onFailed(int code, String message) {
                --loadingRefCount;
                onGetPersonalInfoFailed(code, message);
            }
        });
    }

    private void getVirtualCard(String customerId) {
        // Three cases: a card already in the session needs no request; without a device id nothing
        // is fetched or counted; otherwise the card is requested and counted.
        Customer.Card card = session.getVirtualCard();
        String firebaseId = session.getDeviceId();
        if (card != null) {
            Log.i(Util.TAG, String.format("Virtual card already exists (%s-%s [%s])",
                                                  card.type, card.id, card.alias));
            // The placeholder stored for "no card" keeps the FAB hidden.
            setEnableVirtualCardAccess(session.isVirtualCardValid());
            // Runs while the customer fetch is still counted, so this call returns early.
            onGetPersonalInfoSuccess();
        } else if (firebaseId == null) {
            Log.w(Util.TAG, "Failed reading token for virtual card");
        } else {
            ++loadingRefCount;
            setLoadingUi(true, getString(R.string.main_loading_virtual_card));
            Log.i(Util.TAG, "Retrieving virtual card...");
            command.getVirtualCard(customerId, firebaseId, new Command.VirtualCardListener() {
                @Override
                public void onSuccess(String cardId, String cardType, String alias) {
                    --loadingRefCount;
                    Log.i(Util.TAG, String.format("Retrieved virtual card (%s-%s [%s])",
                                                          cardType, cardId, alias));
                    session.setVirtualCard(new Customer.Card(cardId, cardType, alias));
                    // A card was found, so scanning for access is offered.
                    setEnableVirtualCardAccess(true);
                    onGetPersonalInfoSuccess();
                }

                @Override
                public void onNoResult(String message) {
                    --loadingRefCount;
                    Log.i(Util.TAG, String.format("No virtual card (%s)", message));
                    // The placeholder marks "no card", so later loads skip this request.
                    session.setVirtualCard(Customer.Card.PLACE_HOLDER);
                    setEnableVirtualCardAccess(false);
                    onGetPersonalInfoSuccess();
                }

                @Override
                public void onFailed(int code, String message) {
                    --loadingRefCount;
                    Log.w(Util.TAG, String.format("Error retrieving virtual card (%s)", message));
                    // The session card stays null here, so a retry requests it again.
                    setEnableVirtualCardAccess(false);
                    onGetPersonalInfoFailed(code, message);
                }
            });
        }
    }

    private void setEnableVirtualCardAccess(boolean enable) {
        if (enable) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    private void getOrganization(String organizationId) {
        // A cached organization makes no request. The call below returns early because the
        // customer fetch is still counted at this point, and the same holds for locations and
        // devices.
        if (session.getOrganization() != null) {
            onGetPersonalInfoSuccess();
        } else {
            ++loadingRefCount;
            setLoadingUi(true, getString(R.string.main_loading_organization));
            command.getOrganization(organizationId, new Command.OrganizationListener() {
                @Override
                public void onSuccess(Organization organization) {
                    --loadingRefCount;
                    session.setOrganization(organization);
                    onGetPersonalInfoSuccess();
                }

                @Override
                public void onFailed(int code, String message) {
                    --loadingRefCount;
                    onGetPersonalInfoFailed(code, message);
                }
            });
        }
    }

    private void getOrganizationLocations(String organizationId) {
        // Same pattern as getOrganization: cached locations skip the request and the count.
        if (session.getLocations() != null) {
            onGetPersonalInfoSuccess();
        } else {
            ++loadingRefCount;
            setLoadingUi(true, getString(R.string.main_loading_organization_locations));
            command.getOrganizationLocation(organizationId, new Command.OrganizationItemListener() {
                @Override
                public void onSuccess(ArrayList<Organization.Item> items) {
                    --loadingRefCount;
                    session.setLocations(items);
                    onGetPersonalInfoSuccess();
                }

                @Override
                public void onFailed(int code, String message) {
                    --loadingRefCount;
                    onGetPersonalInfoFailed(code, message);
                }
            });
        }
    }

    private void getOrganizationDevices(String organizationId) {
        // Same pattern: cached devices skip the request and the count.
        if (session.getDevices() != null) {
            onGetPersonalInfoSuccess();
        } else {
            ++loadingRefCount;
            setLoadingUi(true, getString(R.string.main_loading_organization_devices));
            command.getOrganizationDevice(organizationId, new Command.OrganizationItemListener() {
                @Override
                public void onSuccess(ArrayList<Organization.Item> items) {
                    --loadingRefCount;
                    session.setDevices(items);
                    onGetPersonalInfoSuccess();
                }

                @Override
                public void onFailed(int code, String message) {
                    --loadingRefCount;
                    onGetPersonalInfoFailed(code, message);
                }
            });
        }
    }

    private void logout() {
        // Updates the notification service, clears the session and the stored credential, and
        // signs out of Google before switching to login.
        NotificationService.update(getApplicationContext());
        session.reset();
        savedSettings.clearCredential();
        GoogleSignInHelper.signOut(this);
        gotoLoginActivity();
    }

    private void gotoLoginActivity() {
        // finish removes this activity, so back from the login screen does not return here.
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private Bitmap createDefaultCustomerAvatarBitmap() {
        Bitmap base = BitmapFactory.decodeResource(getResources(), R.drawable.ic_customer_64dp);
        // A same-size ARGB bitmap is filled white and the icon is drawn on top, so the circular
        // crop has an opaque background.
        Bitmap result = Bitmap.createBitmap(base.getWidth(), base.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(base, 0, 0, paint);
        return result;
    }

    @Override
    public void onAccountCardsChanged() {
        // Reads validity from the session again after the account screen changes cards, showing or
        // hiding the scan button to match.
        setEnableVirtualCardAccess(session.isVirtualCardValid());
    }

}
