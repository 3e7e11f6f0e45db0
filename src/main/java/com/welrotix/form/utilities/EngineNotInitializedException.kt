package com.welrotix.form.utilities

/**
 * Excepción para indicar que el Motor no se ha incializado
 */
class EngineNotInitializedException: Exception() {

}
