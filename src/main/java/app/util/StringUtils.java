/*
 * Provides string helpers: removing a dot-number suffix, left padding, emptiness checks, splitting
 * with optional removal of empty items, and Base64 conversion through UTF-8 that returns an empty
 * string on failure.
 */
package app.util;

import android.util.Base64;

import com.welrotix.utilities.SystemUtils;

import java.util.ArrayList;

public class StringUtils {
    public static String stripNumericSuffix(String imagePath) {
        // A suffix after the last dot is removed only if it parses as an int: "scan.jpg.3" becomes
        // "scan.jpg", while "scan.jpg" is returned unchanged after the parse failure is logged.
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

    public static String padString(String str, int i, char c) {
        StringBuilder padded = new StringBuilder();
        int len = str.length();
        // Strings already at or beyond length i are returned unpadded and never truncated.
        for (int n = 0; n < i - len; n++) {
            padded.append(c);
        }
        padded.append(str);
        return padded.toString();
    }

	public static boolean isNotEmpty(String text)
	{
		boolean ret = false;
		if(text!=null) if(text.length()>0) ret = true;

		return ret;
	}

	/**
	 * Follows the same rule as stripNumericSuffix, with the parse result kept in a flag.
	 */
	public static String stripTrailingNumber(String text)
	{
		String ret = text;
		boolean ok = false;
		int index = text.lastIndexOf(".");
		if(index>-1)
		{
			String trail = text.substring(index+1);

			try
			{
				Integer.parseInt(trail);
				ok = true;
			}
			catch(Exception e)
			{
				SystemUtils.Companion.logException(e);
			}


			if(ok)
			{
				ret = text.substring(0,index);
			}
		}

		return ret;
	}

	public static String base64Decode(String text)
	{
		String ret = "";

		try
		{
			byte[] buffer = Base64.decode(text,Base64.DEFAULT);
			ret = new String(buffer,"UTF-8");
		}
		catch(Exception e)
		{

		}

		return ret;
	}

	public static String padLeft(String text,int length,char pad)
	{
		StringBuilder builder = new StringBuilder();
		int textLength = text.length();
		for(int i=0;i<(length-textLength);i++)
		{
			builder.append(pad);
		}
		builder.append(text);

		return builder.toString();
	}

	public static String[] split(String text,String separator,boolean removeEmpty)
	{
		// The separator is a regular expression, so characters such as '.' or '|' must be escaped.
		// String.split already drops trailing empty items, and removeEmpty also drops leading and
		// inner ones.
		String[] ret = text.split(separator);
		if(removeEmpty)
		{
			ArrayList<String> myList = new ArrayList<>();

			for(String item:ret)
			{
				if(item!=null) if(!item.equals("")) myList.add(item);
			}

			ret = myList.toArray(new String[]{});
		}

		return ret;
	}

	public static String base64Encode(String text)
	{
		String ret = "";

		try
		{
			// Base64.DEFAULT wraps long output into lines and ends it with a newline.
			ret = Base64.encodeToString(text.getBytes("UTF-8"), Base64.DEFAULT);
		}
		catch(Exception e)
		{

		}

		return ret;
	}
}
