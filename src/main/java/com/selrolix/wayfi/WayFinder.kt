package com.selrolix.wayfi

import com.selrolix.wayfi.private_.addDestinationByIndex
import com.selrolix.wayfi.private_.addDestinationByName
import com.selrolix.wayfi.private_.addDestinations
import com.selrolix.wayfi.private_.addDestinationsByIndex
import com.selrolix.wayfi.private_.addDestinationsByName
import com.selrolix.wayfi.private_.addSourceByIndex
import com.selrolix.wayfi.private_.addSourceByName
import com.selrolix.wayfi.private_.adjustCost
import com.selrolix.wayfi.private_.adjustCostByLayer
import com.selrolix.wayfi.private_.adjustCostByLink
import com.selrolix.wayfi.private_.adjustCostsByLink
import com.selrolix.wayfi.private_.createWayFinder
import com.selrolix.wayfi.private_.deleteWayFinder
import com.selrolix.wayfi.private_.findLayer
import com.selrolix.wayfi.private_.findShortestPath
import com.selrolix.wayfi.private_.findShortestPaths
import com.selrolix.wayfi.private_.getLayer
import com.selrolix.wayfi.private_.getLayerCount
import com.selrolix.wayfi.private_.getMask
import com.selrolix.wayfi.private_.isFinalized
import com.selrolix.wayfi.private_.linkLayers
import com.selrolix.wayfi.private_.loadLayer
import com.selrolix.wayfi.private_.resetWayFinder
import com.selrolix.wayfi.private_.setDuplicateCheck
import com.selrolix.wayfi.private_.setMask
import com.selrolix.wayfi.private_.setSnapToEdge

/**
 * Class that finds shortest paths across linked layers
 */
class WayFinder : WayFiNative(createWayFinder())
{
	/**
	 * Class initializer
	 */
	init
	{
		getList().add(this)
	}

	/**
	 * Releases current WayFinder instance
	 */
	override fun release()
	{
		if (ptr != 0L) {
			deleteWayFinder(ptr)

			ptr = 0
		}
	}

	/**
	 * Returns true if current WayFinder is finalized
	 */
	val isFinalized: Boolean get() = isFinalized(ptr)

	/**
	 * WayFinder mask
	 */
	var mask: Int
		get() = getMask(ptr)
		set(value) = setMask(ptr, value)

	/**
	 * Returns number of layers
	 *
	 * @return Number of found layers
	 */
	val layerCount: Int get() = getLayerCount(ptr)

	/**
	 * Sets snap to edge mode
	 *
	 * @param source Snap value for source nodes
	 * @param destination Snap value for destination nodes
	 */
	fun setSnapToEdge(source: Float, destination: Float) = setSnapToEdge(ptr, source, destination)

	/**
	 * Sets duplicate check parameters
	 */
	fun setDuplicateCheck(exp: Int, gen: Int, link: Int) = setDuplicateCheck(ptr, exp, gen, link)

	/**
	 * Loads a geojson layer
	 *
	 * @param layerName Unique layer name
	 * @param fileName Path to geojson file
	 * @param crs Coordinate reference system
	 * @param crsOverride True if coordinate reference system value is a override, false otherwise
	 *
	 * @return Loaded layer unique id
	 */
	fun loadLayer(layerName: String, fileName: String, crs: Int, crsOverride: Boolean): Int = loadLayer(ptr, layerName, fileName, crs, crsOverride)

	/**
	 * Links layers
	 *
	 * @param skipMissingLayers True to skip missing layers, false otherwise
	 * @param optimize True to optimize linked layers, false otherwise
	 *
	 * @return Link result
	 */
	fun linkLayers(skipMissingLayers: Boolean, optimize: Boolean): Int = linkLayers(ptr, skipMissingLayers, optimize)

	/**
	 * Adds a source node
	 *
	 * @param idLayer Layer unique id
	 * @param x X coordinate
	 * @param y Y coordinate
	 *
	 * @return Result code
	 */
	fun addSource(idLayer: Int, x: Double, y: Double): Int = addSourceByIndex(ptr, idLayer, x, y)

	/**
	 * Adds a source node
	 *
	 * @param layerName Source layer name
	 * @param x X coordinate
	 * @param y Y coordinate
	 *
	 * @return Result code
	 */
	fun addSource(layerName: String, x: Double, y: Double): Int = addSourceByName(ptr, layerName, x, y)

