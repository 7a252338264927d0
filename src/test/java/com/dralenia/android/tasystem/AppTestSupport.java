package com.dralenia.android.tasystem;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.recyclerview.widget.RecyclerView;

import com.dralenia.android.tasystem.activity.AccountCardsPreferenceFragment;
import com.dralenia.android.tasystem.activity.LoginActivity;
import com.dralenia.android.tasystem.activity.MainActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stub attendance server with the test data (src/test/resources/test-data.json: every day a workday, so no figure depends on the date) for each test, points the app at it and
 * clears the app's process-wide singletons, as a fresh process would have them.
 */
public abstract class AppTestSupport {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0, Path.of("src/test/resources/test-data.json"));
        System.setProperty("tasystem.server.url", server.url());
        relaunch();
    }

    /** Clears the process-wide singletons, as a new process has them; stored data stays. */
    protected static void relaunch() throws Exception {
        clearStatic("com.dralenia.android.tasystem.communication.Command", "mInstance");
        clearStatic("com.dralenia.android.tasystem.communication.Session", "mInstance");
        clearStatic("com.dralenia.android.tasystem.activity.SavedSettings", "ourInstance");
        clearStatic("com.google.firebase.installations.FirebaseInstallations", "instance");
        clearStatic("androidx.camera.lifecycle.ProcessCameraProvider", "instance");
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("tasystem.server.url");
    }

    private static void clearStatic(String className, String fieldName) throws Exception {
        Field field = Class.forName(className).getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds; server replies arrive on other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not reached in time");
            }
            Thread.sleep(10);
        }
    }

    static void saveCustomer(String id) {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences(context.getString(R.string.saved_preferences_name), 0).edit()
                .putString(context.getString(R.string.saved_customer_id), id).commit();
    }

    /** Launches as the launcher does with a saved customer, and waits for the main screen's load. */
    protected ActivityController<MainActivity> openMain(String customerId) throws InterruptedException {
        saveCustomer(customerId);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent next = shadowOf(login).getNextStartedActivity();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        waitFor(() -> controller.get().findViewById(R.id.mainLoadingLayout).getVisibility() == View.GONE);
        return controller;
    }

    /** Picks a drawer item. */
    protected static void navigate(MainActivity activity, int itemId) {
        NavigationView navigationView = activity.findViewById(R.id.nav_view);
        navigationView.getMenu().performIdentifierAction(itemId, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of the visible text views under root, in layout order. */
    protected static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (root instanceof TextView) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }

    protected static String snackbarText(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /** Registers a virtual card on the account cards tab, as a user does. */
    static void registerCard(MainActivity activity, AccountCardsPreferenceFragment cards, String alias) throws Exception {
        Preference preference = cards.findPreference(cards.getString(R.string.pref_account_virtual_card_new));
        preference.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText editText = dialog.findViewById(android.R.id.edit);
        assertEquals(Build.BRAND + " " + Build.MODEL, editText.getText().toString());
        editText.setText(alias);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.account_register_card_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @SuppressWarnings("unchecked")
    /** The texts of one list row, bound as the list binds it. */
    static List<String> row(RecyclerView recycler, int position) {
        RecyclerView.Adapter adapter = recycler.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(recycler, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return texts(holder.itemView);
    }

    /** The first view of the type under root, depth first. */
    static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
