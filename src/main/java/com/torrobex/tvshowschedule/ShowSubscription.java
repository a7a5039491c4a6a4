/*
 * Holds a show name and its directory, and converts them to and from one stored line of the form
 * name;dir.
 */
package com.torrobex.tvshowschedule;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class ShowSubscription {
    private String showName;
    private String showDir;

    public static final String storedShowDataDelimiter = ";";

    public ShowSubscription(String name, String dir) {
        this.showName = name;
        this.showDir = dir;
    }

    public ShowSubscription(String name, Context context) {
        this.showName = name;
        this.showDir = this.getDir(name, context);
    }

    /**
     * Parses a stored line. A line with no delimiter, or with an empty dir part, leaves split with
     * one element, so split[1] throws. Any text after a second ';' is dropped.
     */
    public ShowSubscription(String stringFromFile) {
        String[] split = stringFromFile.split(storedShowDataDelimiter);
        this.showName = split[0];
        this.showDir = split[1];
    }

    public String getShowName() {
        return showName;
    }

    public String getShowDir() {
        return showDir;
    }

    public String getInStoreFormat() {
        return this.showName + storedShowDataDelimiter + this.showDir;
    }

    /**
     * Scans ShowsDB, skipping its header, for a line equal to name and returns the line after it.
     * It returns "ERROR" when no name matches, and null if the file can't be read or the match is
     * the last line.
     */
    public String getDir(String name, Context context) {
        // The file is closed on every return
        try (FileInputStream fis = context.openFileInput("ShowsDB")) {
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            br.readLine(); // skip header line
            String s;
            // entries are stored as a name line followed by a dir line
            while ((s = br.readLine()) != null) {
                if (s.equals(name)) {
                    return br.readLine();
                } else {
                    br.readLine();
                }
            }
        } catch (Exception e) {
            return null;
        }
        return "ERROR";
    }
}
