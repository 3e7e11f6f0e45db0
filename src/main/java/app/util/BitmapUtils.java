/*
 * Groups static Android helpers for images and views. decodeSampledBitmap decodes a file in two
 * passes: a bounds-only pass fills outWidth and outHeight, calculateInSampleSize turns those into
 * a downscale factor, and a second pass decodes at that factor. The other helpers convert dp to
 * pixels, build a themed 1 dp divider, load drawables from a URI or path, hide the soft keyboard,
 * and check whether a file decodes as an image.
 */
package app.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.welrotix.utilities.SystemUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        // The factor starts at 2 and only grows by doubling, so the result is a power of two of at
        // least 2. Example: a 4000x3000 image with a 1000x750 request gives halves of 2000x1500;
        // 2000/2 and 1500/2 still meet the request, so the factor becomes 4, and 2000/4 falls
        // short, so 4 is returned.
        int inSampleSize = 2;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static int dpToPx(float dp, Context context) {
        // densityDpi over 160 is the number of pixels per dp; the cast truncates, so 10 dp at 480
        // dpi gives 30 px.
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160.0f));
    }

    public static Bitmap decodeSampledBitmap(String imagePath, int reqWidth, int reqHeight) {
        Bitmap bitmap = null;
        File f = new File(imagePath);
        long fileSize = f.length();
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            // Must be reset so the second decode allocates pixels instead of reading the bounds
            // again.
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeFile(imagePath, options);
        } catch (Exception ex) {
            SystemUtils.Companion.logException(ex);
        }
        return bitmap;
    }

    public static View createDivider(Context context) {
        TypedArray attrs = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
        Drawable d = attrs.getDrawable(0);
        attrs.recycle();
        View div = new View(context);
        div.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.0f, context.getResources().getDisplayMetrics())));
        div.setBackgroundDrawable(d);
        return div;
    }

    public static Drawable loadDrawable(Context context, Uri uri) {
        Drawable d = null;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            d = Drawable.createFromStream(stream, uri.toString());
        } catch (IOException e) {

        }
        return d;
    }

    public static Drawable loadDrawableFromPath(Context context, String imagePath) {
        Drawable d = null;
        try {
            d = loadDrawable(context, Uri.fromFile(new File(imagePath)));
        } catch (Exception e) {

        }
        return d;
    }

    public static void hideKeyboard(Context c, View t) {
        ((InputMethodManager) c.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(t.getWindowToken(), 0);
    }

    public static boolean isValidImage(String imagePath) {
        boolean valid = true;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if (imagePath == null || imagePath.equals("")) {
            return false;
        }
        BitmapFactory.decodeFile(imagePath, options);
        // A bounds-only decode of a missing or undecodable file leaves outWidth and outHeight at
        // -1.
        if (options.outWidth == -1 || options.outHeight == -1) {
            valid = false;
        }
        return valid;
    }
}
