// Stand-in for SimpleCropView's CropImageView: an ImageView with a fixed crop frame (whole image for FREE, centred square for SQUARE); no dragging.
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.isseiaoki.simplecropview.callback.CropCallback;

public class CropImageView extends ImageView {

    public enum CropMode { FREE, SQUARE }

    public enum RotateDegrees {
        ROTATE_90D(90), ROTATE_M90D(-90);

        private final int value;

        RotateDegrees(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private Bitmap bitmap;
    private CropMode cropMode = CropMode.FREE;
    private int outputWidth;
    private int outputMaxWidth;
    private int outputMaxHeight;
    private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.PNG;
    private int compressQuality = 100;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        super.setImageBitmap(bm);
    }

    public void setCropMode(CropMode mode) {
        cropMode = mode;
    }

    public void rotateImage(RotateDegrees degrees) {
        if (bitmap == null) return;
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees.getValue());
        setImageBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
    }

    public RectF getActualCropRect() {
        if (bitmap == null) return new RectF();
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        if (cropMode == CropMode.FREE) return new RectF(0, 0, w, h);
        float side = Math.min(w, h);
        return new RectF((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
    }

    public void setOutputWidth(int width) {
        outputWidth = width;
        outputMaxWidth = outputMaxHeight = 0;
    }

    public void setOutputMaxSize(int maxWidth, int maxHeight) {
        outputMaxWidth = maxWidth;
        outputMaxHeight = maxHeight;
        outputWidth = 0;
    }

    public void setCompressFormat(Bitmap.CompressFormat format) {
        compressFormat = format;
    }

    public void setCompressQuality(int quality) {
        compressQuality = quality;
    }

    public void cropAsync(final CropCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        if (bitmap == null) {
            main.post(() -> callback.onError(new IllegalStateException("No image to crop")));
            return;
        }
        Rect r = new Rect();
        getActualCropRect().round(r);
        // Cropping and scaling run on the calling thread, and only the result is posted, unlike
        // the library, which crops on a background thread.
        Bitmap cropped = Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
        float scale = 1;
        if (outputWidth > 0) {
            scale = (float) outputWidth / r.width();
        } else if (outputMaxWidth > 0 && outputMaxHeight > 0) {
            scale = Math.min(1f, Math.min((float) outputMaxWidth / r.width(), (float) outputMaxHeight / r.height()));
        }
        if (scale != 1) {
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(r.width() * scale)),
                    Math.max(1, Math.round(r.height() * scale)), true);
        }
        final Bitmap result = cropped;
        main.post(() -> callback.onSuccess(result));
    }
}
