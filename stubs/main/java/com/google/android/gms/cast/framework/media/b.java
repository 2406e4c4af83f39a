// Stand-in for the cast framework's image hints: what an image is for and the size wanted.
package com.google.android.gms.cast.framework.media;

public class b {
    public final int type;
    public final int width;
    public final int height;

    public b(int type, int width, int height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }
}
