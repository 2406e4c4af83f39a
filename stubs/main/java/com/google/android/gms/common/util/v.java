// Stand-in for the platform version checks.
package com.google.android.gms.common.util;

import android.os.Build;

public final class v {
    public static boolean l() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public static boolean e() {
        return Build.VERSION.SDK_INT >= 16;
    }

    public static boolean h() {
        return Build.VERSION.SDK_INT >= 19;
    }
}
