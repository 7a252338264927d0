// Stand-in for Google Sign-In (a sign-in service that cannot be had here): an account chooser that
// answers with the e-mail in the system property "tasystem.google.account".
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Entry points; the signed-in account is kept in the app's storage. */
public final class GoogleSignIn {
    /** The status of a sign-in the user cancelled. */
    public static final int SIGN_IN_CANCELLED = 12501;
    private static final String STORE = "google_sign_in";
    private static final String KEY_EMAIL = "email";
    private static final String KEY_CLIENT_ID = "client_id";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences store = store(context);
        String email = store.getString(KEY_EMAIL, null);
        return email == null ? null : new GoogleSignInAccount(email, store.getString(KEY_CLIENT_ID, null));
    }

    /** Always complete: the account, or an ApiException with the status. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data != null ? data.getStringExtra(AccountChooserActivity.EXTRA_EMAIL) : null;
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        }
        return Tasks.forResult(new GoogleSignInAccount(email, data.getStringExtra(AccountChooserActivity.EXTRA_CLIENT_ID)));
    }

    static void remember(Context context, String email, String clientId) {
        store(context).edit().putString(KEY_EMAIL, email).putString(KEY_CLIENT_ID, clientId).apply();
    }

    static void forget(Context context) {
        store(context).edit().clear().apply();
    }

    private static SharedPreferences store(Context context) {
        return context.getApplicationContext().getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }
}
