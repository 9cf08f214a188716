/*
 * Collects name and value pairs through Builder and keeps them in first-insertion order; adding a
 * name again replaces its value in its first place. build passes on the builder's own map, so
 * later adds also show in the built Headers.
 */
package http;

import java.util.LinkedHashMap;
import java.util.Map;

/** Request headers, in the order they were added. */
public class Headers {
    public final Map<String, String> values;

    private Headers(Map<String, String> values) {
        this.values = values;
    }

    public static class Builder {
        private final Map<String, String> values = new LinkedHashMap<>();

        public Builder add(String name, String value) {
            values.put(name, value);
            return this;
        }

        public Headers build() {
            return new Headers(values);
        }
    }
}
