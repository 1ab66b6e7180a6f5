package com.selrolix.wayfi

import com.selrolix.wayfi.private_.deleteRoute
import com.selrolix.wayfi.private_.exportRoute
import com.selrolix.wayfi.private_.getRouteCost
import com.selrolix.wayfi.private_.getRouteCount
import com.selrolix.wayfi.private_.getRouteNode

/**
 * Class that represents a shortest path
 *
 * @param ptr Pointer to a Route instance
 */
class Route internal constructor(ptr: Long) : WayFiNative(ptr)
{
	/**
	 * Node class
	 *
	 * @param oidNode         Node unique id used by map
	 * @param originalId      Original node id
	 * @param layerId         Layer unique id used by map
	 * @param x               X coordinate
	 * @param y               Y coordinate
	 * @param mask            Node mask
	 * @param type            Node type
	 * @param cost            Cost used to reach current node
	 */
	class Node internal constructor(internal val oidNode: Int, val originalId: Int, val layerId: Int, val x: Double, val y: Double, val mask: UInt, val type: UInt, val cost: Float)

	/**
	 * Iterable class that handles nodes inside a single route
	 */
	inner class NodeAccessor internal constructor() : Iterable<Node>
	{
		/**
		 * Route handle
		 */
		private val route = this@Route

		/**
		 * Returns number of nodes found
		 *
		 * @return Number of nodes found
		 */
		val size: Int
			/**
			 * Pins the Java getter name to getSize. The value is never cached: each read calls
			 * into native code with the route's current ptr.
			 */
			@JvmName("getSize")
			get() = getRouteCount(route.ptr)

		/**
		 * Returns a new Node instance
		 *
		 * @param index Node index
		 *
		 * @return Node instance
		 */
		operator fun get(index: Int): Node
		{
			// Holds x and y, in that order, filled in by the native call.
			val coordinates = DoubleArray(2)
			// Six slots in the order originalId, oid_node, layerId, mask, type, cost bits. Both
			// arrays must be at least this long for the native side to fill them.
			val metadata = IntArray(6)

			getRouteNode(route.ptr, index, coordinates, metadata)

			// The array order differs from the constructor order: metadata[1] is oidNode and
			// metadata[0] is originalId. mask and type keep their bit patterns as UInt, so -1
			// becomes 4294967295u. The cost arrives as raw IEEE 754 bits, so 0x3F800000 becomes
			// 1.0f.
			return Node(metadata[1], metadata[0], metadata[2], coordinates[0], coordinates[1], metadata[3].toUInt(), metadata[4].toUInt(), Float.fromBits(metadata[5]))
		}

		/**
		 * Returns an iterator over the nodes of current route
		 *
		 * @return Iterator
		 */
		override fun iterator(): Iterator<Node>
		{
			return object : Iterator<Node> {
				private var index = 0

				/**
				 * The node count is read once, when the iterator is created. Later iteration
				 * therefore makes no further count calls.
				 */
				private val count = size

				override fun hasNext(): Boolean
				{
					return index < count
				}

				override fun next(): Node
				{
					return get(index++)
				}
			}
		}
	}

	/**
	 * Node accessor for current route
	 */
	val nodes = NodeAccessor()

	/**
	 * Class initializer
	 */
	init
	{
		getList().add(this)
	}

	/**
	 * Releases current Route instance
	 */
	override fun release()
	{
		// Makes release idempotent: once ptr is 0, later calls do nothing.
		if (ptr != 0L) {
			deleteRoute(ptr)

			// Cleared after the delete so that a second release cannot pass the same handle to
			// deleteRoute again.
			ptr = 0
		}
	}

	/**
	 * Returns total cost of route
	 *
	 * @return Cost
	 */
	val cost: Float get() = getRouteCost(ptr)

	/**
	 * Exports route to disk
	 *
	 * @param fileName Output file name
	 */
	fun export(fileName: String) = exportRoute(ptr, fileName)
}
