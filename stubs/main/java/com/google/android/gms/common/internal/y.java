// Stand-in for the argument precondition check.
package com.google.android.gms.common.internal;

public final class y {
    public static void a(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
