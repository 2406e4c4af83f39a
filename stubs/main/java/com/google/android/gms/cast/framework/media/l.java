// Stand-in for the cast framework's remote media client: the media info and status that a run sets (as a
// receiver would report them), and the listeners it tells.
package com.google.android.gms.cast.framework.media;

import android.os.SystemClock;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.y;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class l {
    /** Listener for the client's media status and metadata. */
    public interface b {
        void onStatusUpdated();

        void onMetadataUpdated();
    }

    private final List<b> listeners = new CopyOnWriteArrayList<>();
    private MediaInfo mediaInfo;
    private y status;
    private long statusTime;

    public y m() {
        return status;
    }

    /** Whether the player is buffering. */
    public boolean s() {
        return status != null && status.getPlayerState() == y.BUFFERING;
    }

    /** The position in the current ad break clip, moved on by the time played since the last status. */
    public long d() {
        if (status == null) {
            return 0;
        }
        long played = status.getPlayerState() == y.PLAYING ? SystemClock.elapsedRealtime() - statusTime : 0;
        return status.getAdBreakClipPositionMs() + played;
    }

    public boolean r() {
        return mediaInfo != null;
    }

    public MediaInfo k() {
        return mediaInfo;
    }

    public void addListener(b listener) {
        listeners.add(listener);
    }

    public void removeListener(b listener) {
        listeners.remove(listener);
    }

    public void load(MediaInfo mediaInfo, y status) {
        this.mediaInfo = mediaInfo;
        for (b listener : listeners) {
            listener.onMetadataUpdated();
        }
        setStatus(status);
    }

    public void setStatus(y status) {
        this.status = status;
        statusTime = SystemClock.elapsedRealtime();
        for (b listener : listeners) {
            listener.onStatusUpdated();
        }
    }

    /** The receiver ends the ad break clip and goes on with the content. */
    public void skipAd() {
        if (status != null) {
            setStatus(new y(status.getPlayerState(), status.getPositionMs(), null, 0));
        }
    }

    public void togglePlayback() {
        if (status != null) {
            int state = status.getPlayerState() == y.PLAYING ? y.PAUSED : y.PLAYING;
            setStatus(new y(state, status.getPositionMs(), status.p1(), d()));
        }
    }

    public void seek(long positionMs) {
        if (status != null) {
            long duration = mediaInfo == null ? positionMs : mediaInfo.getDurationMs();
            setStatus(new y(status.getPlayerState(), Math.max(0, Math.min(positionMs, duration)), status.p1(), d()));
        }
    }
}
