/*
 * Finishes the activity when a cast session ends, whatever the error code.
 */
package com.google.android.gms.cast.framework.media.widget;

import com.google.android.gms.cast.framework.f;
import com.google.android.gms.cast.framework.q;

/**
 * Finishes the screen when its cast session ends.
 */
final class SessionListener implements q<f> {
    private final ExpandedControllerActivity activity;

    SessionListener(ExpandedControllerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSessionEnded(f session, int error) {
        // The error code is ignored.
        activity.finish();
    }
}
