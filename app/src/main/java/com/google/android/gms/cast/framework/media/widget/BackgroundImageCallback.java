package com.google.android.gms.cast.framework.media.widget;

import android.graphics.Bitmap;

import com.google.android.gms.cast.framework.media.internal.b;

/**
 * Updates the screen once the background artwork has loaded, so that it can be blurred.
 */
final class BackgroundImageCallback implements b.Callback {
    private final ExpandedControllerActivity activity;

    BackgroundImageCallback(ExpandedControllerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        ExpandedControllerActivity.accessUpdateUi(activity);
    }
}
