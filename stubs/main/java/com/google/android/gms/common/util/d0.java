// Stand-in for the visible-for-testing marker.
package com.google.android.gms.common.util;

public @interface d0 {
}
