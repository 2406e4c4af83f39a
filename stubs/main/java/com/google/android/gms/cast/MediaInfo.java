// Stand-in for the cast framework's media info: the loaded item's metadata and stream duration.
package com.google.android.gms.cast;

public class MediaInfo {
    private final t metadata;
    private final long durationMs;

    public MediaInfo(t metadata, long durationMs) {
        this.metadata = metadata;
        this.durationMs = durationMs;
    }

    public t k2() {
        return metadata;
    }

    public long getDurationMs() {
        return durationMs;
    }
}
