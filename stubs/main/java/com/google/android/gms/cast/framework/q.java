// Stand-in for the cast framework's session manager listener.
package com.google.android.gms.cast.framework;

public interface q<T> {
    void onSessionEnded(T session, int error);
}
