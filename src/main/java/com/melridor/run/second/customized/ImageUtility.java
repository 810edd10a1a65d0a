/*
 * Decodes bitmaps from raw resources, files and streams, with optional subsampling, fitting to a
 * target box, EXIF-based rotation and JPEG re-encoding, and releases bitmaps held by views. The
 * sampled decoders pass sampleSize straight to BitmapFactory. The scaled ones first read only the
 * image bounds, derive a sample size, decode, then resize so the image fits inside dstWidth by
 * dstHeight with its aspect ratio kept. Decoders that catch exceptions return null on failure,
 * while decodeFileSampled, decodeFileScaled and decodeStreamScaled let I/O exceptions reach the
 * caller.
 */
package com.melridor.run.second.customized;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.view.View;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

import tw.com.velrenia.util.HelperUtil;

public class ImageUtility {
    /**
     * fastAlloc is unboxed, so a null value throws NullPointerException; the catch block unboxes
     * it again, so that exception leaves the method.
     */
    public static Bitmap decodeResourceWithFallback(Context context, int resource, Config config, int sampleSize, Boolean fastAlloc) {
        Bitmap bitmap = null;

        try {
            Options opts = new BitmapFactory.Options();

            if (fastAlloc) {
                Field field;
                // The field is looked up by name at run time; if no such public field exists,
                // getField throws and the catch retries the decode with fastAlloc false, which
                // skips this step.
                field = BitmapFactory.Options.class.getField("inNativeAlloc");
                field.setBoolean(opts, true);
            }

            opts.inPreferredConfig = config;
            // Marks the decoded pixels purgeable and lets them share the input data, the same pair
            // of options every sampled decoder here sets.
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            // A sample size of n keeps about one pixel in n along each axis, so 4 yields roughly a
            // quarter of the width and height.
            opts.inSampleSize = sampleSize;

            InputStream strm = context.getResources().openRawResource(resource);
            bitmap = BitmapFactory.decodeStream(strm, null, opts);
        }
        catch (Exception e) {
            if (fastAlloc) {
                // The retry happens at most once, since it passes false and the false branch logs
                // instead of retrying.
                bitmap = decodeResourceWithFallback(context, resource, config, sampleSize, false);
            }
            else {
                HelperUtil.LogE("ImageUtility", "ImageUtility Load bmp error " + e.toString());
            }

        }

        return bitmap;
    }

    /**
     * Catches nothing: a path that cannot be opened throws FileNotFoundException, and the pixel
     * format is fixed at ARGB_8888.
     */
    public static Bitmap decodeFileSampled(Context context, String path, int sampleSize) throws FileNotFoundException {
        Options opts = new BitmapFactory.Options();

        opts.inPreferredConfig = Config.ARGB_8888;
        opts.inPurgeable = true;
        opts.inInputShareable = true;
        opts.inSampleSize = sampleSize;

        InputStream strm = new FileInputStream(path);
        return BitmapFactory.decodeStream(strm, null, opts);
    }

