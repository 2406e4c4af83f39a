// Stand-in for the cast framework's seek tooltip binder: the stand-in seek bar is not dragged, so it keeps
// the layout.
package com.google.android.gms.internal.cast;

import android.widget.RelativeLayout;

import com.google.android.gms.cast.framework.media.uicontroller.a;
import com.google.android.gms.cast.framework.media.uicontroller.c;
import com.google.android.gms.cast.framework.media.widget.CastSeekBar;

public class z1 implements a {
    public z1(RelativeLayout container, CastSeekBar seekBar, c progress) {
    }

    @Override
    public void onUpdate() {
    }
}
