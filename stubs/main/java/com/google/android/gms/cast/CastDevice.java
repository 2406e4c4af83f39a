// Stand-in for the cast framework's receiver device: its friendly name.
package com.google.android.gms.cast;

public class CastDevice {
    private final String name;

    public CastDevice(String name) {
        this.name = name;
    }

    public String m1() {
        return name;
    }
}
