/*
 * Listens to the remote media client and refreshes the activity: a status update records the
 * negated result of the client's r() in mediaNotLoaded and then refreshes the UI, while a metadata
 * update refreshes the metadata.
 */
package com.google.android.gms.cast.framework.media.widget;

import com.google.android.gms.cast.framework.media.l;

/**
 * Updates the screen from the remote media client's status and metadata.
 */
final class MediaClientListener implements l.b {
    private final ExpandedControllerActivity activity;

    MediaClientListener(ExpandedControllerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStatusUpdated() {
        l client = ExpandedControllerActivity.accessRemoteMediaClient(activity);
        // Without a client the update is ignored.
        if (client != null) {
            // Set before the refresh so the UI update sees the new value.
            activity.mediaNotLoaded = !client.r();
            ExpandedControllerActivity.accessUpdateUi(activity);
        }
    }

    @Override
    public void onMetadataUpdated() {
        ExpandedControllerActivity.accessUpdateMetadata(activity);
    }
}
