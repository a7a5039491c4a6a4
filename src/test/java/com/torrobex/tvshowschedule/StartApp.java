package com.torrobex.tvshowschedule;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: Robolectric plays the device, launches Main as the launcher does,
 * lets its first update finish and prints what the main screen shows. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Main.class);
        Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
        for (int i = 0; i < 600 && !(Main.isUpdated && !Main.locChanged); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        print(main, "Past", R.id.pastList);
        print(main, "Today", R.id.todayList);
        print(main, "Upcoming", R.id.futureList);
        System.out.println("== Drawer (" + ((android.widget.TextView) main.findViewById(R.id.userLevelLabel)).getText() + ")");
        ListAdapter menu = ((ListView) main.findViewById(R.id.leftMenuList)).getAdapter();
        for (int i = 0; i < menu.getCount(); i++) {
            LeftMenuItem item = (LeftMenuItem) menu.getItem(i);
            System.out.println(item.getTitle() != null ? item.getTitle() : "   " + item.getCaption());
        }
    }

    private static void print(Main main, String panel, int listId) {
        ListView list = main.findViewById(listId);
        System.out.println("== " + panel + (list.getVisibility() == View.VISIBLE ? " (shown)" : ""));
        ListAdapter rows = list.getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            ShowEntry show = (ShowEntry) rows.getItem(i);
            System.out.println("   " + show.getName() + " | " + show.getDate() + " | "
                    + show.getCap().replace('-', 'x') + " | " + show.getCapName());
        }
    }
}
