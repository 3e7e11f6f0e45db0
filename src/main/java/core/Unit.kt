package core

/**
 * This is a separate type in package core, yet it prints like kotlin.Unit.
 */
public object Unit {
    /**
     * Returns the string `"kotlin.Unit"`.
     */
    override fun toString() = "kotlin.Unit"
}
