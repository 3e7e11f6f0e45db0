package app.util;

import com.welrotix.utilities.SystemUtils;

public class StringUtils {
    /**
     * This removes a trailing ".<integer>", so "photo.jpg.3" becomes "photo.jpg". A non-numeric or
     * empty suffix is logged and the path is returned unchanged.
     */
    public static String stripNumericSuffix(String imagePath) {
        int index = imagePath.lastIndexOf(".");
        if (index > -1) {
            index = index + 1;
            try {
                Integer.parseInt(imagePath.substring(index));
                return imagePath.substring(0, index - 1);
            } catch (Exception ex) {
                SystemUtils.Companion.logException(ex);
            }
        }
        return imagePath;
    }

    /**
     * This left-pads to length i, so padString("7", 3, '0') gives "007". A longer string is
     * returned untruncated.
     */
    public static String padString(String str, int i, char c) {
        StringBuilder padded = new StringBuilder();
        int len = str.length();
        for (int n = 0; n < i - len; n++) {
            padded.append(c);
        }
        padded.append(str);
        return padded.toString();
    }
}
