package com.google.android.gms.cast.framework.media.widget;

import com.google.android.gms.cast.framework.media.l;

import java.util.TimerTask;

/**
 * Updates the ad countdown on the UI thread; stops once the screen is gone.
 */
final class AdCountdownTask extends TimerTask {
    private final ExpandedControllerActivity activity;
    private final l client;

    AdCountdownTask(ExpandedControllerActivity activity, l client) {
        this.activity = activity;
        this.client = client;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || activity.isDestroyed()) {
            cancel();
            return;
        }
        activity.runOnUiThread(() -> ExpandedControllerActivity.accessUpdateAdCountdown(activity, client));
    }
}
