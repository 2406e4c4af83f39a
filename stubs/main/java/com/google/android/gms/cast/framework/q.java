package com.google.android.gms.cast.framework;

/** Stand-in for the cast framework's session manager listener. */
public interface q<T> {
    void onSessionEnded(T session, int error);
}
