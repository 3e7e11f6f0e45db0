/*
 * Checks identity numbers and IBANs by rebuilding the expected check character from the leading
 * characters and comparing the result with the input. isValidId uppercases the input and routes on
 * its first character to the CIF, NIE or DNI check. The NIE check maps its prefix letter to a
 * digit and reuses the DNI letter table, and the IBAN check uses letterValue and a chunked mod-97
 * remainder. isValidCif, isValidDni, isValidNie and isValidIban catch exceptions, so malformed
 * input yields false rather than an error.
 */
package app.util;

public class IdentityValidator {

    /**
     * Input is 8 characters, an entity letter followed by 7 digits. Digits at even indices of
     * digits (1st, 3rd, 5th, 7th) are doubled, and the others are added as they are.
     */
    private static String appendCifCheck(String str) {
        String check;
        String digits = str.substring(1, 8);
        String entityLetter = str.substring(0, 1);
        int plainSum = 0;

        for (int i = 1; i < digits.length(); i += 2) {
            plainSum += Integer.parseInt("" + digits.charAt(i));
        }
        int doubledSum = 0;

        for (int i = 0; i < digits.length(); i += 2) {
            doubledSum += doubledDigitSum("" + digits.charAt(i));
        }
        // Example: A5881850 has digits 5881850. Positions 0,2,4,6 (5,8,8,0) double to digit sums
        // 1,7,7,0, totalling 15, and positions 1,3,5 (8,1,5) add 14, for 29 in all. Control is 10
        // - 9 = 1 and the result is A58818501. A total ending in 0 gives 10, which is mapped to 0
        // below.
        int control = 10 - (plainSum + doubledSum) % 10;
        if (control == 10) {
            control = 0;
        }
        // These entity types use a control letter instead of a digit
        if ("KPQS".contains(entityLetter)) {
            StringBuilder sb = new StringBuilder();
            sb.append("");
            sb.append("JABCDEFGHI".charAt(control));
            check = sb.toString();
        } else {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("");
            sb2.append(control);
            check = sb2.toString();
        }
        return str + check;
    }

    private static String appendDniLetter(String str) {
        String zeroPad = padLeft(str, 8);
        if (zeroPad.length() == 9) {
            zeroPad = zeroPad.substring(0, str.length() - 1);
        }
        return zeroPad + dniLetter(zeroPad);
    }

    private static char dniLetter(String str) {
        // Example: 12345678 % 23 is 14, which selects Z, so 12345678Z is the matching DNI.
        return "TRWAGMYFPDXBNJZSQVHLCKE".charAt(Integer.parseInt(str) % 23);
    }

    // Computes the number modulo 97 in chunks of 7 digits to avoid overflow
    private static String mod97Remainder(String str) {
        // Each step prepends the previous remainder, at most two digits, to seven new digits, so a
        // parsed value has at most nine digits and stays below Integer.MAX_VALUE. Empty input runs
        // no loop and returns an empty string.
        int loops = (int) Math.ceil(str.length() / 7.0d);
        String remainderDigits = "";
        for (int i = 0; i < loops; i++) {
            int start = i * 7;
            int end = start + 7;
            remainderDigits = Integer.toString(Integer.parseInt(end >= str.length()
                    ? remainderDigits + str.substring(start)
                    : remainderDigits + str.substring(start, end)) % 97);
        }
        return remainderDigits;
    }

    private static String appendNieLetter(String str) {
        String prefix = null;
        if (str.length() == 9) {
            str = str.substring(0, str.length() - 1);
        }
        if (str.startsWith("X")) {
            prefix = str.replace('X', '0');
        } else if (str.startsWith("Y")) {
            prefix = str.replace('Y', '1');
        } else if (str.startsWith("Z")) {
            prefix = str.replace('Z', '2');
        }
        // When the input does not start with X, Y or Z, prefix stays null and parseInt throws, so
        // isValidNie returns false.
        return str + dniLetter(prefix);
    }

    private static int letterValue(String str) {
        // Maps A to 10 up to Z at 35, the letter-to-number conversion used by the IBAN check.
        return "ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(str) + 10;
    }

    public static boolean isValidId(String str) {
        str = str.toUpperCase();
        // Empty input throws here, since this substring is outside any try block.
        String type = str.substring(0, 1);
        if ("ABCDEFGHJKLMNPQRSVW".contains(type)) {
            return isValidCif(str);
        } else if ("XYZ".contains(type)) {
            return isValidNie(str);
        } else {
            return isValidDni(str);
        }
    }

    private static int doubledDigitSum(String str) {
        try {
            int twice = Integer.parseInt(str) * 2;
            // Adds the two digits of the doubled value, so 7 doubles to 14 and yields 5; a
            // non-digit yields 0.
            return (twice / 10) + (twice % 10);
        } catch (Exception e) {
            return 0;
        }
    }

    private static String padLeft(String str, int i) {
        while (str.length() < i) {
            str = "0" + str;
        }
        return str;
    }

    public static boolean isValidCif(String str) {
        try {
            // The rebuilt string is always nine characters, so longer or shorter input never
            // matches.
            return str.equals(appendCifCheck(str.substring(0, 8)));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidDni(String str) {
        try {
            return str.equals(appendDniLetter(str.substring(0, 8)));
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidIban(String str) {
        try {
            String iban = str.toUpperCase().trim().replace(" ", "");
            String firstChar = iban.substring(0, 1);
            String digits = Integer.toString(letterValue(firstChar));
            String secondChar = iban.substring(1, 2);
            String digits2 = Integer.toString(letterValue(secondChar));
            String numeric = digits + digits2 + iban.substring(2);
            // Move the converted country code and check digits to the end. Short input or letters
            // after the country code throw and yield false.
            return mod97Remainder(numeric.substring(6) + numeric.substring(0, 6)).equals("1");
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isValidNie(String str) {
        try {
            return str.equals(appendNieLetter(str.substring(0, 8)));
        } catch (Exception e) {
            return false;
        }
    }
}
