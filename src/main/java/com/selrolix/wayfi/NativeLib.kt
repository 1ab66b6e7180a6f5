package com.selrolix.wayfi

import android.content.Context
import java.io.InputStream

/**
 * Native libraries interface
 */
object NativeLib
{
	// Runs once, on the first access to NativeLib, so the native library is loaded before any
	// external function below is called. If loading fails, System.loadLibrary throws
	// UnsatisfiedLinkError and the object fails to initialize. The first access then gets
	// ExceptionInInitializerError, and later accesses get NoClassDefFoundError.
	init
	{
		// Android resolves this name to libwayfi.so from the app's native library directories. The
		// name must match the built library with no prefix or suffix.
		System.loadLibrary("wayfi")
	}

	/**
	 * Initializes native library with the path to file to activate the library
	 *
	 * @param context Current app context
	 * @param path Path to binary file containing the library activation key
	 */
	external fun wayfiLibInit(context: Context?, path: String)

	/**
	 * Returns an authentication key to be used to activate the library
	 *
	 * @return Authentication string retrieved by the library
	 *
	 * @see wayfiLibInit
	 */
	external fun wayfiLibGetAuthenticationKey(): ByteArray

	/**
	 * Stores an activation key generated using the authentication key to activate the library
	 *
	 * @param activationKey Activation key
	 *
	 * @return Activation result
	 *
	 * @see wayfiLibGetAuthenticationKey
	 */
	external fun wayfiLibStoreActivation(activationKey: ByteArray): Long

	/**
	 * Checks if library was activated
	 */
	external fun wayfiLibCheckActivation()

	/**
	 * Returns activation time
	 */
	external fun wayfiLibGetActivationTime(): Long

	/**
	 * Shuts down native library
	 */
	external fun wayfiLibShutdown()

	/**
	 * Allocates a pointer to a WayFinder instance
	 *
	 * @return WayFinder handle
	 */
	external fun wayfiWayFinderCreate(): Long

	/**
	 * Releases a previously allocated WayFinder instance
	 *
	 * @param phWayFinder WayFinder handle
	 */
	external fun wayfiWayFinderDelete(phWayFinder: Long): Unit

	/**
	 * Returns true if WayFinder instance is finalized
	 *
	 * @param phWayFinder WayFinder handle
	 */
	external fun wayfiWayFinderIsFinalized(phWayFinder: Long): Boolean

	/**
	 * Returns WayFinder instance mask
	 *
	 * @param phWayFinder WayFinder handle
	 */
	external fun wayfiWayFinderGetMask(phWayFinder: Long): Int

	/**
	 * Sets mask for a WayFinder instance
	 *
	 * @param phWayFinder WayFinder handle
	 * @param mask New mask
	 */
	external fun wayfiWayFinderSetMask(phWayFinder: Long, mask: Int)

	/**
	 * Sets snap to edge mode for WayFinder instance
	 *
	 * @param phWayFinder WayFinder handle
	 * @param source Snap value for source nodes
	 * @param destination Snap value for destination nodes
	 */
	external fun wayfiWayFinderSetSnapToEdge(phWayFinder: Long, source: Float, destination: Float): Unit

	/**
	 * Sets duplicate check parameters for a WayFinder instance
	 *
	 * @param phWayFinder WayFinder handle
	 */
	external fun wayfiWayFinderSetDuplicateCheck(phWayFinder: Long, exp: Int, gen: Int, link: Int)

	/**
	 * Loads a geojson layer inside WayFinder instance
	 *
	 * @param phWayFinder WayFinder handle
	 * @param layerName Unique layer name
	 * @param fileName Path to geojson file
	 * @param crs Coordinate reference system
	 * @param crsOverride True if coordinate reference system value is a override, false otherwise
	 *
	 * @return Loaded layer unique id
	 */
	external fun wayfiWayFinderLoadLayer(
		phWayFinder: Long,
		layerName: String?,
		fileName: String?,
		crs: Int,
		crsOverride: Boolean
	): Int

