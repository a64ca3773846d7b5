/*
 * Small bitmap helpers for avatars and pictures: circular rounding, centre-cropping, PNG encoding
 * to a stream or to Base64 text, and downsampled decoding.
 */
package com.dalsano.app.ui2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageUtils
{
    /**
     * A circular drawable of the bitmap; a null bitmap gives an empty drawable.
     */
    public static RoundedBitmapDrawable roundedImage(Context context, Bitmap src)
    {
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(context.getResources(), src);
        if (src != null)
            dr.setCircular(true);
        return dr;
    }

    public static Bitmap cropToSquare(Bitmap bitmap)
    {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Keeps the centred square: a 400x300 bitmap gives size 300, x offset 50 and y offset 0.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
    }

    public static InputStream convertBitmapToInputStream(Bitmap bitmap)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 has no effect on the result.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /**
     * Decodes the stream of a width x height image, scaled down to about reqWidth x reqHeight.
     */
    public static Bitmap makeImageLite(InputStream stream, int width, int height, int reqWidth, int reqHeight)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // Doubles the sample size while halving once more still meets both required sides:
        // 1000x800 for 200x200 goes to 2, then 4, and stops because 1000/8 is 125, decoding at
        // about 250x200.
        while (width / (options.inSampleSize * 2) >= reqWidth && height / (options.inSampleSize * 2) >= reqHeight)
            options.inSampleSize *= 2;
        Bitmap sampled = BitmapFactory.decodeStream(stream, null, options);
        // The final scale forces exactly reqWidth x reqHeight, so the aspect ratio is not kept;
        // the width and height passed in must be those of the stream's image.
        return Bitmap.createScaledBitmap(sampled, reqWidth, reqHeight, true);
    }

    public static String encodeBase64(Bitmap bitmap)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // Base64.DEFAULT wraps lines, so the text contains newlines.
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
