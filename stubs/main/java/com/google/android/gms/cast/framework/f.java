// Stand-in for the cast framework's cast session: a device and its remote media client; it connects at once.
package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.e;
import com.google.android.gms.cast.framework.media.l;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class f {
    private final List<e.d> listeners = new CopyOnWriteArrayList<>();
    private final l client;
    private CastDevice device;
    private boolean connected = true;

    public f(CastDevice device, l client) {
        this.device = device;
        this.client = client;
    }

    public boolean e() {
        return connected;
    }

    /** Connecting: never, as the stand-in connects at once. */
    public boolean f() {
        return false;
    }

    public l D() {
        return client;
    }

    public CastDevice C() {
        return device;
    }

    public void x(e.d listener) {
        listeners.add(listener);
    }

    public void H(e.d listener) {
        listeners.remove(listener);
    }

    /** The device was renamed on the network. */
    public void rename(String name) {
        device = new CastDevice(name);
        for (e.d listener : listeners) {
            listener.onDeviceNameChanged();
        }
    }

    void disconnect() {
        connected = false;
    }
}
