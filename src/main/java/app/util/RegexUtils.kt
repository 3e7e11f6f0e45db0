/*
 * Compiles pattern on each call and lists every match, or an empty list.
 */
@file:JvmName("RegexUtils")

package app.util

fun String.findMatches(pattern: String): List<MatchResult> {
    return pattern.toRegex().findAll(this).toList()
}
