// Stand-in for the cast framework's usage-log features.
package com.google.android.gms.internal.cast;

public enum za {
    CAF_EXPANDED_CONTROLLER
}
