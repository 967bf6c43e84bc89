package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;

/**
 * Stand-in for Google Play services' image loader: reads the image at a Uri through the content
 * resolver and answers on the main looper, with a null drawable that is not the requested one
 * when the image can't be read.
 */
public class ImageManager
{
    public interface OnImageLoadedListener
    {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    private final Context mContext;

    private ImageManager(Context context)
    {
        mContext = context;
    }

    public static ImageManager create(Context context)
    {
        return new ImageManager(context);
    }

    public void loadImage(final OnImageLoadedListener listener, final Uri uri)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                Drawable drawable = null;
                try (InputStream stream = mContext.getContentResolver().openInputStream(uri))
                {
                    drawable = Drawable.createFromStream(stream, uri.toString());
                }
                catch (Exception exception)
                {
                    // unreadable: answered below as not the requested drawable
                }
                listener.onImageLoaded(uri, drawable, drawable != null);
            }
        });
    }
}
