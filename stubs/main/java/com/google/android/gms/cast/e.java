package com.google.android.gms.cast;

/** Stand-in for the cast framework's Cast API entry: only its listener class is used. */
public class e {
    /** Listener for changes on the cast device. */
    public static class d {
        public void onDeviceNameChanged() {
        }
    }
}
