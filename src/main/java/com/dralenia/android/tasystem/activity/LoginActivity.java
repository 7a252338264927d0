/*
 * Signs the user in with a username and password or with a Google ID token, and opens MainActivity
 * once a customer ID is known. onCreate skips the screen entirely when Session already holds a
 * saved customer ID. Otherwise it wires up the form, the Google button and a tap-code input on the
 * title. Both sign-in paths go through Command and end in onAuthenticationSuccess, which stores
 * the ID, or onAuthenticationFailed, which clears it and re-enables the form. The snackbar field
 * holds the current error snackbar, which each new attempt dismisses.
 */
package com.dralenia.android.tasystem.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.dralenia.android.tasystem.R;
import com.dralenia.android.tasystem.activity.component.SecretLocker;
import com.dralenia.android.tasystem.communication.Command;
import com.dralenia.android.tasystem.communication.GoogleSignInHelper;
import com.dralenia.android.tasystem.communication.Session;

public class LoginActivity extends Activity {

    // App popups
    private Snackbar snackbar = null;

    // Services
    private Session session;
    private SavedSettings savedSettings;
    private Command command;

    // Secrets
    private SecretLocker fontTestSecretLocker;
    private SecretLocker clearSettingsSecretLocker;

    // The UI
    private Button button;
    private TextView buttonTextView;
    private SignInButton signInButton;
    private View contentLayout;
    private EditText usernameEditText;
    private EditText passwordEditText;
    private ProgressBar progressBar;

    // Google sign-in helper
    private GoogleSignInClient googleSignInClient;
    /**
     * Request code that onActivityResult matches so it can tell the Google sign-in result apart
     * from other results.
     */
    private static final int RC_GOOGLE_SIGN_IN = 8964;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The notification service is started before the login check, so it runs whether or not
        // this screen is shown.
        NotificationService.start(getApplicationContext());

        command = Command.getInstance(this);
        savedSettings = SavedSettings.getInstance(getApplicationContext());
        // Session is seeded from the persisted customer ID, so an earlier successful login carries
        // over when the app restarts.
        session = Session.getInstance(savedSettings.customerId);

        String customerId = session.getCustomerId();
        // An existing customer ID means the user is already signed in: go straight to the
        // dashboard without inflating the login layout.
        if (customerId != null) {
            gotoDashboardActivity();
            finish();
            return;
        }

        setContentView(R.layout.login_activity_layout);

        button = findViewById(R.id.loginButton);
        buttonTextView = findViewById(R.id.loginOrTextView);

