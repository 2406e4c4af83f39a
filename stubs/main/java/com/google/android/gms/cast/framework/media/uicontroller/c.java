// Stand-in for the cast framework's playback progress source that the view binders read.
package com.google.android.gms.cast.framework.media.uicontroller;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.media.l;
import com.google.android.gms.cast.y;

import java.util.Locale;

public class c {
    l client;

    public long positionMs() {
        y status = client == null ? null : client.m();
        return status == null ? 0 : status.getPositionMs();
    }

    public long durationMs() {
        MediaInfo info = client == null ? null : client.k();
        return info == null ? 0 : info.getDurationMs();
    }

    public boolean isBuffering() {
        return client != null && client.s();
    }

    public static String format(long ms) {
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }
}
