/*
 * Robolectric tests that drive the main screen through the shared helpers of AppTestSupport
 * (openMain, navigate, waitFor, snackbarText). They check that the drawer header is filled from
 * the loaded customer, what happens on network failure, back navigation and recreation, logout,
 * the header tap sequence, and the door-code scan flow. The scan tests point the camera at a
 * generated QR picture through a system property and follow the result into the access log. Many
 * steps idle the main looper before asserting, because fragment transactions and posted work only
 * run when the looper is drained.
 */
package com.dralenia.android.tasystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.tasystem.activity.AccessLogFragment;
import com.dralenia.android.tasystem.activity.AccountCardsPreferenceFragment;
import com.dralenia.android.tasystem.activity.AttendanceFragment;
import com.dralenia.android.tasystem.activity.CameraDialogFragment;
import com.dralenia.android.tasystem.activity.DashboardFragment;
import com.dralenia.android.tasystem.activity.LoginActivity;
import com.dralenia.android.tasystem.activity.MainActivity;
import com.dralenia.android.tasystem.activity.component.BaseFragment;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    /**
     * Runs after every test so that a picture path set by a scan test does not reach the camera in
     * a later test.
     */
    @After
    public void clearCamera() {
        System.clearProperty("tasystem.camera.picture");
    }

    private static String headerName(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.mainNavHeaderNameTextView)).getText().toString();
    }

    /**
     * Returns null when nothing is in the content container. The relaunch test relies on that null
     * to show that no screen was opened.
     */
    private static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_content_layout);
    }

    @Test
    public void loadFillsTheDrawerHeaderAndOpensTheDashboard() throws Exception {
        MainActivity activity = openMain("c1001").get();
        assertEquals("Alice Wong", headerName(activity));
        assertEquals("alice@example.com", ((TextView) activity.findViewById(R.id.mainNavHeaderEmailTextView)).getText().toString());
        // The header background must be a plain ColorDrawable for this cast to succeed. The
        // expected colour is compared as a full ARGB int.
        assertEquals(0xFFBBDEFB, ((android.graphics.drawable.ColorDrawable)
                activity.findViewById(R.id.mainNavHeaderLayout).getBackground()).getColor());
        assertTrue(screen(activity) instanceof DashboardFragment);
        // The dashboard is expected to hide the floating scan button.
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void unknownCustomerShowsTheNetworkErrorWithRetry() throws Exception {
        saveCustomer("nobody");
        // The saved customer makes LoginActivity forward straight to MainActivity. That forwarded
        // intent is taken from the login shadow and used to build the main activity, so it starts
        // the way a real launch would.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor(() -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.snackbar_network_error), snackbarText(activity));
        // Besides the snackbar, the progress text shows the server's error text in place of a
        // screen.
        assertEquals("Server Error", ((TextView) activity.findViewById(R.id.mainProgressTextView)).getText().toString());
    }

    @Test
    public void relaunchWithTheCardKnownWaitsForTheCustomerBeforeOpeningAScreen() throws Exception {
        // the first run leaves the card (none: its placeholder) in the process
        openMain("c1001").pause().stop().destroy();
        // With the server down, the second launch cannot load the customer. The asserts show that
        // no fragment is added and the button stays hidden until a load succeeds.
        server.stop();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        waitFor(() -> snackbarText(activity) != null);
        assertEquals(activity.getString(R.string.snackbar_network_error), snackbarText(activity));
        assertNull(screen(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.fab).getVisibility());
    }

    @Test
    public void backReturnsToTheDashboardAndRecreationKeepsTheScreen() throws Exception {
        ActivityController<MainActivity> controller = openMain("c1001");
        navigate(controller.get(), R.id.nav_attendance);
        // Recreation destroys and rebuilds the activity, so the header and the current fragment
        // must be restored from saved state. The looper is idled after this so that pending
        // restore work has run before the checks.
        controller.recreate();
        MainActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Alice Wong", headerName(activity));
        assertTrue(screen(activity) instanceof AttendanceFragment);

        // The first back press from a non-dashboard screen returns to the dashboard. A second back
        // press from the dashboard finishes the activity.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen(activity) instanceof DashboardFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutClearsTheSavedCustomerAndReturnsToLogin() throws Exception {
        MainActivity activity = openMain("c1001").get();
        navigate(activity, R.id.nav_logout);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // A fresh LoginActivity that starts nothing and shows its login button proves the saved
        // customer was cleared; otherwise it would forward to MainActivity as in the earlier
        // tests.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginButton).getVisibility());
    }

    @Test
    public void secretTapsOnTheHeaderUnlockTheNotificationSettings() throws Exception {
        MainActivity activity = openMain("c1001").get();
        // Each '1' taps the customer image and any other character taps the logo, in the exact
        // order of the string.
        for (char c : "1221221221221212".toCharArray()) {
            activity.findViewById(c == '1' ? R.id.mainNavHeaderCustomerImageView : R.id.mainNavHeaderLogoImageView).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Notification settings unlocked", snackbarText(activity));
        navigate(activity, R.id.nav_settings);
        // After unlocking, the settings screen must list the notification switch text, which is
        // hidden before.
        assertTrue(texts(activity.findViewById(R.id.main_content_layout)).contains(activity.getString(R.string.settings_notification_show)));
    }

    private static File qrPicture(String text) throws Exception {
        // ZXing produces a 240 by 240 module matrix. Each true cell becomes a black pixel and each
        // false cell a white one, so the picture matches the encoded text pixel for pixel.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 240; x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        // The picture goes to a temporary PNG so that its path can be handed to the camera through
        // a system property.
        File file = File.createTempFile("door", ".png");
        ImageIO.write(image, "png", file);
        return file;
    }

    private MainActivity openWithVirtualCard() throws Exception {
        MainActivity activity = openMain("c1001").get();
        // Jumps straight to the account cards page through the fragment interaction, and idles so
        // that the transaction has committed. A card with the alias "Phone" is then registered
        // there; the scan tests need it to be accepted and logged.
        activity.onFragmentInteraction(BaseFragment.INTERACTION_GOTO_ACCOUNT_CARDS);
        shadowOf(Looper.getMainLooper()).idle();
        registerCard(activity, AccountTest.page(activity, AccountCardsPreferenceFragment.class), "Phone");
        return activity;
    }

    private static void runCamera() {
        for (int i = 0; i < 10; i++) {
            // Advances the main looper by 1,000 ms in total, in ten steps of 100 ms, so each
            // delayed camera or decoder task falls due and runs along the way.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    @Test
    public void scannedDoorCodeIsGrantedAndLogged() throws Exception {
        MainActivity activity = openWithVirtualCard();
        // The camera reads its frames from the picture whose path is set here. Permission is
        // granted before the button is pressed, so the camera opens with no prompt.
        System.setProperty("tasystem.camera.picture", qrPicture("ta.0123456789ab").getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.fab).performClick();
        runCamera();
        waitFor(() -> activity.getString(R.string.account_access_granted).equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(Looper.getMainLooper()).idle();
        // After a granted code the camera dialog must have been dismissed, so no
        // CameraDialogFragment is left in the manager.
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof CameraDialogFragment));

        navigate(activity, R.id.nav_accesslog);
        RecyclerView list = find(activity.findViewById(R.id.main_content_layout), RecyclerView.class);
        // The log is loaded asynchronously, so the test waits for at least one row before
        // inspecting the first three.
        waitFor(() -> list.getAdapter().getItemCount() > 0);
        // the entry carries the virtual card's alias; where it stands depends on the time of day
        assertTrue(java.util.stream.IntStream.range(0, 3)
                .anyMatch(i -> row(list, i).containsAll(java.util.List.of("Front Door", "Phone"))));
    }

    @Test
    public void cameraDialogEmbedsInALayout() throws Exception {
        MainActivity activity = openMain("c1001").get();
        CameraDialogFragment camera = new CameraDialogFragment();
        // commitNow adds the dialog fragment as an ordinary child of the content layout, so its
        // preview view must be attached there rather than in a dialog window.
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.main_content_layout, camera).commitNow();
        assertTrue(camera.getCameraPreviewView().isAttachedToWindow());
    }

    @Test
    public void otherCodesAreIgnoredAndADeniedPermissionOffersRetry() throws Exception {
        MainActivity activity = openWithVirtualCard();
        // The code text is wrapped in a URL, so it does not match the accepted form exactly; the
        // later asserts expect no toast and an open camera.
        System.setProperty("tasystem.camera.picture", qrPicture("https://example.com/ta.0123456789ab").getPath());
        ShadowToast.reset();
        activity.findViewById(R.id.fab).performClick();
        // No permission has been granted yet, so the press leads to a request. The result is
        // delivered here by hand as a denial, which must produce the retry snackbar.
        activity.onRequestPermissionsResult(721, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.scan_code_snackbar_permission_denied), snackbarText(activity));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.findViewById(R.id.fab).performClick();
        runCamera();
        // One second of frames with a non-matching code must produce no toast and leave the camera
        // dialog open.
        assertNull(ShadowToast.getLatestToast());
        assertTrue(activity.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CameraDialogFragment));
    }
}
