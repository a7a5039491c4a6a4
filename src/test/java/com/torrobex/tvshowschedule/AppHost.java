package com.torrobex.tvshowschedule;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.StubServers;

/** The device's part for the tests and the start: stand-ins, settings, launching, waiting. */
class AppHost {

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences settings() {
        return context().getSharedPreferences(Main.PREFS_NAME, 0);
    }

    /** Starts the stand-in servers on the data folder and points the app's settings at them. */
    static void startStubs(File data) throws IOException {
        SharedPreferences.Editor editor = settings().edit();
        for (Map.Entry<String, String> base : StubServers.start(data).entrySet())
            editor.putString(base.getKey(), base.getValue());
        editor.commit();
    }

    static void write(File file, String... lines) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines));
    }

    static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context(), Main.class);
    }

    /** Main started from the given intent, its update (if any) finished. */
    static ActivityController<Main> launch(Intent intent) {
        ActivityController<Main> main = Robolectric.buildActivity(Main.class, intent).setup();
        waitForUpdate();
        return main;
    }

    static void waitForUpdate() {
        waitFor(() -> Main.isUpdated && !Main.locChanged);
    }

    /** Lets background work and the main looper run until the condition holds (at most 30 s). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
