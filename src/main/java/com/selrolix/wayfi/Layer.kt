package com.selrolix.wayfi

import com.selrolix.wayfi.private_.deleteLayer
import com.selrolix.wayfi.private_.getLayerCrs
import com.selrolix.wayfi.private_.getLayerName
import com.selrolix.wayfi.private_.getLayerPoi
import com.selrolix.wayfi.private_.getLayerPoiCount
import com.selrolix.wayfi.private_.isLayerSnapEnabled
import com.selrolix.wayfi.private_.isWithinBorder
import com.selrolix.wayfi.private_.setLayerSnapEnabled

/**
 * Class that represents a layer loaded inside a WayFinder
 *
 * @param ptr Pointer to a Layer instance
 */
class Layer internal constructor(ptr: Long) : WayFiNative(ptr)
{
	/**
	 * Class initializer
	 */
	init
	{
		getList().add(this)
	}

	/**
	 * Releases current Layer instance
	 */
	override fun release()
	{
		if (ptr != 0L) {
			deleteLayer(ptr)

			ptr = 0
		}
	}

	/**
	 * Returns coordinate reference system
	 *
	 * @return CRS EPSG code
	 */
	val crs: Int get() = getLayerCrs(ptr)

	/**
	 * Returns layer name
	 *
	 * @return Layer name
	 */
	val name: String? get() = getLayerName(ptr)

	/**
	 * Returns number of points of interest
	 *
	 * @return Found points of interest
	 */
	val poiCount: Int get() = getLayerPoiCount(ptr)

	/**
	 * Snap mode
	 */
	var isSnapEnabled: Boolean
		get() = isLayerSnapEnabled(ptr)
		set(value) = setLayerSnapEnabled(ptr, value)

	/**
	 * Returns properties for a point of interest
	 *
	 * @param idPoi Point of interest index
	 * @param coords An array where to store mapped coordinates (x, y)
	 * @param values An array where to store mapped fields (name, category)
	 */
	fun getPoi(idPoi: Int, coords: DoubleArray, values: Array<String?>) = getLayerPoi(ptr, idPoi, coords, values)

	/**
	 * Returns true if coordinates are within border of current layer
	 *
	 * @param x X coordinate
	 * @param y Y coordinate
	 *
	 * @return True if coordinates are within border, false otherwise
	 */
	fun isWithinBorder(x: Double, y: Double): Boolean = isWithinBorder(ptr, x, y)
}
