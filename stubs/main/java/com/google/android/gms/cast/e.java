// Stand-in for the cast framework's Cast API entry: only its listener class is used.
package com.google.android.gms.cast;

public class e {
    /** Listener for changes on the cast device. */
    public static class d {
        public void onDeviceNameChanged() {
        }
    }
}
