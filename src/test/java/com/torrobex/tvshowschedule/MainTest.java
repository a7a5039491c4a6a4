package com.torrobex.tvshowschedule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

    @Test
    public void firstRunOpensSettingsOverMainAndFillsTheDrawerMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A current show list, so the first update reads it instead of downloading one.
        context.getSharedPreferences(Main.PREFS_NAME, 0).edit().putInt("installedVersion", 281).commit();
        FileOutputStream db = context.openFileOutput("ShowsDB", Context.MODE_PRIVATE);
        db.write((Calendar.getInstance().get(Calendar.MONTH) + "\n").getBytes());
        db.close();

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(context, Main.class);
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();

        assertEquals(Settings.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        ListAdapter menu = ((ListView) main.findViewById(R.id.leftMenuList)).getAdapter();
        List<String> titles = new ArrayList<>(), operations = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            LeftMenuItem item = (LeftMenuItem) menu.getItem(i);
            if (item.getTitle() != null)
                titles.add(item.getTitle());
            else
                operations.add(item.getOperation());
        }
        assertEquals(List.of("Subscriptions", "Settings", "Share"), titles);
        assertEquals(List.of("add_show", "remove_show", "update_db", "settings", "export", "import",
                "shareApp"), operations);
    }
}
