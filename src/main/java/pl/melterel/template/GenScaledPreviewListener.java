/*
 * Callback that receives the Bitmap once a scaled preview is made.
 */
package pl.melterel.template;

import android.graphics.Bitmap;

public interface GenScaledPreviewListener {
    void onFinished(Bitmap bmp);
}
