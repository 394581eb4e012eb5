/*
 * Static sample list of 25 items, built once when the class loads and kept both in insertion order
 * and in a map keyed by id.
 */
package com.lorbetix.conferencia.fragment.dummy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DummyContent {
    public static final Map<String, DummyItem> ITEM_MAP = new HashMap<>();

    public static final List<DummyItem> ITEMS = new ArrayList<>();

    static {
        // Ids run "1" to "25", so ITEM_MAP.get("3") gives the third element of ITEMS.
        for (int i=1; i<=25; i++) {
            DummyItem item = new DummyItem(String.valueOf(i), "Item " + i, buildDetails(i));
            ITEMS.add(item);
            ITEM_MAP.put(item.id, item);
        }
    }

    private static String buildDetails(int position) {
        StringBuilder builder = new StringBuilder();
        builder.append("Details about Item: ").append(position);
        // Item n gets n repeated detail lines, e.g. item 2 has the header plus two more lines.
        for (int i = 0; i < position; i++) {
            builder.append("\nMore details information here.");
        }
        return builder.toString();
    }

    public static class DummyItem {
        public final String id;
        public final String content;
        public final String details;

        public DummyItem(String id, String content, String details) {
            this.id = id;
            this.content = content;
            this.details = details;
        }

        @Override
        public String toString() {
            return content;
        }
    }
}
