/*
 * Two callbacks, one for each outcome: onPictureCaptured carries the Bitmap and onCancel carries
 * nothing.
 */
package capture;

import android.graphics.Bitmap;

/**
 * What the camera screen hears from its camera fragment: the picture taken, or that none can be
 * taken.
 */
public interface PictureListener {
    void onPictureCaptured(Bitmap bitmap);

    void onCancel();
}
