/*
 * Copies a parsed RecordList into plain Java objects. Each top-level header becomes a Group made
 * from its key and value, and each of that header's items becomes an Item. Groups keep the list's
 * order, and items keep their header's order.
 */
package org.welmero.model;

import java.util.ArrayList;
import java.util.List;

import app.model.RecordList;
import core.record.RecordHeader;

/** The profile answer: one group per module tag, with its version and its config items. */
public class ProfileResult {
    public final List<Group> groups = new ArrayList<>();

    public ProfileResult(RecordList list) {
        // An empty list leaves groups empty; a header with no items gives a Group with an empty
        // items list.
        for (int i = 0; i < list.getLength(); i++) {
            RecordHeader header = list.getHeader(i);
            Group group = new Group(header.getKey(), header.getValue());
            for (int j = 0; j < header.getItemCount(); j++) {
                RecordHeader item = header.getItem(j);
                group.items.add(new Item(item.getKey(), item.getValue()));
            }
            groups.add(group);
        }
    }

    public static class Group {
        public final String key;
        public final String value;
        public final List<Item> items = new ArrayList<>();

        public Group(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public static class Item {
        public final String name;
        public final String value;

        public Item(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
}
