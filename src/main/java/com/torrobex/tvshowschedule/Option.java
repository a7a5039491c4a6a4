package com.torrobex.tvshowschedule;

/**
 * One entry of the file chooser: a folder, a file or the ".." parent link. Entries sort by name,
 * ignoring case.
 */
public class Option implements Comparable<Option> {
    private String name;
    private String data;
    private String path;
    private boolean folder;
    private boolean parent;

    public Option(String name, String data, String path, boolean folder, boolean parent) {
        this.name = name;
        this.data = data;
        this.path = path;
        this.folder = folder;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getPath() {
        return path;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isParent() {
        return parent;
    }

    @Override
    public int compareTo(Option o) {
        return this.name.compareToIgnoreCase(o.getName());
    }
}
