// Stand-in for Firebase Installations (needs Google's servers): an installation id generated once
// and kept in the app's storage.
package com.google.firebase.installations;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.ByteBuffer;
import java.util.UUID;

/** Gives this installation's id. */
public class FirebaseInstallations {
    private static final String STORE = "firebase_installations";
    private static final String KEY_ID = "fid";
    private static FirebaseInstallations instance = null;

    private final Context context;

    private FirebaseInstallations(Context context) {
        this.context = context;
    }

    public static FirebaseInstallations getInstance() {
        if (instance == null) {
            // Uses the current application instead of a FirebaseApp, so no Firebase setup is
            // needed, unlike the real getInstance, which throws IllegalStateException without a
            // default app.
            instance = new FirebaseInstallations(ActivityThread.currentApplication());
        }
        return instance;
    }

    public Task<String> getId() {
        SharedPreferences store = context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
        String id = store.getString(KEY_ID, null);
        if (id == null) {
            UUID uuid = UUID.randomUUID();
            byte[] bytes = ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits())
                    .putLong(uuid.getLeastSignificantBits()).array();
            id = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            store.edit().putString(KEY_ID, id).commit();
        }
        return Tasks.forResult(id);
    }
}
