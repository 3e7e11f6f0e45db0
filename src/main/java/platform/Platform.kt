/*
 * Routes calls that may differ by platform through an open class with one shared default instance;
 * the default attaches the exception to the cause as suppressed.
 */
package platform

/**
 * Calls whose implementation depends on the platform the code runs on.
 */
open class Platform {
    open fun addSuppressed(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }

    companion object {
        @JvmField
        val IMPLEMENTATIONS: Platform = Platform()
    }
}
