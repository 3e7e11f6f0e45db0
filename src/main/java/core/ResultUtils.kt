/*
 * Wraps an exception in Result.Failure, reached through these file-level visibility suppressions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package core

fun failedResult(exception: Throwable): Any = Result.Failure(exception)
