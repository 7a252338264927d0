package com.dralenia.android.tasystem;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Starts the stub attendance server with the sample data for each test, points the app at it and
 * clears the app's process-wide singletons, as a fresh process would have them.
 */
public abstract class AppTestSupport {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(0, Path.of("stubs/server/data.json"));
        System.setProperty("tasystem.server.url", server.url());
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
}
