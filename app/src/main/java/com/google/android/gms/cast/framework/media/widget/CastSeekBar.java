/*
 * Draws a horizontal track across the view's full width with the played fraction over it in white,
 * line thickness a quarter of the height. setProgress stores position and duration in milliseconds
 * and asks for a redraw.
 */
package com.google.android.gms.cast.framework.media.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The seek bar of the controller screen: a track with the played part drawn over it.
 */
public class CastSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private long positionMs;
    private long durationMs;

    public CastSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setProgress(long positionMs, long durationMs) {
        this.positionMs = positionMs;
        this.durationMs = durationMs;
        // invalidate schedules onDraw with the new values.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(getHeight() / 4f);
        paint.setColor(Color.GRAY);
        canvas.drawLine(0, y, getWidth(), y, paint);
        // A zero or negative duration draws the bare track and avoids dividing by zero.
        if (durationMs > 0) {
            paint.setColor(Color.WHITE);
            // Example: 30000 of 120000 ms on a 400 px bar draws 100 px; min caps a position past
            // the end at the full width.
            canvas.drawLine(0, y, getWidth() * Math.min(1f, (float) positionMs / durationMs), y, paint);
        }
    }
}
