/*
 * Builds Android input filters that keep only the characters listed in a pattern string and can
 * upper-case them. The factory returns an anonymous filter whose filter method walks the inserted
 * range and asks isAllowed about each character. The validators in this package put this filter in
 * their getInputFilters, often next to a LengthFilter.
 */
package app.validation;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public class CharacterFilters {

    /**
     * pattern is a plain set of allowed characters, not a regular expression: each character is
     * looked up with indexOf, so "-" or "." stand only for themselves.
     */
    public static InputFilter createCharacterFilter(final String pattern, final boolean toUpperCase) {
        return new InputFilter() {

            @Override
            public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {

                // Example with a pattern of capitals and digits and toUpperCase true: typing "a1#"
                // gives "A1", because 'a' passes through its capital and '#' is dropped.
                StringBuilder sb = new StringBuilder(end - start);
                // Stays true only when nothing was dropped or upper-cased, so with toUpperCase
                // every non-empty insert is replaced. An empty source, such as a deletion, keeps
                // it true and is accepted as is.
                boolean onlyValidChars = true;
                for (int i = start; i < end; i++) {
                    char c = source.charAt(i);
                    char upperChar = Character.toUpperCase(c);
                    // With toUpperCase, a lower-case letter counts as allowed when its capital is
                    // in the pattern.
                    if (isAllowed(c) || (toUpperCase && isAllowed(upperChar))) {
                        if (toUpperCase) {
                            sb.append(upperChar);
                            // the upper-cased text has to replace the original
                            onlyValidChars = false;
                        } else {
                            sb.append(c);
                        }
                    } else
                        onlyValidChars = false;
                }
                if (onlyValidChars) {
                    // accept original
                    return null;
                } else {
                    // When the source carries spans, they are copied from the source, starting at
                    // start, onto the filtered text so they are not lost in the replacement.
                    if (source instanceof Spanned) {
                        SpannableString sp = new SpannableString(sb);
                        TextUtils.copySpansFrom((Spanned) source, start, sb.length(), null, sp, 0);
                        return sp;
                    }
                    return sb;
                }
            }

            private boolean isAllowed(char c) {
                return pattern.indexOf(c) > -1;
            }
        };
    }



}
