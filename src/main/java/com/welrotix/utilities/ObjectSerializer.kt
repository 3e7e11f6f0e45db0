/*
 * Writes a value with Java serialization and Base64-encodes the bytes on one line; reading decodes
 * the text and deserializes it back to the caller's type.
 */
package com.welrotix.utilities

import android.util.Base64
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectOutputStream

/**
 * Turns a Serializable value into Base64 text for a TEXT column or a preference, and back. Reading
 * goes through VersionTolerantObjectInputStream, so rows written by an older class version load.
 */
object ObjectSerializer {

    @JvmStatic
    fun serialize(value: Any?): String {
        val bytes = ByteArrayOutputStream()
        // Closing the stream flushes its buffered data, so the bytes are read only after use
        // returns.
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> deserialize(text: String): T {
        val bytes = Base64.decode(text, Base64.NO_WRAP)
        return VersionTolerantObjectInputStream(ByteArrayInputStream(bytes)).use { it.readObject() as T }
    }
}
