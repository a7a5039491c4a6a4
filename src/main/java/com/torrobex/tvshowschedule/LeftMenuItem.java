/*
 * Holds one side-menu entry: either a button with an operation, icon and caption, or a section
 * header built from a title alone.
 */
package com.torrobex.tvshowschedule;

import android.graphics.Bitmap;

public class LeftMenuItem {
    public String operation; //operation identifies the left menu item independently of its caption
    private Bitmap icon;
    private String caption;
    private String title;

    public LeftMenuItem(String operation, Bitmap icon, String caption, String title){
        this.operation = operation;
        this.icon = icon;
        this.caption = caption;
        this.title = title;
    }

    /**
     * Header form: operation, icon and caption stay null, and LeftMenuAdapter treats the non-null
     * title as marking a header row.
     */
    public LeftMenuItem(String title){
        this.operation = null;
        this.icon = null;
        this.caption = null;
        this.title = title;
    }

    public Bitmap getIcon(){
        return this.icon;
    }
    public String getCaption(){
        return this.caption;
    }
    public String getTitle(){ return this.title; }
    public String getOperation(){
        return this.operation;
    }
}
