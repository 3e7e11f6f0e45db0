/*
 * Adds an exception as suppressed through the platform helper, unless both are the same object.
 */
package core

import platform.Platform

fun Throwable.addSuppressedIfDifferent(exception: Throwable) {
    if (this !== exception) Platform.IMPLEMENTATIONS.addSuppressed(this, exception)
}
