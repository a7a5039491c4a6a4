/*
 * Orders strings by the number before their first underscore, compared as a long. So "9_b" sorts
 * before "15_a", although plain string order would not. Equal numbers give 0, and a non-numeric
 * prefix throws.
 */
package com.torrobex.tvshowschedule;

import java.util.Comparator;
import java.util.Scanner;

public class StringComparator implements Comparator<String> {
    @Override
    public int compare(String s1, String s2) {
        Scanner date1Scanner = new Scanner(s1);
        Scanner date2Scanner = new Scanner(s2);
        date1Scanner.useDelimiter("_");
        date2Scanner.useDelimiter("_");
        long a = Long.parseLong(date1Scanner.next());
        long b = Long.parseLong(date2Scanner.next());
        date1Scanner.close();
        date2Scanner.close();
        if (a < b) {
            return -1;
        }
        if (a > b) {
            return 1;
        }
        return 0;
    }
}
