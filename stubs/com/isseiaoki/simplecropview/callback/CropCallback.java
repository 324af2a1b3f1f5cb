// Stand-in for SimpleCropView's CropCallback: receives the CropImageView stand-in's crop result.
package com.isseiaoki.simplecropview.callback;

import android.graphics.Bitmap;

public interface CropCallback {
    void onSuccess(Bitmap cropped);

    void onError(Throwable e);
}
