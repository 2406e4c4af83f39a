// Stand-in for the cast framework's loading indicator binder: shown while the player buffers.
package com.google.android.gms.internal.cast;

import android.view.View;

import com.google.android.gms.cast.framework.media.uicontroller.a;
import com.google.android.gms.cast.framework.media.uicontroller.c;

public class x1 implements a {
    private final View view;
    private final c progress;

    public x1(View view, c progress) {
        this.view = view;
        this.progress = progress;
    }

    @Override
    public void onUpdate() {
        view.setVisibility(progress.isBuffering() ? View.VISIBLE : View.GONE);
    }
}
