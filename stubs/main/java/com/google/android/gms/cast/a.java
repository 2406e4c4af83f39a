// Stand-in for the cast framework's ad break clip info: title, image URL and when it may be skipped (-1:
// never).
package com.google.android.gms.cast;

public class a {
    private final String title;
    private final String imageUrl;
    private final long whenSkippableMs;

    public a(String title, String imageUrl, long whenSkippableMs) {
        this.title = title;
        this.imageUrl = imageUrl;
        this.whenSkippableMs = whenSkippableMs;
    }

    public long n2() {
        return whenSkippableMs;
    }

    public String Y1() {
        return title;
    }

    public String B1() {
        return imageUrl;
    }
}
