package com.google.android.gms.cast.framework.media.widget;

import android.widget.ImageView;

import androidx.annotation.NonNull;

/**
 * A screen holding control buttons in slots configured by its theme.
 */
public interface ControlButtonsContainer {
    @NonNull
    ImageView getButtonImageViewAt(int slot) throws IndexOutOfBoundsException;

    int getButtonTypeAt(int slot) throws IndexOutOfBoundsException;

    int getButtonSlotCount();

    @NonNull
    com.google.android.gms.cast.framework.media.uicontroller.b getUIMediaController();
}
