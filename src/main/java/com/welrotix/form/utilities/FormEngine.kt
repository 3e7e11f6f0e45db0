package com.welrotix.form.utilities

import android.annotation.SuppressLint
import android.content.Context
import app.util.SessionManager

/**
 * Motor de formularios: guarda el contexto de la aplicación y provee las preferencias
 */
@SuppressLint("StaticFieldLeak")
object FormEngine {
	/**
	 * Instancia el contexto del motor
	 */
	private lateinit var appContext: Context
	/**
	 * Instancia de Preferencias
	 */
	private var cachedPreferences: SessionManager? = null
	/**
	 * Instancia de preferencias perezosa.
	 */
	private val preferencesLazy: Lazy<SessionManager> = lazy {
		// setContext must run first. Lazy does not cache a throw, so a later access after
		// setContext retries.
		if (!::appContext.isInitialized) throw EngineNotInitializedException()
		return@lazy cachedPreferences ?: synchronized(this@FormEngine) {
			appContext?.let { return@lazy cachedPreferences ?: SessionManager(it) }
				?: cachedPreferences!!
		}
	}
	/**
	 * Instancia de preferencias perezosa.
	 */
	val preferences: SessionManager get() = preferencesLazy.value
	
	/**
	 * Only the first successful preferences access uses the context; later calls do not rebuild
	 * it.
	 */
	fun setContext(context: Context) {
		appContext = context
	}
}
