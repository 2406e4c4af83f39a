/*
 * Shows a loaded ad cover bitmap in the activity's cover view and hides the status text in its
 * place.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.graphics.Bitmap;
import android.view.View;

import com.google.android.gms.cast.framework.media.internal.b;

/**
 * Shows the loaded ad cover in place of the status text.
 */
final class AdCoverCallback implements b.Callback {
    private final ExpandedControllerActivity activity;

    AdCoverCallback(ExpandedControllerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        // A null bitmap changes nothing, so the status text stays visible.
        if (bitmap != null) {
            ExpandedControllerActivity.accessCoverImageView(activity).setImageBitmap(bitmap);
            // Shown before the status text is hidden, so the two never both go missing.
            ExpandedControllerActivity.accessCoverImageView(activity).setVisibility(View.VISIBLE);
            ExpandedControllerActivity.accessStatusTextView(activity).setVisibility(View.GONE);
        }
    }
}
