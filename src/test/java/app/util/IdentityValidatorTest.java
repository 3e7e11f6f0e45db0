/*
 * Checks IdentityValidator on Spanish identity numbers and IBANs. It covers NIF, NIE and CIF
 * control characters, lowercase input, short or empty values and malformed IBANs.
 */
package app.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IdentityValidatorTest {

    @Test
    public void checksNifNieAndCifLetters() {
        // 12345678 mod 23 = 14, the position of Z in the control-letter sequence, so A fails.
        assertTrue(IdentityValidator.isValidId("12345678Z"));
        assertFalse(IdentityValidator.isValidId("12345678A"));
        // Lowercase is accepted, and the X prefix counts as 0, so 1234567 mod 23 = 19 gives L.
        assertTrue(IdentityValidator.isValidId("x1234567l"));
        assertFalse(IdentityValidator.isValidId("X1234567T"));
        // A B entity takes a digit control, and changing that digit breaks the check.
        assertTrue(IdentityValidator.isValidId("B12345674"));
        assertFalse(IdentityValidator.isValidId("B12345675"));
    }

    @Test
    public void controlLetterEntitiesAndShortValues() {
        // K, P, Q and S entities carry a letter: control 4 maps to 'D'
        assertTrue(IdentityValidator.isValidCif("Q1234567D"));
        // For Q the same control written as a digit is refused.
        assertFalse(IdentityValidator.isValidCif("Q12345674"));
        // An empty string and a three-digit NIE are refused instead of throwing.
        assertFalse(IdentityValidator.isValidDni(""));
        assertFalse(IdentityValidator.isValidNie("X123"));
    }

    @Test
    public void malformedIbanIsInvalid() {
        // Spaces between groups are accepted.
        assertTrue(IdentityValidator.isValidIban("ES91 2100 0418 4502 0005 1332"));
        // Letters in the numeric part fail.
        assertFalse(IdentityValidator.isValidIban("ES91ABCD0418450200051332"));
        assertFalse(IdentityValidator.isValidIban(""));
    }
}
