/*
 * Holds a native handle as a Long, with zero meaning none; close forwards to release, so
 * subclasses work in use blocks.
 */
package com.selrolix.wayfi

// Native object
abstract class WayFiNative internal constructor(
    protected var ptr: Long
) : AutoCloseable {

    companion object {
        /**
         * One list is shared by all subclasses, and getList hands out that mutable list itself.
         */
        private val list: MutableList<WayFiNative> = ArrayList()

        internal fun getList() : MutableList<WayFiNative> {
            return list
        }
    }

    val isAlive: Boolean
        get() = ptr != 0L

    abstract fun release()

    override fun close() {
        release()
    }
}
