package com.torrobex.tvshowschedule;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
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

    /** Taps a side menu entry, as a user does with the drawer open. */
    static void tapMenu(Main main, String operation) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ListView menu = main.findViewById(R.id.leftMenuList);
        for (int i = 0; i < menu.getAdapter().getCount(); i++)
            if (operation.equals(((LeftMenuItem) menu.getAdapter().getItem(i)).getOperation()))
                menu.getAdapter().getView(i, null, menu).performClick();
        slide(drawer);
    }

    /** No frames are drawn here, so the drawer's slide is driven by hand, two seconds of it. */
    static void slide(DrawerLayout drawer) {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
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
