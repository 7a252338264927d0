// Stand-in for Google Sign-In (a sign-in service that cannot be had here): an account chooser that
// answers with the e-mail in the system property "tasystem.google.account".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/** Picks the account named by the setting, or cancels when none is set. */
public class AccountChooserActivity extends Activity {
    public static final String ACCOUNT_PROPERTY = "tasystem.google.account";
    static final String EXTRA_EMAIL = "email";
    static final String EXTRA_CLIENT_ID = "client_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = System.getProperty(ACCOUNT_PROPERTY);
        if (email == null || email.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            String clientId = getIntent().getStringExtra(EXTRA_CLIENT_ID);
            GoogleSignIn.remember(this, email, clientId);
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_EMAIL, email).putExtra(EXTRA_CLIENT_ID, clientId));
        }
        finish();
    }
}
