// Stand-in for the cast framework's view binder: refreshed on each media status.
package com.google.android.gms.cast.framework.media.uicontroller;

public interface a {
    void onUpdate();
}
