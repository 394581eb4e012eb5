package com.lorbetix.conferencia.model;

import java.util.ArrayList;

/**
 * A row of the help screen's sample list.
 */
public class Item {

    public Item() {
    }

    /**
     * The sample list holds a single empty item.
     */
    public static ArrayList<Item> getTestingList() {
        ArrayList<Item> items = new ArrayList<>();
        items.add(new Item());
        return items;
    }
}
