/*
 * Copies the major, minor and patch numbers of KotlinVersion.CURRENT into a Version.
 */
package core

/**
 * The version of the Kotlin runtime the app runs with.
 */
internal object CurrentVersion {
    fun get(): Version = KotlinVersion.CURRENT.let { Version(it.major, it.minor, it.patch) }
}
