/*
 * Infix helper, so `a pairWith b` builds Pair(a, b), like the standard `to`.
 */
package core

infix fun <A, B> A.pairWith(that: B): Pair<A, B> = Pair(this, that)