	/**
	 * Loads a geojson layer inside WayFinder instance
	 *
	 * @param phWayFinder WayFinder handle
	 * @param layerName Unique layer name
	 * @param inputStream Input stream
	 * @param crs Coordinate reference system
	 * @param crsOverride True if coordinate reference system value is a override, false otherwise
	 *
	 * @return Loaded layer unique id
	 */
	external fun wayfiWayFinderLoadLayerFromStream(
		phWayFinder: Long,
		layerName: String?,
		inputStream: InputStream?,
		crs: Int,
		crsOverride: Boolean
	): Int

	/**
	 * Links layers
	 *
	 * @param phWayFinder WayFinder handle
	 * @param skipMissingLayers True to skip missing layers, false otherwise
	 * @param optimize True to optimize linked layers, false otherwise
	 *
	 * @return Link result
	 */
	external fun wayfiWayFinderLinkLayers(
		phWayFinder: Long,
		skipMissingLayers: Boolean,
		optimize: Boolean
	): Int

	/**
	 * Adds a source node for a WayFinder instance
	 *
	 * @param phWayFinder WayFinder handle
	 * @param idLayer Layer unique id
	 * @param x X coordinate
	 * @param y Y coordinate
	 *
	 * @return Result code
	 */
	external fun wayfiWayFinderAddSource1(phWayFinder: Long, idLayer: Int, x: Double, y: Double): Int

	/**
	 * Adds a source node for a WayFinder instance
	 *
	 * @param phWayFinder WayFinder handle
	 * @param layerName Source layer name
	 * @param x X coordinate
	 * @param y Y coordinate
	 *
	 * @return Result code
	 */
	external fun wayfiWayFinderAddSource2(phWayFinder: Long, layerName: String?, x: Double, y: Double): Int

	/**
	 * Adds a destination node for a WayFinder instance
	 *
	 * @param phWayFinder WayFinder handle
	 * @param idLayer Layer unique id
	 * @param x X coordinate
	 * @param y Y coordinate
	 *
	 * @return Result code
	 */
	external fun wayfiWayFinderAddDestination1(phWayFinder: Long, idLayer: Int, x: Double, y: Double): Int

	/**
	 * Adds a destination node for a WayFinder instance
	 *
	 * @param phWayFinder WayFinder handle
	 * @param layerName Destination layer name
	 * @param x X coordinate
	 * @param y Y coordinate
	 *
	 * @return Result code
	 */
	external fun wayfiWayFinderAddDestination2(
		phWayFinder: Long,
		layerName: String?,
		x: Double,
		y: Double
	): Int

	/**
	 * Adds one or more nodes for a WayFinder instance
	 *
	 * @param phWayFinder WayFinder handle
	 * @param idLayer Destination layer unique id
	 * @param category Destination category type
	 */
	external fun wayfiWayFinderAddDestinations1(phWayFinder: Long, idLayer: Int, category: String?): Unit

	/**
	 * Adds one or more nodes for a WayFinder instance
	 *
	 * @param phWayFinder WayFinder handle
	 * @param layerName Destination layer name
	 * @param category Destination category type
	 */
	external fun wayfiWayFinderAddDestinations2(
		phWayFinder: Long,
		layerName: String?,
		category: String?
	): Unit

	/**
	 * Adds one or more nodes for a WayFinder instance
	 *
	 * @param phWayFinder WayFinder handle
	 * @param category Destination category type
	 */
	external fun wayfiWayFinderAddDestinations3(
		phWayFinder: Long,
		category: String?
	): Unit

	/**
	 * Finds a path inside a WayFinder instance based on source and destination nodes previously added
	 *
	 * @param phWayFinder WayFinder handle
	 *
	 * @return Pointer to a RouteSet instance
	 */
	external fun wayfiWayFinderFindShortestPath(phWayFinder: Long): Long

