package io.ellarix.gradle.internal

/**
 * Iterates the variant names in the order given: flavors, then the build type, so each later
 * matching configuration overrides the earlier ones.
 */
internal class VariantIterator(private val names: List<String>) : Iterable<String> {
    /**
     * Keeps the list order; sorting would change which setting wins.
     */
    override fun iterator(): Iterator<String> = names.iterator()
}
