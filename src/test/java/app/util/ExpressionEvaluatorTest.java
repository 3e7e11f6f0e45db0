/*
 * Checks ExpressionEvaluator on arithmetic formulas: the computed value, operator precedence and
 * unary signs. It also checks that leftover tokens and unbalanced parentheses are rejected with
 * IllegalArgumentException.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Calculated fields' formulas as the form screen hands them over, tokens already replaced. */
public class ExpressionEvaluatorTest {

    @Test
    public void evaluatesTheLabourTotalWithEmptyFieldsAsZeros() {
        // total_mo with line 0 filled (2 x 10.5, 10 % off) and line 1 empty (tokens replaced by 0)
        String formula = "(2*10.5*(1-10/100))+(0*0*(1-0/100))";
        // 2*10.5 = 21, and 21*(1-0.1) = 18.9; the empty line contributes 0.
        assertEquals(18.9, ExpressionEvaluator.Companion.evaluate(formula), 1e-9);
    }

    @Test
    public void productsBindTighterThanSumsAndSignsApply() {
        // 5*0.5/1 = 2.5 and -(-3) = 3, so left to right 1 - 2.5 + 3 - 3 = -1.5.
        assertEquals(-1.5, ExpressionEvaluator.Companion.evaluate("1 - 5 * 0.5 / 1 + -(-3) - 3"), 1e-9);
    }

    @Test(expected = IllegalArgumentException.class)
    public void aFormulaWithAnUnreplacedTokenIsRejected() {
        // Braces are not part of the grammar, so an unreplaced token is an error rather than zero.
        ExpressionEvaluator.Companion.evaluate("2*{{Campo[x]}}");
    }

    @Test(expected = IllegalArgumentException.class)
    public void anUnclosedParenthesisIsRejected() {
        ExpressionEvaluator.Companion.evaluate("(1+2");
    }
}
