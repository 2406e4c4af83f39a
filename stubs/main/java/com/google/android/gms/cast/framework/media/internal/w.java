// Stand-in for the cast framework's metadata helper: the subtitle line of an item.
package com.google.android.gms.cast.framework.media.internal;

import com.google.android.gms.cast.t;

public class w {
    public static String e(t metadata) {
        return metadata.k2(t.SUBTITLE);
    }
}
