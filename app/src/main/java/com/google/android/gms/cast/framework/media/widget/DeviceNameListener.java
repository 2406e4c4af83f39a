package com.google.android.gms.cast.framework.media.widget;

import com.google.android.gms.cast.e;

/**
 * Shows the new device name when the cast device is renamed.
 */
final class DeviceNameListener extends e.d {
    private final ExpandedControllerActivity activity;

    DeviceNameListener(ExpandedControllerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDeviceNameChanged() {
        ExpandedControllerActivity.accessUpdateDeviceName(activity);
    }
}
