/*
 * Robolectric tests of the login screen against the stub server. They cover field validation,
 * wrong credentials, a successful login that stores the customer id and opens the main screen, an
 * unreachable server, sign-in through the account chooser, and tap sequences on the title. Each
 * login builds a new LoginActivity, fills both fields and clicks the button. Outcomes are read
 * from field errors, snackbars, started intents and shared preferences, with waitFor used wherever
 * a server reply decides the result.
 */
package com.dralenia.android.tasystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dralenia.android.tasystem.activity.LoginActivity;
import com.dralenia.android.tasystem.activity.MainActivity;
import com.dralenia.android.tasystem.activity.SavedSettings;
import com.dralenia.android.tasystem.activity.TestActivity;
import com.dralenia.android.tasystem.communication.Session;
import com.google.android.gms.auth.api.signin.AccountChooserActivity;
import com.google.android.gms.common.SignInButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

    private LoginActivity activity;

    private void login(String username, String password) {
        // Each call builds a new activity and keeps it in the field, because the error helpers and
        // assertions read from it.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.loginUsernameEditText)).setText(username);
        ((EditText) activity.findViewById(R.id.loginPasswordEditText)).setText(password);
        ((Button) activity.findViewById(R.id.loginButton)).performClick();
    }

    private CharSequence usernameError() {
        return ((EditText) activity.findViewById(R.id.loginUsernameEditText)).getError();
    }

    @Test
    public void emptyFieldsGiveTheirFieldErrors() {
        // A username of only spaces counts as empty. The error is checked right after the click,
        // with no wait for a server reply.
        login("  ", "alice-pass");
        assertEquals(activity.getString(R.string.login_enter_username), String.valueOf(usernameError()));

        login("alice", "");
        assertEquals(activity.getString(R.string.login_enter_password),
                String.valueOf(((EditText) activity.findViewById(R.id.loginPasswordEditText)).getError()));
    }

    @Test
    public void wrongPasswordGivesTheCredentialsError() throws Exception {
        login("alice", "wrong");
        // The credentials error comes only with the server's reply, so the test waits for it. No
        // activity must be started.
        waitFor(() -> usernameError() != null);
        assertEquals(activity.getString(R.string.login_username_password_incorrect), String.valueOf(usernameError()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void successSavesTheCustomerAndOpensMain() throws Exception {
        login("alice", "alice-pass");
        // The activity finishing marks the switch to the main screen.
        waitFor(() -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("c1001", context.getSharedPreferences(context.getString(R.string.saved_preferences_name), 0)
                .getString(context.getString(R.string.saved_customer_id), null));
    }

    @Test
    public void unreachableServerOffersRetry() throws Exception {
        server.stop();
        login("alice", "alice-pass");
        waitFor(() -> snackbarText(activity) != null);
        assertEquals("Server Unreachable", snackbarText(activity));
        // An unreachable server shows the snackbar instead of setting a credentials error on the
        // field.
        assertNull(usernameError());
    }

    private LoginActivity googleSignIn(String account) {
        // With a null account, the property stays unset, and the chooser's result then leads to
        // the failure snackbar asserted below.
        if (account != null) {
            System.setProperty(AccountChooserActivity.ACCOUNT_PROPERTY, account);
        }
        try {
            activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((SignInButton) activity.findViewById(R.id.loginGoogleButton)).getChildAt(0).performClick();
            Intent chooserIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
            AccountChooserActivity chooser = Robolectric.buildActivity(AccountChooserActivity.class, chooserIntent).setup().get();
            // Hands the chooser's result code and intent back to the login activity, as the system
            // would deliver it.
            shadowOf(activity).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
            return activity;
        } finally {
            // The property is cleared even if setup throws, so a later test never sees a leftover
            // account.
            System.clearProperty(AccountChooserActivity.ACCOUNT_PROPERTY);
        }
    }

    @Test
    public void googleSignInLogsInTheCustomerWithThatEmail() throws Exception {
        googleSignIn("bob@example.com");
        waitFor(() -> activity.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The signed-in account's email selects the session's customer, c1002 here.
        assertEquals("c1002", Session.getInstance().getCustomerId());
    }

    @Test
    public void googleSignInFailuresShowTheirSnackbars() throws Exception {
        googleSignIn("stranger@example.com");
        waitFor(() -> snackbarText(activity) != null);
        assertEquals("Authentication failed", snackbarText(activity));

        googleSignIn(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Google sign in failed (12501)", snackbarText(activity));
        // After a failed sign-in, the sign-in button is still shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginGoogleButton).getVisibility());
    }

    /** Taps the title's 3x3 grid cells named by the codes. */
    private void tapTitle(String codes) {
        View title = activity.findViewById(R.id.loginTitleTextView);
        // Each character's index in this string picks a cell row by row: index % 3 is the column
        // and index / 3 is the row.
        String grid = "r^7<A>LvJ";
        for (char code : codes.toCharArray()) {
            int index = grid.indexOf(code);
            // Taps the centre of the cell. For example, index 4 gives column 1 and row 1, so x =
            // 1.5 × width / 3 = width / 2 and y = height / 2.
            float x = (index % 3 + 0.5f) * title.getWidth() / 3;
            float y = (index / 3 + 0.5f) * title.getHeight() / 3;
            long now = SystemClock.uptimeMillis();
            title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            title.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        }
        // Idles once after the whole sequence, so an activity start or snackbar it causes has run
        // before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void titleSecretCodesOpenTheFontScreenAndClearTheSettings() {
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        tapTitle("^^vv<><>A");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), next.getComponent().getClassName());
        TestActivity fonts = Robolectric.buildActivity(TestActivity.class, next).setup().get();
        ListView list = (ListView) ((ViewGroup) fonts.findViewById(android.R.id.content)).getChildAt(0);
        // The first row's first child text begins with a font family name and a size in dp.
        assertTrue(((TextView) ((ViewGroup) list.getAdapter().getView(0, null, list)).getChildAt(0)).getText().toString()
                .startsWith("sans-serif-thin 56dp "));

        SavedSettings settings = SavedSettings.getInstance(activity);
        // The flag is set to true first, so that clearing can be seen as it turning false.
        settings.saveNotificationUnlocked(true);
        tapTitle("<LvJ>A");
        assertEquals("Cleared all settings", snackbarText(activity));
        // The same settings instance reads false after the clear, so the clear updates the live
        // object and not only the stored data.
        assertFalse(settings.notification.unlocked);
    }
}
