// Stand-in for Google Sign-In (a sign-in service that cannot be had here): an account chooser that
// answers with the e-mail in the system property "tasystem.google.account".
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Opens the account chooser and signs the kept account out. */
public class GoogleSignInClient {
    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    public Intent getSignInIntent() {
        return new Intent(context, AccountChooserActivity.class)
                .putExtra(AccountChooserActivity.EXTRA_CLIENT_ID, options.serverClientId);
    }

    public Task<Void> signOut() {
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }

    public Task<Void> revokeAccess() {
        GoogleSignIn.forget(context);
        return Tasks.forResult(null);
    }
}
