package com.google.android.gms.cast.framework.media.widget;

import android.widget.ImageView;

import androidx.annotation.NonNull;

/**
 * A screen holding control buttons in slots configured by its theme.
 */
public interface a {
    @NonNull
    ImageView n1(int slot) throws IndexOutOfBoundsException;

    int q1(int slot) throws IndexOutOfBoundsException;

    int h1();

    @NonNull
    com.google.android.gms.cast.framework.media.uicontroller.b C0();
}