        signInButton = findViewById(R.id.loginGoogleButton);
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setColorScheme(SignInButton.COLOR_DARK);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startGoogleSignIn();
            }
        });

        // Controls
        contentLayout = findViewById(R.id.loginLayout);
        usernameEditText = findViewById(R.id.loginUsernameEditText);
        passwordEditText = findViewById(R.id.loginPasswordEditText);
        passwordEditText.setTypeface(Typeface.DEFAULT);
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Pressing Done on the keyboard submits the form like the login button; every
                // other action returns false and gets default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    startAuthentication();
                    return true;
                }
                return false;
            }
        });
        progressBar = findViewById(R.id.loginProgressBar);
        button = findViewById(R.id.loginButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startAuthentication();
            }
        });

        // Special activation from secret sequence
        final Context context = this;
        // Both lockers receive every code from the title's touch listener, so each one matches its
        // own sequence independently and runs its callback when that sequence is complete.
        fontTestSecretLocker = new SecretLocker("^^vv<><>A", 2000, new SecretLocker.onSecretLockerUnlockedListener() {
            @Override
            public void onSecretLockerUnlocked() {
                startActivity(new Intent(context, TestActivity.class));
            }
        });
        clearSettingsSecretLocker = new SecretLocker("<LvJ>A", 500, new SecretLocker.onSecretLockerUnlockedListener() {
            @Override
            public void onSecretLockerUnlocked() {
                // Wipes the saved settings, restarts the notification service against the cleared
                // state, and confirms with a short snackbar.
                savedSettings.clearAll();
                NotificationService.restart(getApplicationContext());
                Snackbar.make(contentLayout, "Cleared all settings", Snackbar.LENGTH_SHORT).show();
            }
        });

        TextView titleTextView = findViewById(R.id.loginTitleTextView);
        titleTextView.setOnTouchListener(new View.OnTouchListener() {
            // Maps a touch point to a cell of a 3x3 grid over the view, in row-major order. In a
            // 300x300 view, x=250 and y=10 give column 2, row 0, index 2, which is '7'. Any index
            // outside 0 to 8 gives a space.
            private char getCode(int width, int height, float x, float y) {
                char[] codes = new char[]{'r', '^', '7', '<', 'A', '>', 'L', 'v', 'J',};
                int columnCount = 3;
                int rowCount = 3;
                int column = (int) (x / (width / columnCount));
                int row = (int) (y / (height / rowCount));
                int index = row * columnCount + column;
                return index >= 0 && index < 9 ? codes[index] : ' ';
            }

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Only touch-down counts, so each tap feeds one code. Returning false leaves the
                // event to the view's normal handling.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    char code = getCode(view.getWidth(), view.getHeight(), motionEvent.getX(), motionEvent.getY());
                    fontTestSecretLocker.input(code);
                    clearSettingsSecretLocker.input(code);
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Asks Command to cancel any login still pending when the activity goes away.
        command.cancelLogin();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Only results carrying RC_GOOGLE_SIGN_IN are handled; all others are ignored.
        if (requestCode == RC_GOOGLE_SIGN_IN) {
            handleGoogleSignInResult(intent);
        }
    }

    private void startAuthentication() {
        // Clear error if any
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }
        usernameEditText.setError(null);
        passwordEditText.setError(null);

        // The username is trimmed and written back so the field shows exactly what is sent. The
        // password is sent as typed, spaces included.
        String username = usernameEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString();
        usernameEditText.setText(username);

        // The username is checked first, so at most one field error shows per attempt and no
        // request is made.
        if (username.equals("")) {
            usernameEditText.setError(getString(R.string.login_enter_username));
            return;
        }
        if (password.equals("")) {
            passwordEditText.setError(getString(R.string.login_enter_password));
            return;
        }

        // The form stays disabled until Command answers; both listener outcomes lead to
        // onAuthenticationSuccess or onAuthenticationFailed.
        setUiEnabled(false);

        command.login(username, password, new Command.LoginListener() {
            @Override
            public void onSuccess(String customerId) {
                onAuthenticationSuccess(customerId);
            }

            @Override
            public void onFailed(int errorCode, String errorMessage) {
                onAuthenticationFailed(errorCode, errorMessage, true);
            }
        });
    }

    /**
     * Stores the ID in memory and on disk so the next launch skips login, and updates the
     * notification service for the new customer. It then opens the dashboard and finishes, so the
     * form is never re-enabled.
     */
    private void onAuthenticationSuccess(String customerId) {
        session.setCustomerId(customerId);
        savedSettings.saveCustomerId(customerId);
        NotificationService.update(getApplicationContext());
        gotoDashboardActivity();
    }

    /**
     * showOnField is true for password login and false for Google. Unreachable, server error and
     * server URL codes show the server's message, and password login gets a lasting snackbar
     * whose retry reruns startAuthentication on the current fields. Every other code is shown as
     * bad credentials.
     */
    private void onAuthenticationFailed(int errorCode, String errorMessage, boolean showOnField) {
        if (errorCode == Command.ERROR_SERVER_UNREACHABLE || errorCode == Command.ERROR_SERVER_ERROR
                || errorCode == Command.ERROR_SERVER_URL) {
            if (showOnField) {
                snackbar = Snackbar.make(contentLayout, errorMessage, Snackbar.LENGTH_INDEFINITE)
                        .setAction(getString(R.string.retry), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                startAuthentication();
                            }
                        });
            } else {
                snackbar = Snackbar.make(contentLayout, errorMessage, Snackbar.LENGTH_LONG);
            }
            snackbar.show();
        } else {
            if (showOnField) {
                usernameEditText.setError(getString(R.string.login_username_password_incorrect));
            } else {
                snackbar = Snackbar.make(contentLayout, "Authentication failed", Snackbar.LENGTH_LONG);
                snackbar.show();
            }
        }
        // Clear any customer ID storage and allow retry
        session.setCustomerId(null);
        savedSettings.saveCustomerId(null);
        setUiEnabled(true);

        // Sign out from Google if it was in use
        if (googleSignInClient != null) {
            // Signs out and revokes access on the client used for the failed attempt before
            // dropping it; startGoogleSignIn builds a new client on the next try.
            googleSignInClient.signOut();
            googleSignInClient.revokeAccess();
            googleSignInClient = null;
        }
    }

    private void startGoogleSignIn() {
        // Clear error if any
        if (snackbar != null) {
            snackbar.dismiss();
            snackbar = null;
        }

        setUiEnabled(false);

        // Lazy-loading
        if (googleSignInClient == null) {
            googleSignInClient = GoogleSignInHelper.getGoogleSignInClient(this);
        }

        // The result comes back through onActivityResult under RC_GOOGLE_SIGN_IN, and the form
        // stays disabled until then.
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_GOOGLE_SIGN_IN);
    }

    private void handleGoogleSignInResult(Intent data) {
        // The Task returned from this call is always completed, no need to attach a listener.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        String idToken;
        try {
            // getResult throws ApiException when the sign-in did not succeed, and its status code
            // is shown to the user.
            GoogleSignInAccount account = task.getResult(ApiException.class);
            idToken = account.getIdToken();

            onGoogleSignInSuccess(idToken);
        } catch (ApiException e) {
            onGoogleSignInFailed(e.getStatusCode());
        }
    }

    private void onGoogleSignInSuccess(String idToken) {
        // A null ID token is treated as a failed sign-in with status 0, because the server login
        // needs the token.
        if (idToken != null) {
            command.loginWithGoogle(idToken, new Command.LoginListener() {
                @Override
                public void onSuccess(String customerId) {
                    onAuthenticationSuccess(customerId);
                }

                @Override
                public void onFailed(int errorCode, String errorMessage) {
                    // false selects the Google branch of onAuthenticationFailed: a timed snackbar
                    // instead of a field error or a retry action.
                    onAuthenticationFailed(errorCode, errorMessage, false);
                }
            });
        } else {
            onGoogleSignInFailed(0);
        }
    }

    private void onGoogleSignInFailed(int statusCode) {
        // Dropping the client makes the next attempt build a fresh one.
        googleSignInClient = null;
        setUiEnabled(true);
        snackbar = Snackbar.make(contentLayout, "Google sign in failed (" + statusCode + ")", Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    private void setUiEnabled(boolean enabled) {
        usernameEditText.setEnabled(enabled);
        passwordEditText.setEnabled(enabled);
        // While disabled, both buttons and buttonTextView are hidden and the progress bar is
        // shown, so no second request can start. INVISIBLE keeps their space in the layout.
        button.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        signInButton.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        buttonTextView.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        progressBar.setVisibility(enabled ? View.INVISIBLE : View.VISIBLE);
        button.setEnabled(enabled);
    }

    private void gotoDashboardActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so Back from the dashboard does
        // not return here.
        finish();
    }
}
