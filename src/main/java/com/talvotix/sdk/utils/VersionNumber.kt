/*
 * Compares dotted versions part by part as integers.
 */
package com.talvotix.sdk.utils

/**
 * A dotted numeric version such as "4.3.0.0"; missing parts count as 0, so "4.3" equals "4.3.0".
 */
class VersionNumber(private val version: String) : Comparable<VersionNumber> {

    /**
     * A part that is not an integer, such as "3b", counts as 0, so "4.3b" equals "4.3".
     */
    private val parts: List<Int> = version.split(".").map { it.trim().toIntOrNull() ?: 0 }

    override fun compareTo(other: VersionNumber): Int {
        for (i in 0 until maxOf(parts.size, other.parts.size)) {
            // The first differing part decides: "4.10" against "4.9" gives 10 - 9 = 1, so 4.10 is
            // newer.
            val diff = parts.getOrElse(i) { 0 } - other.parts.getOrElse(i) { 0 }
            if (diff != 0) return diff
        }
        return 0
    }

    fun isAtLeast(other: String): Boolean = this >= VersionNumber(other)

    fun isNotMore(other: String): Boolean = this <= VersionNumber(other)

    override fun toString(): String = version
}
