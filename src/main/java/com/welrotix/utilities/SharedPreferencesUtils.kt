/*
 * Reads, writes, clears and copies SharedPreferences values, choosing the stored type from the
 * value's own type. String, Int, Boolean, Float and Long map to the matching typed calls, a Date
 * is stored as its epoch milliseconds, and anything else is stored as ObjectSerializer text.
 * getData and setData wrap the read and write paths, log failures and rethrow them.
 */
package com.welrotix.utilities

import android.content.SharedPreferences
import java.util.Date

//region SharedPreferences

@Suppress("UNCHECKED_CAST")
fun <T> SharedPreferences.getPreferenceValue(key: String, defaultValue: T): T {
    // The branch is picked from defaultValue, not from what is stored, so reading a key stored as
    // another type throws ClassCastException, and a null default falls to the last branch. A
    // missing Date key returns a new Date with the default's time, not the default instance
    // itself.
    return when (defaultValue) {
        is String -> getString(key, defaultValue)
        is Int -> getInt(key, defaultValue)
        is Boolean -> getBoolean(key, defaultValue)
        is Float -> getFloat(key, defaultValue)
        is Long -> getLong(key, defaultValue)
        is Date -> Date(getLong(key, defaultValue.time))
        else -> { // Cualquier otro objeto complejo
            val data = getString(key, "")
            // Other types are stored as serialized strings. An empty or missing string returns
            // defaultValue.
            if (data == "") null else ObjectSerializer.deserialize<T>(data!!)
        }
    } as T? ?: defaultValue
}

fun SharedPreferences.putPreferenceValue(key: String, data: Any?) {
    try {
        val editor = edit()
        // A failure here, such as an object that cannot be serialized, is logged and leaves the
        // preferences unchanged, because apply is never reached.
        when (data) {
            is String -> editor.putString(key, data)
            is Int -> editor.putInt(key, data)
            is Boolean -> editor.putBoolean(key, data)
            is Float -> editor.putFloat(key, data)
            is Long -> editor.putLong(key, data)
            is Date -> editor.putLong(key, data.time)
            // Only direct callers can reach this branch. setData never passes null.
            null -> editor.remove(key)
            else -> { // Cualquier otro objeto complejo
                val objectData = ObjectSerializer.serialize(data)
                editor.putString(key, objectData)
            }
        }
        editor.apply()
    } catch (e: Exception) {
        SystemUtils.logError(e)
    }
}

/**
 * Obtiene un valor de las preferencias SharedPreferences. Si el valor no existe, se devuelve el
 * valor por defecto.
 *
 * @param T Tipo de dato del valor a obtener.
 * @param key Clave del valor a obtener.
 * @param defaultValue Valor por defecto para retornar si el valor no existe.
 */
fun <T> SharedPreferences.getData(key: String, defaultValue: T): T {
    try {
        return getPreferenceValue(key, defaultValue)
    } catch (e: Exception) {
        SystemUtils.logWithThrowable("getData ($key): ", e)
        // The failure is logged with its key and then rethrown, so callers still see it.
        throw e
    }
}

/**
 * Guarda un valor en las preferencias SharedPreferences.
 *
 * @param key Clave del valor a guardar.
 * @param data Valor a guardar.
 * @param defaultValue Valor a guardar si data es nulo.
 */
fun <T> SharedPreferences.setData(key: String, data: T?, defaultValue: T & Any) {
    try {
        // A null data writes defaultValue, so setData never removes a key.
        putPreferenceValue(key, data ?: defaultValue)
    } catch (e: Exception) {
        SystemUtils.logWithThrowable("setData ($key): ", e)
        throw e
    }
}

/**
 * Elimina todos los valores de las preferencias SharedPreferences.
 */
fun SharedPreferences.clearPreferences() {
    try {
        val editor = edit()
        editor.clear()
        editor.apply()
    } catch (e: Exception) {
        SystemUtils.logError(e)
    }
}

/**
 * Copia todos los valores de las preferencias SharedPreferences a otras preferencias.
 *
 * @param dest Preferencias de destino.
 */
fun SharedPreferences.copyAllPreferences(dest: SharedPreferences) {
    // Each entry goes through putPreferenceValue, so Strings and primitives keep their type. Every
    // entry gets its own apply().
    all.forEach {
        // Keys in dest that are absent here are kept; only keys present here are overwritten.
        dest.putPreferenceValue(
            it.key!!,
            it.value
        )
    }
}

//endregion
