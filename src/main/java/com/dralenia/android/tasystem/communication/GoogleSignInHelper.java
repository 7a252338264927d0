package com.dralenia.android.tasystem.communication;

import android.app.Activity;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.dralenia.android.tasystem.R;

public class GoogleSignInHelper {
    public static GoogleSignInClient getGoogleSignInClient(Activity activity){
        // The ID token is requested for the web client id held in resources, so a signed-in
        // account also carries a token issued for that client.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken( activity.getString( R.string.default_web_client_id ) )
                .build();

        //return GoogleSignInClient from this activity  and GoogleSignInOptions just created
        return GoogleSignIn.getClient( activity, gso );
    }

    public static void signOut(Activity activity){
        GoogleSignInClient mSignInClient = getGoogleSignInClient( activity );

        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount( activity );

        //only an account that is signed in gets signed out
        if ( signInAccount != null ) {
            //proceed to sign out and revoke access
            mSignInClient.signOut();
            // Both calls start background tasks and their results are not awaited, so this returns
            // before sign-out or revocation has finished.
            mSignInClient.revokeAccess();
        }
    }
}
