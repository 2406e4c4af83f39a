// Stand-in for the cast framework's media metadata: string values by key, and an image URL.
package com.google.android.gms.cast;

import java.util.HashMap;
import java.util.Map;

public class t {
    public static final String TITLE = "com.google.android.gms.cast.metadata.TITLE";
    public static final String SUBTITLE = "com.google.android.gms.cast.metadata.SUBTITLE";
    private final Map<String, String> values = new HashMap<>();
    private final String imageUrl;

    public t(String title, String subtitle, String imageUrl) {
        values.put(TITLE, title);
        values.put(SUBTITLE, subtitle);
        this.imageUrl = imageUrl;
    }

    public String k2(String key) {
        return values.get(key);
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
