package com.gs.stickit;

/**
 * A label (a row of the folders table); notecount is filled for the drawer.
 */
public class Label {

    public int id;
    public String name;
    public int notecount;

    public Label(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
