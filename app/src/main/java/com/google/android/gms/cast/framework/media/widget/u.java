package com.google.android.gms.cast.framework.media.widget;

import com.google.android.gms.cast.framework.f;
import com.google.android.gms.cast.framework.q;

/**
 * Finishes the screen when its cast session ends.
 */
final class u implements q<f> {
    private final ExpandedControllerActivity activity;

    u(ExpandedControllerActivity activity, Void unused) {
        this.activity = activity;
    }

    @Override
    public void onSessionEnded(f session, int error) {
        activity.finish();
    }
}
