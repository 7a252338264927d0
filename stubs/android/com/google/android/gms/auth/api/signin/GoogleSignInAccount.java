// Stand-in for Google Sign-In (a sign-in service that cannot be had here): an account chooser that
// answers with the e-mail in the system property "tasystem.google.account".
package com.google.android.gms.auth.api.signin;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/** A signed-in account; its ID token is an unsigned JWT holding the e-mail and the client id. */
public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String email, String serverClientId) {
        this.idToken = serverClientId == null ? null : createIdToken(email, serverClientId);
    }

    private static String createIdToken(String email, String audience) {
        try {
            JSONObject payload = new JSONObject().put("email", email).put("aud", audience);
            int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
            return Base64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8), flags) + "."
                    + Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), flags) + ".";
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getIdToken() {
        return idToken;
    }
}