	/**
	 * Finds a path inside a WayFinder instance for each source
	 *
	 * @param phWayFinder WayFinder handle
	 * @param addEmpty Adds empty routes when path was not found
	 *
	 * @return Pointer to a RouteSet instance
	 */
	external fun wayfiWayFinderFindShortestPaths(phWayFinder: Long, addEmpty: Boolean): Long

	/**
	 * Resets search status
	 *
	 * @param phWayFinder WayFinder handle
	 */
	external fun wayfiWayFinderReset(phWayFinder: Long): Unit

	/**
	 * Searches for a layer inside a WayFinder instance
	 *
	 * @param phWayFinder WayFinder handle
	 * @param layerName Layer name
	 *
	 * @return Layer unique id
	 */
	external fun wayfiWayFinderFindLayer(phWayFinder: Long, layerName: String?): Int

	/**
	 * Searches for a layer inside a WayFinder instance
	 *
	 * @param phWayFinder WayFinder handle
	 * @param idLayer Layer Id
	 *
	 * @return Layer handle
	 */
	external fun wayfiWayFinderGetLayer(phWayFinder: Long, idLayer: Int): Long

	/**
	 * Returns number of layers
	 *
	 * @param phWayFinder WayFinder handle
	 *
	 * @return Number of found layers
	 */
	external fun wayfiWayFinderGetLayerCount(phWayFinder: Long): Int

	/**
	 * Updates linked arc edge
	 *
	 * @param phWayFinder WayFinder handle
	 * @param newCost New edge cost
	 * @param idNodeFrom Reference node (source)
	 * @param idNodeTo Reference node (destination)
	 * @param mask Edge field mask to apply
	 *
	 * @return Previous cost
	 */
	external fun wayfiWayFinderChangeCost1(
		phWayFinder: Long,
		newCost: Float,
		idNodeFrom: Int,
		idNodeTo: Int,
		mask: Int
	): Float

	/**
	 * Updates linked arc edge
	 *
	 * @param phWayFinder WayFinder handle
	 * @param newCost New edge cost
	 * @param layerFrom Reference node layer id (source)
	 * @param oidNodeFrom Reference node (source)
	 * @param layerTo Reference node layer id (destination)
	 * @param oidNodeTo Reference node (destination)
	 * @param mask Edge field mask to apply
	 *
	 * @return Previous cost
	 */
	external fun wayfiWayFinderChangeCost2(
		phWayFinder: Long,
		newCost: Float,
		layerFrom: Int,
		oidNodeFrom: Int,
		layerTo: Int,
		oidNodeTo: Int,
		mask: Int
	): Float

	/**
	 * Updates linked arc edge
	 *
	 * @param phWayFinder WayFinder handle
	 * @param newCost New edge cost
	 * @param unlNodeFrom Reference node UNL (source)
	 * @param unlNodeTo Reference node UNL (destination)
	 * @param mask Edge field mask to apply
	 *
	 * @return Previous cost
	 */
	external fun wayfiWayFinderChangeCost3(
		phWayFinder: Long,
		newCost: Float,
		unlNodeFrom: String,
		unlNodeTo: String,
		mask: Int
	): Float

	/**
	 * Updates cost for one or more edges
	 *
	 * @param phWayFinder WayFinder handle
	 * @param newCost New edge cost
	 * @param unl Edges UNL to update
	 * @param skipMissing True to skip missing edges, false otherwise
	 * @param mask Edge field mask to apply
	 *
	 * @return Number of updated edges
	 */
	external fun wayfiWayFinderChangeCosts(
		phWayFinder: Long,
		newCost: Float,
		unl: String,
		skipMissing: Boolean,
		mask: Int
	): Int

	/**
	 * Deletes a previously allocated Layer instance
	 *
	 * @param phLayer Layer instance
	 */
	external fun wayfiLayerDelete(phLayer: Long): Unit

	/**
	 * Returns CRS for a Layer instance
	 *
	 * @param phLayer Layer instance
	 *
	 * @return CRS EPSG code
	 */
	external fun wayfiLayerGetCRS(phLayer: Long): Int

