/*
 * Holds a major.minor.patch version packed into one Int, with one byte for each component.
 * Equality, hashing and ordering all compare only that packed value. Each component must be 0–255,
 * or construction fails.
 */
package core

class Version(private val major: Int, private val minor: Int, private val patch: Int) : Comparable<Version> {

    /**
     * Build a version with patch set to 0
     */
    constructor(major: Int, minor: Int) : this(major, minor, 0)


    private val version: Int = encode(major, minor, patch)

    private fun encode(major: Int, minor: Int, patch: Int): Int {
        require(major in 0..255 && minor in 0..255 && patch in 0..255) {
            "Version components are out of range: $major.$minor.$patch"
        }
        // Example: 1.9.3 packs to 65536 + 2304 + 3 = 67843.
        return major.shl(16) + minor.shl(8) + patch
    }

    override fun equals(other: Any?): Boolean =
        this === other || (other as? Version)?.let { version == it.version } ?: false

    /**
     * Packed values fit in 24 bits, so this subtraction cannot overflow.
     */
    override fun compareTo(other: Version): Int = version - other.version

    override fun hashCode(): Int = version

    override fun toString(): String = "$major.$minor.$patch"

    companion object {
        @JvmField
        val CURRENT: Version = CurrentVersion.get()
    }
}
