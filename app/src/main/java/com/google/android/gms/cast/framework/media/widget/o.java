package com.google.android.gms.cast.framework.media.widget;

import com.google.android.gms.cast.e;

/**
 * Shows the new device name when the cast device is renamed.
 */
final class o extends e.d {
    private final ExpandedControllerActivity activity;

    o(ExpandedControllerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDeviceNameChanged() {
        ExpandedControllerActivity.accessUpdateDeviceName(activity);
    }
}
