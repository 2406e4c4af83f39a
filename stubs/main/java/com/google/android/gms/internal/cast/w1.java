// Stand-in for the cast framework's stream duration text binder.
package com.google.android.gms.internal.cast;

import android.widget.TextView;

import com.google.android.gms.cast.framework.media.uicontroller.a;
import com.google.android.gms.cast.framework.media.uicontroller.c;

public class w1 implements a {
    private final TextView view;
    private final c progress;

    public w1(TextView view, c progress) {
        this.view = view;
        this.progress = progress;
    }

    @Override
    public void onUpdate() {
        view.setText(c.format(progress.durationMs()));
    }
}
