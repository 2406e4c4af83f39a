// Stand-in for the cast framework's usage log: nothing is logged or sent.
package com.google.android.gms.internal.cast;

public class ch {
    public static void d(za feature) {
    }
}
