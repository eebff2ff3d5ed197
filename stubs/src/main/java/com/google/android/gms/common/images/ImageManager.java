/*
 * Stand-in for Google Play services' ImageManager: loads the image at a URI off the main thread
 * and hands the drawable to the listener on the main thread.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.URL;

public final class ImageManager {

    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    private final Context context;

    private ImageManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ImageManager create(Context context) {
        return new ImageManager(context);
    }

    /** A failed load gives a null drawable (no default image is given) with isRequestedDrawable false. */
    public void loadImage(OnImageLoadedListener listener, Uri uri) {
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Drawable drawable = null;
            try (InputStream in = new URL(uri.toString()).openStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap != null) {
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                }
            } catch (Exception e) {
                // Not loaded: the drawable stays null.
            }
            Drawable result = drawable;
            main.post(() -> listener.onImageLoaded(uri, result, result != null));
        }, "ImageManager").start();
    }
}
