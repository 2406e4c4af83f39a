// Stand-in for the cast framework's image loader: reads an http(s), file, content or android.resource URI and
// hands the bitmap (null if it fails) to the callback on the main thread.
package com.google.android.gms.cast.framework.media.internal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class b {
    /** Told when an image has loaded. */
    public interface Callback {
        void onBitmapLoaded(@Nullable Bitmap bitmap);
    }

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Callback callback;

    public b(Context context, com.google.android.gms.cast.framework.media.b hints) {
        this.context = context;
    }

    public void c(Callback callback) {
        this.callback = callback;
    }

    public void d(Uri uri) {
        handler.post(() -> {
            Bitmap bitmap = null;
            try (InputStream in = uri.getScheme() != null && uri.getScheme().startsWith("http")
                    ? new URL(uri.toString()).openStream() : context.getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in);
            } catch (IOException | RuntimeException e) {
                // Unreadable: the callback gets null.
            }
            if (callback != null) {
                callback.onBitmapLoaded(bitmap);
            }
        });
    }

    /** Cancels: pending loads tell no one. */
    public void a() {
        callback = null;
    }
}
