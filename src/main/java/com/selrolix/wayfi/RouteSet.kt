package com.selrolix.wayfi

import com.selrolix.wayfi.private_.deleteRouteSet
import com.selrolix.wayfi.private_.getRouteSetCount
import com.selrolix.wayfi.private_.getRouteSetRoute

/**
 * Class that represents a route set
 *
 * @param ptr Pointer to a RouteSet instance
 */
class RouteSet internal constructor(ptr: Long) : WayFiNative(ptr)
{
	/**
	 * Iterable class that manages multiple Route instances
	 */
	inner class RouteAccessor internal constructor() : Iterable<Route?>
	{
		/**
		 * Route set handle
		 */
		private val routeSet = this@RouteSet

		/**
		 * Returns number of routes found
		 *
		 * @return Number of elements found
		 */
		val size: Int
			/**
			 * Pins the Java getter name to getSize. Each read asks native code for the count
			 * again.
			 */
			@JvmName("getSize")
			get() = getRouteSetCount(routeSet.ptr)

		/**
		 * Returns a new Route instance for current route set
		 *
		 * @param index Route index
		 *
		 * @return Route instance if available, otherwise null
		 */
		operator fun get(index: Int): Route?
		{
			// A new native route handle is requested on every call. Two calls with the same index
			// therefore produce two separate handles.
			val handle = getRouteSetRoute(routeSet.ptr, index)
			// A handle of 0 means no route at this index, and it is returned as null. Because of
			// this, iteration can yield null elements.
			if (handle != 0L) {
				// The new Route owns this handle and deletes it in its own release. Releasing the
				// RouteSet deletes only the set handle.
				return Route(handle)
			}

			return null
		}

		/**
		 * Returns an iterator over the routes of current route set
		 *
		 * @return Iterator
		 */
		override fun iterator(): Iterator<Route?>
		{
			return object : Iterator<Route?> {
				private var index = 0

				/**
				 * Snapshot of the route count taken when the iterator is created.
				 */
				private val count = size

				override fun hasNext(): Boolean
				{
					return index < count
				}

				override fun next(): Route?
				{
					return get(index++)
				}
			}
		}
	}

	/**
	 * Accessor for shortest paths
	 */
	val routes = RouteAccessor()

	/**
	 * Class initializer
	 */
	init
	{
		getList().add(this)
	}

	/**
	 * Releases current route set instance
	 */
	override fun release()
	{
		// Repeated calls do nothing once ptr has been cleared.
		if (ptr != 0L) {
			deleteRouteSet(ptr)

			// Cleared after the delete so that deleteRouteSet never receives the same handle
			// twice.
			ptr = 0
		}
	}
}
