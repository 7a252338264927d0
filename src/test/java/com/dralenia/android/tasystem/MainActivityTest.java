package com.dralenia.android.tasystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dralenia.android.tasystem.activity.LoginActivity;
import com.dralenia.android.tasystem.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppTestSupport {

    static TextView headerName(MainActivity activity) {
        return activity.findViewById(R.id.mainNavHeaderNameTextView);
    }

    @Test
    public void savedCustomerSkipsLoginAndLoadsTheHeader() throws Exception {
        saveCustomer("c1001");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity activity = controller.get();
        org.robolectric.shadows.ShadowLog.stream = System.out;
        try { waitFor(() -> "Alice Wong".contentEquals(headerName(activity).getText())); } finally {
            System.out.println("DEBUG progress=" + ((TextView) activity.findViewById(R.id.mainProgressTextView)).getText() + " snack=" + snackbarText(activity));
        }
        assertEquals("alice@example.com", ((TextView) activity.findViewById(R.id.mainNavHeaderEmailTextView)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.mainLoadingLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.appBarDashboardTabLayout).getVisibility());
    }
}
