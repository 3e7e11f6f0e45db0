package com.welrotix.utilities

/**
 * Makes text safe to keep and send in the form's XML messages: drops the characters XML 1.0 does
 * not allow. Escaping twice gives the same text.
 */
class TextEscaper {
    companion object {
        fun escape(text: String?): String? =
            text?.filter { it == '\t' || it == '\n' || it == '\r' || it >= ' ' && it != '\uFFFE' && it != '\uFFFF' }
    }
}
