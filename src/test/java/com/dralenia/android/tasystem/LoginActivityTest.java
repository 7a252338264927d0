package com.dralenia.android.tasystem;

import static org.junit.Assert.assertEquals;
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

import com.dralenia.android.tasystem.activity.LoginActivity;
import com.dralenia.android.tasystem.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

    private LoginActivity activity;

    private void login(String username, String password) {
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
        login("  ", "alice-pass");
        assertEquals(activity.getString(R.string.login_enter_username), String.valueOf(usernameError()));

        login("alice", "");
        assertEquals(activity.getString(R.string.login_enter_password),
                String.valueOf(((EditText) activity.findViewById(R.id.loginPasswordEditText)).getError()));
    }

    @Test
    public void wrongPasswordGivesTheCredentialsError() throws Exception {
        login("alice", "wrong");
        waitFor(() -> usernameError() != null);
        assertEquals(activity.getString(R.string.login_username_password_incorrect), String.valueOf(usernameError()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void successSavesTheCustomerAndOpensMain() throws Exception {
        login("alice", "alice-pass");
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
        assertNull(usernameError());
    }
}
