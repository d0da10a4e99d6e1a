/*
 * Registers closeables through the use extension inside a withResources block and closes them when
 * the block ends, last registered first, so resources opened later close before those they were
 * built on.
 */
package com.dalrodor.wyvern

/**
 * Resource management for closing AutoCloseable resources in reverse order
 */
class Resources : AutoCloseable {
    private val resourceList = mutableListOf<AutoCloseable>()

    fun <T : AutoCloseable> T.use(): T {
        resourceList.add(this)
        return this
    }

    override fun close() {
        var exception: Exception? = null

        // Every close runs even after a failure; the first exception is rethrown, later ones
        // attached as suppressed.
        resourceList.asReversed().forEach {
            try {
                it.close()
            } catch (e: Exception) {
                if (exception == null) {
                    exception = e
                } else {
                    exception?.addSuppressed(e)
                }
            }
        }

        exception?.let { throw it }
    }

    val resources: List<AutoCloseable>
        get() = resourceList
}

/**
 * Execute a block with managed resources
 */
inline fun <T> withResources(block: Resources.() -> T): T {
    return Resources().use(block)
}
