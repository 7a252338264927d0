package com.dralenia.android.tasystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.Button;
import android.widget.EditText;

import com.dralenia.android.tasystem.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTestSupport {

    @Test
    public void emptyUsernameGivesItsFieldError() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity activity = controller.get();
        EditText username = activity.findViewById(R.id.loginUsernameEditText);
        EditText password = activity.findViewById(R.id.loginPasswordEditText);
        password.setText("alice-pass");
        ((Button) activity.findViewById(R.id.loginButton)).performClick();
        assertEquals(activity.getString(R.string.login_enter_username), String.valueOf(username.getError()));
        assertNull(password.getError());
    }
}
