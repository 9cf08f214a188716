/*
 * Exposes a public, reassignable comparator field for ordering package names.
 */
package org.lanvavik.com.preview.core;

import java.util.Comparator;

public final class PackageOrderComparator {
    /**
     * Sorts "com.lanvavik.launcher" first, then "com.lanvavik.launcher.pro", then all other names
     * in natural string order.
     */
    public Comparator<String> comparator = new Comparator<String>() {

        @Override
        public int compare(String o1, String o2) {
            // Equal names return 0 first, so two identical special names don't both claim to come
            // first; a null first name throws here.
            if (o1.equals(o2)) {
                return 0;
            }
            if (o1.equals("com.lanvavik.launcher")) {
                return -1;
            } else if (o2.equals("com.lanvavik.launcher")) {
                return 1;
            }

            if (o1.equals("com.lanvavik.launcher.pro")) {
                return -1;
            } else if (o2.equals("com.lanvavik.launcher.pro")) {
                return 1;
            }

            // Example: "a.b" against "com.lanvavik.launcher.pro" already returned 1 above, while
            // "a.b" against "z.y" is negative here.
            return o1.compareTo(o2);
        }
    };
}
