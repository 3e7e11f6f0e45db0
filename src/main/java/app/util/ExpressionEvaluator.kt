/*
 * Parses by recursive descent with one cursor, pos: sum handles + and -, product handles * and /,
 * and factor handles signs, parentheses and numbers, each level calling the next one down for its
 * operands. next() skips spaces and peeks without consuming, and a level moves pos forward only
 * after it matches its own character. evaluate makes a fresh instance each time, so pos never
 * carries over from one formula to the next.
 */
package app.util

/**
 * Evaluates the formula of a calculated field once the form screen has put the field values in
 * place of its {{Campo[x]}} tokens (decimal commas already turned into points): numbers, + - * /,
 * signs and parentheses, with the usual precedence. A formula it cannot read throws
 * IllegalArgumentException.
 */
class ExpressionEvaluator private constructor(private val text: String) {
    private var pos = 0

    private fun parse(): Double {
        val result = sum()
        skipSpaces()
        // Text left after a complete sum fails: "2 3" reads 2, stops at the 3 and throws.
        if (pos < text.length) fail()
        return result
    }

    private fun sum(): Double {
        // The loop makes operators left-associative: "8-2-1" gives (8-2)-1 = 5.
        var result = product()
        while (true) {
            when (next()) {
                '+' -> { pos++; result += product() }
                '-' -> { pos++; result -= product() }
                else -> return result
            }
        }
    }

    private fun product(): Double {
        // Division is plain Double division, so "1/0" gives Infinity instead of an error.
        var result = factor()
        while (true) {
            when (next()) {
                '*' -> { pos++; result *= factor() }
                '/' -> { pos++; result /= factor() }
                else -> return result
            }
        }
    }

    private fun factor(): Double {
        when (next()) {
            '+' -> { pos++; return factor() }
            '-' -> { pos++; return -factor() }
            '(' -> {
                pos++
                val result = sum()
                if (next() != ')') fail()
                pos++
                return result
            }
        }
        val start = pos
        while (pos < text.length && (text[pos].isDigit() || text[pos] == '.')) pos++
        return text.substring(start, pos).toDoubleOrNull() ?: fail()
    }

    private fun next(): Char? {
        skipSpaces()
        return if (pos < text.length) text[pos] else null
    }

    private fun skipSpaces() {
        while (pos < text.length && text[pos].isWhitespace()) pos++
    }

    private fun fail(): Nothing = throw IllegalArgumentException("Cannot evaluate \"$text\" at $pos")

    companion object {
        fun evaluate(expression: String): Double = ExpressionEvaluator(expression).parse()
    }
}