	/**
	 * Adds a destination node
	 *
	 * @param idLayer Layer unique id
	 * @param x X coordinate
	 * @param y Y coordinate
	 *
	 * @return Result code
	 */
	fun addDestination(idLayer: Int, x: Double, y: Double): Int = addDestinationByIndex(ptr, idLayer, x, y)

	/**
	 * Adds a destination node
	 *
	 * @param layerName Destination layer name
	 * @param x X coordinate
	 * @param y Y coordinate
	 *
	 * @return Result code
	 */
	fun addDestination(layerName: String, x: Double, y: Double): Int = addDestinationByName(ptr, layerName, x, y)

	/**
	 * Adds one or more destination nodes
	 *
	 * @param idLayer Destination layer unique id
	 * @param category Destination category type
	 */
	fun addDestinations(idLayer: Int, category: String) = addDestinationsByIndex(ptr, idLayer, category)

	/**
	 * Adds one or more destination nodes
	 *
	 * @param layerName Destination layer name
	 * @param category Destination category type
	 */
	fun addDestinations(layerName: String, category: String) = addDestinationsByName(ptr, layerName, category)

	/**
	 * Adds one or more destination nodes
	 *
	 * @param category Destination category type
	 */
	fun addDestinations(category: String) = addDestinations(ptr, category)

	/**
	 * Finds a path based on source and destination nodes previously added
	 *
	 * @return Route set
	 */
	fun findShortestPath(): RouteSet = RouteSet(findShortestPath(ptr))

	/**
	 * Finds a path for each source
	 *
	 * @param addEmpty Adds empty routes when path was not found
	 *
	 * @return Route set
	 */
	fun findShortestPaths(addEmpty: Boolean): RouteSet = RouteSet(findShortestPaths(ptr, addEmpty))

	/**
	 * Resets search status
	 */
	fun reset() = resetWayFinder(ptr)

	/**
	 * Searches for a layer
	 *
	 * @param layerName Layer name
	 *
	 * @return Layer unique id
	 */
	fun findLayer(layerName: String): Int = findLayer(ptr, layerName)

	/**
	 * Returns a new Layer instance
	 *
	 * @param idLayer Layer id
	 *
	 * @return Layer instance
	 */
	fun getLayer(idLayer: Int): Layer = Layer(getLayer(ptr, idLayer))

	/**
	 * Updates linked arc edge
	 *
	 * @param newCost New edge cost
	 * @param idNodeFrom Reference node (source)
	 * @param idNodeTo Reference node (destination)
	 * @param mask Edge field mask to apply
	 *
	 * @return Previous cost
	 */
	fun changeCost(newCost: Float, idNodeFrom: Int, idNodeTo: Int, mask: Int): Float = adjustCost(ptr, newCost, idNodeFrom, idNodeTo, mask)

	/**
	 * Updates linked arc edge
	 *
	 * @param newCost New edge cost
	 * @param layerFrom Reference node layer id (source)
	 * @param oidNodeFrom Reference node (source)
	 * @param layerTo Reference node layer id (destination)
	 * @param oidNodeTo Reference node (destination)
	 * @param mask Edge field mask to apply
	 *
	 * @return Previous cost
	 */
	fun changeCost(newCost: Float, layerFrom: Int, oidNodeFrom: Int, layerTo: Int, oidNodeTo: Int, mask: Int): Float = adjustCostByLayer(ptr, newCost, layerFrom, oidNodeFrom, layerTo, oidNodeTo, mask)

	/**
	 * Updates linked arc edge
	 *
	 * @param newCost New edge cost
	 * @param unlNodeFrom Reference node UNL (source)
	 * @param unlNodeTo Reference node UNL (destination)
	 * @param mask Edge field mask to apply
	 *
	 * @return Previous cost
	 */
	fun changeCost(newCost: Float, unlNodeFrom: String, unlNodeTo: String, mask: Int): Float = adjustCostByLink(ptr, newCost, unlNodeFrom, unlNodeTo, mask)

	/**
	 * Updates cost for one or more edges
	 *
	 * @param newCost New edge cost
	 * @param unl Edges UNL to update
	 * @param skipMissing True to skip missing edges, false otherwise
	 * @param mask Edge field mask to apply
	 *
	 * @return Number of updated edges
	 */
	fun changeCosts(newCost: Float, unl: String, skipMissing: Boolean, mask: Int): Int = adjustCostsByLink(ptr, newCost, unl, skipMissing, mask)
}