    /**
     * The stream is read as given and left open for the caller; any exception is printed and null
     * is returned.
     */
    public static Bitmap decodeStreamSampled(Context context, InputStream istrm, Config config, int sampleSize) {
        Bitmap bitmap = null;

        try {
            Options opts = new BitmapFactory.Options();

            opts.inPreferredConfig = config;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inSampleSize = sampleSize;

            InputStream strm = istrm;

            bitmap = BitmapFactory.decodeStream(strm, null, opts);
        }

        catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public static Bitmap decodeResourceSampled(Context context, int resource, Config config, int sampleSize) {
        Bitmap bitmap = null;

        try {
            Options opts = new BitmapFactory.Options();

            opts.inPreferredConfig = config;
            opts.inPurgeable = true;
            opts.inInputShareable = true;
            opts.inSampleSize = sampleSize;

            InputStream strm = context.getResources().openRawResource(resource);
            bitmap = BitmapFactory.decodeStream(strm, null, opts);
        }

        catch (Exception e) {
            HelperUtil.LogE("ImageUtility", "ImageUtility Load bmp error " + e.toString());
        }

        return bitmap;
    }

    /**
     * Opens the file twice, first for bounds only and then for pixels, so the path must stay
     * readable between the two opens.
     */
    public static final Bitmap decodeFileScaled(Context context, String path, int dstWidth, int dstHeight) throws IOException {
        InputStream is = new FileInputStream(path);

        Options BitmapOptions = new BitmapFactory.Options();
        BitmapOptions.inJustDecodeBounds = true;// Just get the size of image
        BitmapFactory.decodeStream(is, null, BitmapOptions);
        is.close();

        int outWidth = BitmapOptions.outWidth;
        int outHeight = BitmapOptions.outHeight;

        is = new FileInputStream(path);

        // Integer ratio of source to target on the larger axis; 3200 by 2400 into 400 by 400 gives
        // max(8, 6) = 8, decoding about 400 by 300. dstWidth and dstHeight must be nonzero or this
        // division throws ArithmeticException.
        int sampleSize = Math.max(outWidth/ dstWidth, outHeight/ dstHeight);

        BitmapOptions = new BitmapFactory.Options();
        BitmapOptions.inSampleSize = sampleSize;
        Bitmap srcBitmap = BitmapFactory.decodeStream(is, null, BitmapOptions);

        Matrix m = new Matrix();
        RectF inRect = new RectF(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        RectF outRect = new RectF(0, 0, dstWidth, dstHeight);
        // CENTER picks one factor that fits the decoded image inside the box; 400 by 300 into 400
        // by 400 gives min(1, 1.33) = 1.
        m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

        float[] values = new float[9];
        m.getValues(values);

        // values[0] and values[4] are the x and y scale, equal under CENTER, so the aspect ratio
        // is kept; a source smaller than the box gets ratio 0 above, is decoded in full and is
        // enlarged here.
        return Bitmap.createScaledBitmap(srcBitmap, (int)(srcBitmap.getWidth() * values[0]), (int) (srcBitmap.getHeight() * values[4]), true);
    }

    /**
     * The same stream is read for the bounds and then for the pixels, so it is buffered and reset
     * to its start after the first pass.
     */
    public static final Bitmap decodeStreamScaled(Context context, InputStream is, int dstWidth, int dstHeight) throws IOException {

        is = new BufferedInputStream(is);
        // Marking with Integer.MAX_VALUE lets reset return to the start however many bytes the
        // bounds pass buffered.
        is.mark(Integer.MAX_VALUE);
        Options BitmapOptions = new BitmapFactory.Options();
        BitmapOptions.inJustDecodeBounds = true;// Just get the size of image
        BitmapFactory.decodeStream(is, null, BitmapOptions);
        is.reset();

        int outWidth = BitmapOptions.outWidth;
        int outHeight = BitmapOptions.outHeight;

        int sampleSize = Math.max(outWidth/ dstWidth, outHeight/dstHeight);

        BitmapOptions = new BitmapFactory.Options();
        BitmapOptions.inSampleSize = sampleSize;
        Bitmap srcBitmap = BitmapFactory.decodeStream(is, null, BitmapOptions);

        Matrix m = new Matrix();
        RectF inRect = new RectF(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
        RectF outRect = new RectF(0, 0, dstWidth, dstHeight);
        m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

        float[] values = new float[9];
        m.getValues(values);

        return Bitmap.createScaledBitmap(srcBitmap, (int)(srcBitmap.getWidth() * values[0]), (int) (srcBitmap.getHeight() * values[4]), true);
    }

    /**
     * Returns false if reading the EXIF data or the source file throws IOException, and true once
     * the JPEG has been written to out without an exception.
     */
    public static final boolean compressScaledFile(Context context, String path, String out, int dstWidth, int dstHeight) {
        Bitmap tmpBitmap =  null;
        int degree;

        try {
            File imageFile = new File(path);
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

            // Only the three rotations are handled; every other orientation value, including
            // mirrored ones, is written unrotated.
            switch(orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;

                default:
                    degree = 0;
                    break;
            }

            InputStream is = new FileInputStream(path);

            Options BitmapOptions = new BitmapFactory.Options();
            BitmapOptions.inJustDecodeBounds = true;// Just get the size of image
            BitmapFactory.decodeStream(is, null, BitmapOptions);
            is.close();

            int outWidth = BitmapOptions.outWidth;
            int outHeight = BitmapOptions.outHeight;

            is = new FileInputStream(path);

            int sampleSize = Math.max(outWidth/ dstWidth, outHeight/ dstHeight);

            BitmapOptions = new BitmapFactory.Options();
            BitmapOptions.inSampleSize = sampleSize;
            Bitmap srcBitmap = BitmapFactory.decodeStream(is, null, BitmapOptions);

            Matrix m = new Matrix();
            RectF inRect = new RectF(0, 0, srcBitmap.getWidth(), srcBitmap.getHeight());
            RectF outRect = new RectF(0, 0, dstWidth, dstHeight);
            m.setRectToRect(inRect, outRect, Matrix.ScaleToFit.CENTER);

            float[] values = new float[9];
            m.getValues(values);

            tmpBitmap = Bitmap.createScaledBitmap(srcBitmap, (int)(srcBitmap.getWidth() * values[0]), (int) (srcBitmap.getHeight() * values[4]), true);

            if (degree != 0) {
                Matrix  matrix = new Matrix();
                matrix.postRotate(degree);
                // Rotation follows scaling, so for 90 or 270 degrees width and height swap: a 400
                // by 300 result is saved as 300 by 400.
                tmpBitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, tmpBitmap.getWidth(), tmpBitmap.getHeight(), matrix, true);
            }
        } catch (IOException e) {
            return false;
        }

        boolean retVal = false;

        try {
            FileOutputStream fout = new FileOutputStream(out);
            // JPEG at quality 80; retVal is set once this call returns without throwing.
            tmpBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fout);
            retVal = true;
        } catch (Exception e) {

        }

        return retVal;
    }

    /**
     * Sets resource 0 on the view, then, if a drawable is still present, clears its callback and
     * recycles its bitmap; a drawable reaching the casts must be a BitmapDrawable or
     * ClassCastException is thrown.
     */
    public static final void recycleImage(ImageView imageV) {
        if (imageV.getDrawable() != null) {
            imageV.setImageResource(0);

            if ((BitmapDrawable)imageV.getDrawable() != null) {
                ((BitmapDrawable)imageV.getDrawable()).setCallback(null);

                if (((BitmapDrawable)imageV.getDrawable()).getBitmap() != null) {
                    ((BitmapDrawable)imageV.getDrawable()).getBitmap().recycle();
                }
            }
        }

    }

    /**
     * Same steps as recycleImage, applied to the view's background drawable.
     */
    public static final void recycleBackground(View view) {
        if (view.getBackground() != null) {
            view.setBackgroundResource(0);

            if ((BitmapDrawable)view.getBackground() != null) {
                ((BitmapDrawable)view.getBackground()).setCallback(null);

                if (((BitmapDrawable)view.getBackground()).getBitmap() != null) {
                    ((BitmapDrawable)view.getBackground()).getBitmap().recycle();
                }
            }
        }

    }
}
