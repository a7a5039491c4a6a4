/*
 * Holds one player's name, picture, IPv4 address, game score and combo; a new player starts with
 * score 0 and combo 1.
 */
package com.torrobex.tvshowschedule;

import android.graphics.Bitmap;

import java.net.Inet4Address;

public class Player {
    String name;
    Bitmap picture;
    int gameScore;
    int combo;
    Inet4Address IPAddress;

    public Player(String name, Bitmap picture, Inet4Address IPAddress) {
        this.name = name;
        this.picture = picture;
        this.gameScore = 0;
        this.combo = 1;
        this.IPAddress = IPAddress;
    }
}
