/*
 * Offers small file helpers: the base name of a path, a human-readable size, and a check that a
 * file exists, is readable and is non-empty, plus a forms folder path under external storage.
 */
package app.util;

import android.os.Environment;

import com.welrotix.utilities.SystemUtils;

import java.io.File;

public class FileUtils {
    public static final String formsDir = Environment.getExternalStorageDirectory().getPath() + "/forms";

    public static String getFileName(String imagePath) {
        return imagePath != "" && !imagePath.equals("") ? new File(imagePath).getName() : "";
    }

    public static String getFileSizeText(String imagePath) {
        String str = "0 b";
        try {
            File file = new File(imagePath);
            double kb = ((double) file.length()) / 1024.0d;
            double mb = ((double) file.length()) / 1048576.0d;
            String str2;

            // Sizes strictly above 1 MiB are shown in Mb: 1,572,864 bytes gives "1.50 Mb", while
            // exactly 1,048,576 gives "1024.00 Kb". A missing file has length 0 and gives "0.00
            // Kb".
            if (mb > 1.00d) {
                str2 = String.format("%.2f Mb", mb);
            } else {
                str2 = String.format("%.2f Kb", kb);
            }
            return str2;
        } catch (Exception ex) {
            return str;
        }
    }

    public static boolean isReadableFile(String imagePath) {
        boolean ret = false;
        try {
            File file = new File(imagePath);
            if (file.exists() && file.canRead() && file.length() > 0) {
                ret = true;
            }
        } catch (Exception ex) {
            SystemUtils.Companion.logException(ex);
        }
        return ret;
    }
}
