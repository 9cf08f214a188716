package org.lanvavik.com.preview.util;

/**
 * Pieces of text that link to a url.
 */
public final class LinkParser {
    /**
     * A link over the characters from start (inclusive) to end (exclusive).
     */
    public static final class LinkRange {
        public final int start;
        public final int end;
        public final String url;

        public LinkRange(int start, int end, String url) {
            this.start = start;
            this.end = end;
            this.url = url;
        }
    }
}
