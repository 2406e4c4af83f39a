/*
 * Asks the remote media client to skip the current ad when the skip view is tapped.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.view.View;

/**
 * Skips the playing ad when the skip view is tapped.
 */
final class SkipAdClickListener implements View.OnClickListener {
    private final ExpandedControllerActivity activity;

    SkipAdClickListener(ExpandedControllerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        com.google.android.gms.cast.framework.media.l client = ExpandedControllerActivity.accessRemoteMediaClient(activity);
        // With no client the tap does nothing.
        if (client != null) {
            client.skipAd();
        }
    }
}
