package com.torrobex.tvshowschedule;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * The README's start command: Robolectric plays the device. It starts the stand-in servers on
 * stubs/data, points the settings at them, restores the sample subscriptions, launches Main as the
 * launcher does, lets its first update finish and prints what the main screen shows, its bar first. Not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startStubs(new File("stubs/data"));
        Files.copy(new File("stubs/data/subscriptions.shw").toPath(),
                AppHost.context().getFileStreamPath("UserSubscriptions").toPath());
        Main main = AppHost.launch(AppHost.launcherIntent()).get();

        System.out.println("== Bar: " + ((Toolbar) main.findViewById(R.id.toolbar)).getTitle());
        print(main, "Past", R.id.pastList);
        print(main, "Today", R.id.todayList);
        print(main, "Upcoming", R.id.futureList);
        System.out.println("== Drawer: " + ((TextView) main.findViewById(R.id.userNicknameLabel)).getText()
                + ", " + ((TextView) main.findViewById(R.id.userLevelLabel)).getText());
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
