package pl.melterel.template;

import android.graphics.Bitmap;

/**
 * Queued task that renders a Bitmap.
 */
public abstract class BitmapQueueAsyncTask extends TypedQueueAsyncTask<Bitmap> {
}
