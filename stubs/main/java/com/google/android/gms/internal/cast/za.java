package com.google.android.gms.internal.cast;

/** Stand-in for the cast framework's usage-log features. */
public enum za {
    CAF_EXPANDED_CONTROLLER
}
