/*
 * Static helpers for Android images, colors and views. They decode bitmaps and drawables from
 * content URIs or file paths, build tinted state lists and alpha-adjusted colors, fit or scale
 * bitmaps to a view or aspect ratio, and write images to storage. mergeAndSaveImages ties several
 * of them together: it decodes two files with loadBitmapFromPath, overlays them on a canvas, and
 * hands the result to saveBitmapAsync, whose queued BitmapSaveTask writes JPEG bytes and then
 * recycles the bitmap. Most failures are logged through SystemUtils and turned into a null or
 * unchanged result rather than thrown. The two toolbar tint methods wait on layout callbacks
 * before touching views.
 */
package app.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Handler;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.widget.AppCompatImageView;

import com.welrotix.form.R;
import com.welrotix.utilities.FileUtils;
import com.welrotix.utilities.SystemUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageUtils {
    /**
     * Opens the URI read-only through the content resolver and decodes directly from its file
     * descriptor with default options, so the full-size image is loaded. Any failure, including a
     * URI that cannot be opened, is logged and null is returned.
     */
    public static Bitmap loadBitmapFromUri(Context context, Uri uriPath) {
        Bitmap imageBitmap = null;
        try {
            BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
            AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uriPath, "r");
            imageBitmap = BitmapFactory.decodeFileDescriptor(afd.getFileDescriptor(), null, bitmapFactoryOptions);
            afd.close();
        } catch (Exception ex) {
            SystemUtils.Companion.logException(ex);
        }
        return imageBitmap;
    }

    /**
     * Decodes the file at full resolution, because inJustDecodeBounds is false and so pixels are
     * loaded, not just dimensions. BitmapFactory.decodeFile returns null for a missing or
     * undecodable file, and any exception is logged, so callers such as mergeAndSaveImages treat
     * null as an absent image.
     */
    public static Bitmap loadBitmapFromPath(String filePath) {
        Bitmap bmp = null;
        File file;
        try {
            file = new File(filePath);
            long fileLength = file.length();

            BitmapFactory.Options opt = new BitmapFactory.Options();

            opt.inJustDecodeBounds = false;

            bmp = BitmapFactory.decodeFile(filePath, opt);
        } catch (Exception ex) {
            SystemUtils.Companion.logException(ex);
        }

        return bmp;
    }

    /**
     * Tints the drawable through DrawableCompat and returns the same instance it was given.
     */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        androidx.core.graphics.drawable.DrawableCompat.setTint(drawable, color);

        return drawable;
    }

    /**
     * An empty state set matches every view state, so this list yields the one color whether the
     * view is pressed, checked, disabled or in any other state.
     */
    public static ColorStateList createColorStateList(int color) {
        int[][] states = new int[][]{
                new int[0]
        };
        int[] colors = new int[]{
                color
        };
        ColorStateList stateList = new ColorStateList(states, colors);

        return stateList;
    }

    /**
     * Builds a selector in which the activated, pressed, checked and focused states all share one
     * drawable of the color at 20% alpha, with white in every other case.
     */
    public static StateListDrawable createSelectorDrawable(Context context, int color) {
        StateListDrawable drawable = new StateListDrawable();
        int translucidColor = colorWithAlphaPercent(context, color, 20);
        ColorDrawable translucidDrawable = new ColorDrawable(translucidColor);
        drawable.addState(new int[]{
                android.R.attr.state_activated}, translucidDrawable);
        drawable.addState(new int[]{
                android.R.attr.state_pressed}, translucidDrawable);
        drawable.addState(new int[]{
                android.R.attr.state_checked}, translucidDrawable);
        drawable.addState(new int[]{
                android.R.attr.state_focused}, translucidDrawable);
        // The empty state set matches anything, and a StateListDrawable uses the first entry that
        // matches, so this default must stay last or it would hide the translucent states above
        // it.
        drawable.addState(new int[]{}, new ColorDrawable(androidx.core.content.ContextCompat.getColor(context, R.color.white)));

        return drawable;
    }

    /**
     * Lowers only the HSV value by 20% and keeps hue and saturation, so a value of 1.0 becomes 0.8
     * and 0.5 becomes 0.4. HSVToColor with a three-element array returns a fully opaque color, so
     * any alpha in finalColor is dropped. The context is not used.
     */
    public static int darkenColor(Context context, int finalColor) {
        float h, s, v;
        float[] colorHSV = new float[3];
        Color.colorToHSV(finalColor, colorHSV);
        h = colorHSV[0];
        s = colorHSV[1];
        v = colorHSV[2];
        v *= 0.8f;
        int hsvToColor = Color.HSVToColor(new float[]{h, s, v});

        return hsvToColor;
    }

    /**
     * Try-with-resources closes the stream even when decoding fails. Only IOException is caught
     * here; loadDrawableFromPath wraps this call and catches everything else. The URI string is
     * passed as the drawable's source name.
     */
    public static Drawable loadDrawableFromUri(Context context, Uri uriPath) {
        Drawable ret = null;
        try (InputStream stream = context.getContentResolver().openInputStream(uriPath)) {
            ret = Drawable.createFromStream(stream, uriPath.toString());
        } catch (IOException ex) {
            SystemUtils.Companion.logException(ex);
        }
        return ret;
    }

    /**
     * Turns the path into a file URI and reuses loadDrawableFromUri, so a path that cannot be read
     * yields null.
     */
    public static Drawable loadDrawableFromPath(Context context, String filePath) {
        Drawable ret = null;
        try {
            ret = loadDrawableFromUri(context, Uri.fromFile(new File(filePath)));
        } catch (Exception ex) {
            SystemUtils.Companion.logException(ex);
        }

        return ret;
    }

    /**
     * Maps a 0 to 100 percent onto the 0 to 255 alpha channel by multiplying by 2.55 and
     * truncating, so 20 gives an alpha near 51. Math.abs turns a negative percent into a positive
     * alpha. The color's own alpha is replaced, and the context is not used.
     */
    public static int colorWithAlphaPercent(Context context, int color, int percent) {
        return Color.argb(Math.abs((int) (2.55 * percent)), Color.red(color),
                Color.green(color), Color.blue(color));
    }

    /**
     * Keeps the RGB of the color and sets a fixed alpha of 10 out of 255, which makes the result
     * nearly transparent.
     */
    public static int getTranslucentColor(Context context, int color) {
        return Color.argb(10, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static Drawable getDrawableCompat(Context context, int drawableId) {
        androidx.appcompat.widget.AppCompatDrawableManager.get().getDrawable(context, drawableId);

        return androidx.core.content.ContextCompat.getDrawable(context, drawableId);
    }

    /**
     * Computes the on-screen size of the drawable when it is fitted inside the view with its
     * aspect ratio kept, returned as {width, height}. It first fills the view's width and derives
     * the height, and if that height overflows the view it fills the height instead. Example: a
     * 200x100 drawable in a 400x300 view gives 400x200; in a 400x150 view the derived height of
     * 200 is too tall, so the result is 300x150. The view must hold a drawable and be laid out,
     * otherwise its width and height are 0.
     */
    public static int[] getScaledImageSize(AppCompatImageView imgView) {
        int imgDrawableWidth = imgView.getDrawable().getIntrinsicWidth();
        int imgDrawableHeight = imgView.getDrawable().getIntrinsicHeight();

        // Get view dimensions
        int actualImageWidth = 0;
        int actualImageHeight = 0;

        actualImageWidth = imgView.getWidth();
        actualImageHeight = imgView.getHeight();

        int[] imgScaledSize = new int[2];
        imgScaledSize[0] = 0;
        imgScaledSize[1] = 0;
        imgScaledSize[0] = actualImageWidth;
        imgScaledSize[1] = (int) ((float) actualImageWidth / imgDrawableWidth * imgDrawableHeight);

        if (imgScaledSize[1] > actualImageHeight) {
            imgScaledSize[0] = (int) (imgDrawableWidth * ((float) actualImageHeight / imgDrawableHeight));
            imgScaledSize[1] = actualImageHeight;
        }

        return imgScaledSize;
    }

    /**
     * Returns true unless some process running at foreground importance lists this app's package
     * in its pkgList, so an empty process list counts as background.
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningProcesses = am.getRunningAppProcesses();
        boolean isInBackground = true;
        for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        isInBackground = false;
                    }
                }
            }
        }

        return isInBackground;
    }

    /**
     * Loads a base image and an overlay from two paths and draws the overlay on top of the base.
     * The result is queued to be saved under a timestamp name in the company directory, and that
     * name is returned rather than the full path. If only one file loads, that image is saved
     * alone; if both fail to load, or anything throws, null is returned.
     */
    public static String mergeAndSaveImages(String imgInternalPath, String minePath, boolean deleteMergedFiles) {
        String fileExt = ".png";
        String fileName = DateUtils.getTimestamp() + fileExt;

        try {
            Bitmap tmpBmp = loadBitmapFromPath(imgInternalPath);

            Bitmap tmpMineBmp = loadBitmapFromPath(minePath);

            // If there is nothing to merge return null
            if (tmpMineBmp == null && tmpBmp == null) return null;

            // Nothing to merge
            if (tmpBmp == null || tmpMineBmp == null) {
                // Only one image loaded, so tmpBmp is set to hold whichever bitmap exists and the
                // save below receives a non-null bitmap.
                if (tmpBmp == null) tmpBmp = tmpMineBmp;
            } else {
                // The base image decides the output size. The overlay is stretched to exactly
                // these dimensions and may lose its own aspect ratio.
                int emptyImageHeight = tmpBmp.getHeight();
                int emptyImagewidth = tmpBmp.getWidth();

                // Resize bitmap to merge
                tmpMineBmp = Bitmap.createScaledBitmap(tmpMineBmp, emptyImagewidth, emptyImageHeight, true);

                // Create and merge bitmaps
                Bitmap mergedBmp = Bitmap.createBitmap(emptyImagewidth, emptyImageHeight, tmpBmp.getConfig());
                Canvas canvas = new Canvas(mergedBmp);

                // The base is drawn first and the overlay second, so the overlay's opaque pixels
                // cover the base.
                if (tmpBmp != null) canvas.drawBitmap(tmpBmp, new Matrix(), null);
                if (tmpMineBmp != null) canvas.drawBitmap(tmpMineBmp, new Matrix(), null);

                tmpBmp = mergedBmp;
            }

            // saveBitmapAsync only posts the write, so the file may not exist yet when this method
            // returns its name. The posted task recycles tmpBmp once it has written it.
            saveBitmapAsync(tmpBmp, FormStorage.Companion.getCompanyDir() + fileName);

            if (deleteMergedFiles) {
                // The source files can be deleted here because both were already decoded into
                // memory above, and the queued save does not read them.
                FileUtils.Companion.deleteFile(imgInternalPath);
                FileUtils.Companion.deleteFile(minePath);
            }

            return fileName;
        } catch (Exception ex) {
            SystemUtils.Companion.logException(ex);
        }

        return null;
    }

    // Scale bitmap with scale factor. 1 = Nothing to scale, point 9 = 90% size, etc.
    public static Bitmap scaleBitmap(Bitmap bmp, double scaleFactor) {
        // A factor of exactly 1.0 returns the same bitmap instance; any other factor creates a new
        // one. Example: 1000x500 at 0.9 gives 900x450, with fractions truncated.
        if (scaleFactor == 1.0) return bmp;

        double newScaledWidth = bmp.getWidth() * scaleFactor;
        double newScaledHeight = bmp.getHeight() * scaleFactor;

        bmp = Bitmap.createScaledBitmap(bmp, (int) newScaledWidth, (int) newScaledHeight, false);

        return bmp;
    }

    /**
     * Reshapes bmp to the aspect ratio given as {width, height} in imgOriginalSize while keeping
     * one of bmp's own sides. A width of 0 is treated as no known ratio, and bmp is returned
     * unchanged.
     */
    public static Bitmap scaleBitmapToRatio(Bitmap bmp, int[] imgOriginalSize) {
        if (imgOriginalSize[0] == 0) return bmp;

        int currentWidth = bmp.getWidth();
        int currentHeight = bmp.getHeight();
        float imgRatio = (float) imgOriginalSize[0] / imgOriginalSize[1];

        int modifiedWidth;
        int modifiedHeight;

        // Keep the longer side and derive the other one from the ratio
        if (imgRatio > 1) {
            // A landscape ratio keeps the current width. For example, {1600, 800} gives a ratio of
            // 2.0, so an 800x800 bitmap becomes 800x400.
            modifiedWidth = currentWidth;
            modifiedHeight = (int) (modifiedWidth / imgRatio);
        } else {
            // A square or portrait ratio keeps the current height. For example, {900, 1600} gives
            // 0.5625, so an 800x800 bitmap becomes 450x800.
            modifiedHeight = currentHeight;
            modifiedWidth = (int) (imgRatio * modifiedHeight);
        }

        // scale bitmap to image ratio
        bmp = Bitmap.createScaledBitmap(bmp, modifiedWidth, modifiedHeight, false);

        return bmp;
    }

    /**
     * Decodes the Base64 text and writes the raw bytes to a new timestamp-named .png file in the
     * company directory. The file name is returned whether or not the write succeeded, and errors
     * are only logged.
     */
    public static String saveBase64Image(String base64Image) {
        String fileName = DateUtils.getTimestamp() + ".png";
        File file = new File(FormStorage.Companion.getCompanyDir() + fileName);
        FileOutputStream os;
        try {
            file.createNewFile();
            os = new FileOutputStream(file);
            os.write(Base64.decode(base64Image, Base64.DEFAULT));
            os.flush();
            os.close();
        } catch (Exception ex) {
            SystemUtils.Companion.logError("File write failed", ex);
        }

        return fileName;
    }

    /**
     * Runnable that compresses the bitmap to JPEG at quality 100, writes it to the file and then
     * recycles the bitmap. Recycling happens even when the write failed, so nothing may use the
     * bitmap after the task runs.
     */
    private static class BitmapSaveTask implements Runnable {
        private final Bitmap bitmap;
        private final File file;

        public BitmapSaveTask(Bitmap bitmap, String path) {
            this.bitmap = bitmap;
            this.file = new File(path);
        }

        @Override
        public void run() {
            FileOutputStream fos = null;
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytearrayoutputstream);
            byte[] byteArray = bytearrayoutputstream.toByteArray();
            try {
                fos = new FileOutputStream(file);
                fos.write(byteArray);
            } catch (IOException ioe) {
                SystemUtils.Companion.logException(ioe);
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException ioe) {
                        SystemUtils.Companion.logException(ioe);
                    }
                }
            }

            // Anticipate bitmap memory disposal
            bitmap.recycle();
        }
    }

    // Posts the save to the current thread's message queue
    public static void saveBitmapAsync(Bitmap bitmap, String path) {
        // new Handler() binds to the calling thread's Looper and throws if that thread has none.
        // The task then runs later on that same thread, not on a background thread.
        new Handler().post(new BitmapSaveTask(bitmap, path));
    }

    /**
     * Colors the toolbar's up button, which is found by the support library's up-navigation
     * content description. The listener fires on every layout pass until a match appears, then
     * tints the first match, which it casts to AppCompatImageButton, and removes itself.
     */
    public static void tintUpButton(final Activity activity, final int color) {
        // Wait for a layout pass so the button can be found by its content description
        final String description = activity.getString(R.string.abc_action_bar_up_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<>();
                decorView.findViewsWithText(outViews, description,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (outViews.isEmpty()) {
                    return;
                }

                androidx.appcompat.widget.AppCompatImageButton overflow = (androidx.appcompat.widget.AppCompatImageButton) outViews.get(0);
                overflow.setColorFilter(color);
                // The listener is removed only after success, so it keeps retrying on later
                // layouts while the button is not yet in the view tree.
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    /**
     * Uses the same layout-listener approach as tintUpButton, but it matches the overflow menu's
     * content description and casts the first match to AppCompatImageView.
     */
    public static void tintOverflowButton(final Activity activity, final int color) {
        // Wait for a layout pass so the button can be found by its content description
        final String description = activity.getString(R.string.abc_action_menu_overflow_description);
        final ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ArrayList<View> outViews = new ArrayList<>();
                decorView.findViewsWithText(outViews, description,
                        View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
                if (outViews.isEmpty()) {
                    return;
                }

                AppCompatImageView overflow = (AppCompatImageView) outViews.get(0);
                overflow.setColorFilter(color);
                decorView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    // Remove transparency and compress image
    public static void saveBitmapAsJpeg(Bitmap sketchBmp, String signFullPath) {
        // Synchronous counterpart of BitmapSaveTask: the JPEG bytes are written on the calling
        // thread. The passed bitmap is recycled at the end even if writing failed, so callers must
        // not draw it afterwards.
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
        sketchBmp.compress(Bitmap.CompressFormat.JPEG, 100, bytearrayoutputstream);
        byte[] b = bytearrayoutputstream.toByteArray();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(signFullPath);
            fos.write(b);
        } catch (IOException ex) {
            SystemUtils.Companion.logException(ex);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ex) {
                    SystemUtils.Companion.logException(ex);
                }
            }
        }
        sketchBmp.recycle();
    }
}
