package com.welletec.android.modules;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

/**
 * Turns a player's icon into the text that travels to Unity.
 */
abstract class FatAppSocialGamingBase
{
    interface IconConsumer
    {
        void onImageConverted(String inEncodedImage);
    }

    /**
     * Draws the drawable into a bitmap of its size and hands the consumer that bitmap as a PNG
     * in Base64, on one line, since it travels inside a comma-separated Unity message.
     */
    protected void convertToBase64PNG(Drawable inDrawable, IconConsumer inConsumer)
    {
        Bitmap bitmap = Bitmap.createBitmap(inDrawable.getIntrinsicWidth(), inDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        inDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        inDrawable.draw(canvas);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        inConsumer.onImageConverted(Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP));
    }
}
