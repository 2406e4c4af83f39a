package com.google.android.gms.common.internal;

/** Stand-in for the argument precondition check. */
public final class y {
    public static void a(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }
}
