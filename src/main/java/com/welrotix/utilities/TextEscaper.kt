/*
 * Deletes every match of one regular expression from the text; null passes through as null.
 */
package com.welrotix.utilities

/**
 * Makes field text safe to travel in the SOAP messages: characters that XML 1.0 does not allow
 * (control characters other than tab, line feed and carriage return, lone surrogates, U+FFFE/FFFF)
 * are dropped. Escaping twice gives the same text, as values are escaped on every read.
 */
class TextEscaper {
    companion object {
        /**
         * Java regex matches whole code points, so a valid surrogate pair survives.
         */
        private val notXmlChar = Regex("[^\\x09\\x0A\\x0D\\x20-\\uD7FF\\uE000-\\uFFFD\\x{10000}-\\x{10FFFF}]")

        fun escape(text: String?): String? = text?.replace(notXmlChar, "")
    }
}
