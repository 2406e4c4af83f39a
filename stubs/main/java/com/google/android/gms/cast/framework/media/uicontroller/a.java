package com.google.android.gms.cast.framework.media.uicontroller;

/** Stand-in for the cast framework's view binder: refreshed on each media status. */
public interface a {
    void onUpdate();
}