	/**
	 * Returns name for a Layer instance
	 *
	 * @param phLayer Layer instance
	 *
	 * @return Layer name
	 */
	external fun wayfiLayerGetName(phLayer: Long): String?

	/**
	 * Returns number of points of interest for a Layer instance
	 *
	 * @param phLayer Layer instance
	 *
	 * @return Found points of interest
	 */
	external fun wayfiLayerGetPoiCount(phLayer: Long): Int

	/**
	 * Returns properties for a point of interest within a Layer instance
	 *
	 * @param phLayer Layer instance
	 * @param idPoi Point of interest unique id (oid_node)
	 * @param coords An array where to store mapped coordinates
	 * @param values An array where to store mapped fields
	 */
	external fun wayfiLayerGetPoi(
		phLayer: Long,
		idPoi: Int,
		coords: DoubleArray,
		values: Array<String?>
	): Unit

	/**
	 * Returns snap mode value for a Layer instance
	 *
	 * @param phLayer Layer instance
	 */
	external fun wayfiLayerIsSnapEnabled(phLayer: Long): Boolean

	/**
	 * Sets snap mode for a Layer instance
	 *
	 * @param phLayer Layer instance
	 * @param value Enable snap
	 */
	external fun wayfiLayerSetSnapEnabled(phLayer: Long, value: Boolean): Unit

	/**
	 * Returns true if coordinates are within border of a layer
	 *
	 * @param phLayer Layer instance
	 * @param x X coordinate
	 * @param y Y coordinate
	 *
	 * @return True if coordinates are within border of a layer, false otherwise
	 */
	external fun wayfiLayerIsWithinBorder(phLayer: Long, x: Double, y: Double): Boolean

	/**
	 * Deletes a previously allocated Route instance
	 *
	 * @param phRoute Route instance
	 */
	external fun wayfiRouteDelete(phRoute: Long): Unit

	/**
	 * Returns number of nodes for a Route instance
	 *
	 * @param phRoute Route instance
	 *
	 * @return Found nodes
	 */
	external fun wayfiRouteCount(phRoute: Long): Int

	/**
	 * Returns total cost
	 *
	 * @param phRoute Route instance
	 *
	 * @return Total found cost for current route
	 */
	external fun wayfiRouteCost(phRoute: Long): Float

	/**
	 * Returns properties for one of the nodes within a Route instance
	 *
	 * @param phRoute Route instance
	 * @param i Node relative id
	 * @param coords A double array storage with length 2 (x, y)
	 * @param data An integer array storage with length 6 (originalId, oid_node, layerId, mask, type, cost bits)
	 */
	external fun wayfiRouteGetNode(
		phRoute: Long,
		i: Int,
		coords: DoubleArray,
		data: IntArray
	): Unit

	/**
	 * Exports a Route instance into a file
	 *
	 * @param phRoute Route instance
	 * @param fileName Output file name
	 */
	external fun wayfiRouteExport(phRoute: Long, fileName: String?): Unit

	/**
	 * Deletes a previously allocated RouteSet instance
	 *
	 * @param phRouteSet Route set instance
	 */
	external fun wayfiRouteSetDelete(phRouteSet: Long): Unit

	/**
	 * Returns count for a RouteSet instance
	 *
	 * @param phRouteSet Route set instance
	 *
	 * @return Found routes
	 */
	external fun wayfiRouteSetCount(phRouteSet: Long): Int

	/**
	 * Returns a new Route instance for an item inside a RouteSet instance
	 *
	 * @param phRouteSet Route set instance
	 * @param i Route relative id
	 *
	 * @return Route instance
	 */
	external fun wayfiRouteSetGetRoute(phRouteSet: Long, i: Int): Long

	// Written as java.lang.Exception because this nested class is itself named Exception and would
	// otherwise shadow the base type inside NativeLib. Callers outside use NativeLib.Exception.
	// The message may be null, and type and code are kept as separate integers alongside it.
	class Exception(val type: Int, val code: Int, message: String?) : java.lang.Exception(message)
}
