// Stand-in for the cast framework's UI media controller: binds views to the remote media client of the
// session current when it is made, refreshes them on each status, then tells the post listener. The stand-in
// receiver has no queue, captions or seek dragging: those bindings leave the views as laid out.
package com.google.android.gms.cast.framework.media.uicontroller;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.framework.f;
import com.google.android.gms.cast.framework.media.l;
import com.google.android.gms.cast.framework.media.widget.CastSeekBar;
import com.google.android.gms.cast.y;
import com.google.android.gms.internal.cast.x1;
import com.google.android.gms.internal.cast.z1;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class b implements l.b {
    private final List<a> binders = new ArrayList<>();
    private final c progress = new c();
    private final Activity activity;
    private l.b postListener;

    public b(Activity activity) {
        this.activity = activity;
        f session = com.google.android.gms.cast.framework.c.l(activity).j().d();
        progress.client = session != null && session.e() ? session.D() : null;
        if (progress.client != null) {
            progress.client.addListener(this);
        }
    }

    @Override
    public void onStatusUpdated() {
        refresh();
        if (postListener != null) {
            postListener.onStatusUpdated();
        }
    }

    @Override
    public void onMetadataUpdated() {
        refresh();
        if (postListener != null) {
            postListener.onMetadataUpdated();
        }
    }

    private void refresh() {
        for (a binder : binders) {
            binder.onUpdate();
        }
    }

    public void n0(l.b listener) {
        postListener = listener;
    }

    public void P() {
        if (progress.client != null) {
            progress.client.removeListener(this);
        }
        binders.clear();
    }

    public c o0() {
        return progress;
    }

    public void M(View view, a binder) {
        binders.add(binder);
        binder.onUpdate();
    }

    private void onClick(View view, View.OnClickListener listener) {
        view.setOnClickListener(v -> {
            if (progress.client != null) {
                listener.onClick(v);
            }
        });
    }

    /** Play/pause toggle; the stop drawable is for live streams, which the stand-in does not have. */
    public void n(ImageView view, Drawable play, Drawable pause, Drawable stop, View progressView, boolean hideWhenLoading) {
        onClick(view, v -> progress.client.togglePlayback());
        M(view, () -> {
            y status = progress.client == null ? null : progress.client.m();
            if (status != null) {
                view.setImageDrawable(status.getPlayerState() == y.PLAYING ? pause : play);
            }
        });
    }

    public void L(View view, int skip) {
    }

    public void J(View view, int skip) {
    }

    public void I(View view, long ms) {
        onClick(view, v -> progress.client.seek(progress.positionMs() + ms));
    }

    public void E(View view, long ms) {
        onClick(view, v -> progress.client.seek(progress.positionMs() - ms));
    }

    public void m(ImageView view) {
    }

    /** Disconnect: ends the session. */
    public void D(View view) {
        view.setOnClickListener(v -> com.google.android.gms.cast.framework.c.l(activity).j().end());
    }

    /** The current item's image, with the placeholder shown until it loads. */
    public void p0(ImageView view, com.google.android.gms.cast.framework.media.b hints, View placeholder,
            com.google.android.gms.cast.framework.media.internal.b.Callback callback) {
        com.google.android.gms.cast.framework.media.internal.b loader =
                new com.google.android.gms.cast.framework.media.internal.b(activity, hints);
        loader.c(bitmap -> {
            view.setImageBitmap(bitmap);
            placeholder.setVisibility(bitmap == null ? View.VISIBLE : View.GONE);
            callback.onBitmapLoaded(bitmap);
        });
        M(view, new a() {
            private String url;

            @Override
            public void onUpdate() {
                MediaInfo info = progress.client == null ? null : progress.client.k();
                String next = info == null || info.k2() == null ? null : info.k2().getImageUrl();
                if (!Objects.equals(next, url)) {
                    url = next;
                    if (next != null) {
                        loader.d(Uri.parse(next));
                    }
                }
            }
        });
    }

    public void H(View view) {
        M(view, new x1(view, progress));
    }

    /**
     * updateIntervalMs is ignored: the bar moves only when a status or metadata update arrives,
     * whereas the cast framework also advances it on a timer at that interval.
     */
    public void t(CastSeekBar seekBar, long updateIntervalMs) {
        M(seekBar, () -> seekBar.setProgress(progress.positionMs(), progress.durationMs()));
    }

    public void t0(z1 seekListener) {
    }
}
