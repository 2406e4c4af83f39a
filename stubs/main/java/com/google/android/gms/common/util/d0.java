package com.google.android.gms.common.util;

/** Stand-in for the visible-for-testing marker. */
public @interface d0 {
}
