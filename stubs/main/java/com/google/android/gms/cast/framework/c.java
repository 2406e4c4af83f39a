// Stand-in for the cast framework's shared context: one session manager per process.
package com.google.android.gms.cast.framework;

import android.content.Context;

public class c {
    private static c instance;
    private final p sessionManager = new p();

    public static synchronized c l(Context context) {
        if (instance == null) {
            instance = new c();
        }
        return instance;
    }

    public p j() {
        return sessionManager;
    }
}
