// Stand-in for the cast framework's media status: player state, stream position, and the ad break clip
// playing now (null when no ad plays) with the position within it.
package com.google.android.gms.cast;

public class y {
    public static final int PLAYING = 1;
    public static final int PAUSED = 2;
    public static final int BUFFERING = 3;
    private final int playerState;
    private final long positionMs;
    private final a adBreakClip;
    private final long adBreakClipPositionMs;

    public y(int playerState, long positionMs, a adBreakClip, long adBreakClipPositionMs) {
        this.playerState = playerState;
        this.positionMs = positionMs;
        this.adBreakClip = adBreakClip;
        this.adBreakClipPositionMs = adBreakClipPositionMs;
    }

    public boolean K3() {
        return adBreakClip != null;
    }

    public a p1() {
        return adBreakClip;
    }

    public int getPlayerState() {
        return playerState;
    }

    public long getPositionMs() {
        return positionMs;
    }

    public long getAdBreakClipPositionMs() {
        return adBreakClipPositionMs;
    }
}
