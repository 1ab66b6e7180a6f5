package com.selrolix.wayfi.private_

import android.content.Context
import android.provider.Settings
import com.selrolix.wayfi.NativeLib
import com.selrolix.wayfi.WayFiException
import java.io.File

/**
 * Set only by initNative. Reading it before initNative has run throws
 * UninitializedPropertyAccessException.
 */
lateinit var workDir: File

/**
 * Assigned in initNative from Settings.Secure.ANDROID_ID. Reading it before then throws
 * UninitializedPropertyAccessException.
 */
lateinit var androidId: String

/**
 * Copied from the Context passed to initNative, and unset until then.
 */
lateinit var packageName: String

// Runs a native call and turns native errors into WayFiException subclasses
fun <T> invokeNative(block: () -> T): T {
    try {
        return block()
    } catch (e: NativeLib.Exception) {
        // Only NativeLib.Exception is translated, using its type and code. Any other exception
        // from the block passes through unchanged.
        throw WayFiException.translate(e.type, e.code, e.message)
    }
}

// Authentication

fun initNative(context: Any?) {
    // The parameter is typed Any?, so a null or non-Context argument is rejected here with InvalidContext
    // before any global is assigned.
    if (context is Context) {
        androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        packageName = context.packageName
        // The "gipsmdk" folder under the app's external files directory holds the native library's
        // working files.
        workDir = File(context.getExternalFilesDir(null), "gipsmdk")
        if (!workDir.exists()) {
            workDir.mkdirs()
        }
        // The directory is created before this call because the native library receives its path.
        // If this call throws, the three globals above stay assigned.
        invokeNative { NativeLib.wayfiLibInit(context, workDir.path) }
        return
    }
    throw WayFiException.InvalidContext()
}

fun nativeAuthenticationKey(): ByteArray {
    return invokeNative { NativeLib.wayfiLibGetAuthenticationKey() }
}

fun storeActivation(activationKey: ByteArray) {
    invokeNative { NativeLib.wayfiLibStoreActivation(activationKey) }
}

fun checkActivation() {
    invokeNative { NativeLib.wayfiLibCheckActivation() }
}

fun getActivationTime(): Long {
    return invokeNative { NativeLib.wayfiLibGetActivationTime() }
}

fun shutdown() {
    invokeNative { NativeLib.wayfiLibShutdown() }
}

// WayFinder management

fun createWayFinder(): Long {
    return invokeNative { NativeLib.wayfiWayFinderCreate() }
}

fun deleteWayFinder(handle: Long) {
    invokeNative { NativeLib.wayfiWayFinderDelete(handle) }
}

fun isFinalized(handle: Long): Boolean {
    return invokeNative { NativeLib.wayfiWayFinderIsFinalized(handle) }
}

fun getMask(handle: Long): Int {
    return invokeNative { NativeLib.wayfiWayFinderGetMask(handle) }
}

fun setMask(handle: Long, mask: Int) {
    invokeNative { NativeLib.wayfiWayFinderSetMask(handle, mask) }
}

fun setSnapToEdge(handle: Long, tolerance: Float, weight: Float) {
    invokeNative { NativeLib.wayfiWayFinderSetSnapToEdge(handle, tolerance, weight) }
}

fun setDuplicateCheck(handle: Long, type: Int, layerId: Int, pointIndex: Int) {
    invokeNative { NativeLib.wayfiWayFinderSetDuplicateCheck(handle, type, layerId, pointIndex) }
}

fun loadLayer(handle: Long, name: String, path: String, type: Int, loadedFromDb: Boolean): Int {
    return invokeNative { NativeLib.wayfiWayFinderLoadLayer(handle, name, path, type, loadedFromDb) }
}

fun linkLayers(handle: Long, keepNodes: Boolean, tolerantToDirection: Boolean): Int {
    return invokeNative { NativeLib.wayfiWayFinderLinkLayers(handle, keepNodes, tolerantToDirection) }
}

/**
 * The ByIndex and ByName variants map to the native "1" and "2" overloads. The same split holds
 * for the destination calls below.
 */
fun addSourceByIndex(handle: Long, layerIndex: Int, x: Double, y: Double): Int {
    return invokeNative { NativeLib.wayfiWayFinderAddSource1(handle, layerIndex, x, y) }
}

fun addSourceByName(handle: Long, layerName: String, x: Double, y: Double): Int {
    return invokeNative { NativeLib.wayfiWayFinderAddSource2(handle, layerName, x, y) }
}

fun addDestinationByIndex(handle: Long, layerIndex: Int, x: Double, y: Double): Int {
    return invokeNative { NativeLib.wayfiWayFinderAddDestination1(handle, layerIndex, x, y) }
}

fun addDestinationByName(handle: Long, layerName: String, x: Double, y: Double): Int {
    return invokeNative { NativeLib.wayfiWayFinderAddDestination2(handle, layerName, x, y) }
}

fun addDestinationsByIndex(handle: Long, layerIndex: Int, coordinates: String) {
    invokeNative { NativeLib.wayfiWayFinderAddDestinations1(handle, layerIndex, coordinates) }
}

fun addDestinationsByNames(handle: Long, layerNames: String, coordinates: String) {
    invokeNative { NativeLib.wayfiWayFinderAddDestinations2(handle, layerNames, coordinates) }
}

fun addDestinationsFromString(handle: Long, coordinates: String) {
    invokeNative { NativeLib.wayfiWayFinderAddDestinations3(handle, coordinates) }
}

fun findShortestPath(handle: Long): Long {
    return invokeNative { NativeLib.wayfiWayFinderFindShortestPath(handle) }
}

/**
 * The returned Long is the handle that the RouteSet functions take.
 */
fun findShortestPaths(handle: Long, clearPrevious: Boolean): Long {
    return invokeNative { NativeLib.wayfiWayFinderFindShortestPaths(handle, clearPrevious) }
}

fun resetWayFinder(handle: Long) {
    invokeNative { NativeLib.wayfiWayFinderReset(handle) }
}

fun findLayer(handle: Long, name: String): Int {
    return invokeNative { NativeLib.wayfiWayFinderFindLayer(handle, name) }
}

/**
 * The returned Long is the layer handle that the Layer functions below take.
 */
fun getLayer(handle: Long, layerIndex: Int): Long {
    return invokeNative { NativeLib.wayfiWayFinderGetLayer(handle, layerIndex) }
}

fun getLayerCount(handle: Long): Int {
    return invokeNative { NativeLib.wayfiWayFinderGetLayerCount(handle) }
}

fun adjustCost(handle: Long, currentCost: Float, layerType: Int, layerId: Int, pointIndex: Int): Float {
    return invokeNative { NativeLib.wayfiWayFinderChangeCost1(handle, currentCost, layerType, layerId, pointIndex) }
}

fun adjustCostArea(handle: Long, newCost: Float, layerType: Int, layerId: Int, vertexA: Int, vertexB: Int, location: Int): Float {
    return invokeNative { NativeLib.wayfiWayFinderChangeCost2(handle, newCost, layerType, layerId, vertexA, vertexB, location) }
}

fun adjustCostLayer(handle: Long, cost: Float, coordinates: String, layerNames: String, isBidirectional: Int): Float {
    return invokeNative { NativeLib.wayfiWayFinderChangeCost3(handle, cost, coordinates, layerNames, isBidirectional) }
}

fun adjustCostsByLayer(handle: Long, tolerance: Float, layerName: String, isBidirectional: Boolean, type: Int): Int {
    return invokeNative { NativeLib.wayfiWayFinderChangeCosts(handle, tolerance, layerName, isBidirectional, type) }
}

// Layer

fun deleteLayer(handle: Long) {
    invokeNative { NativeLib.wayfiLayerDelete(handle) }
}

fun getLayerCrs(handle: Long): Int {
    return invokeNative { NativeLib.wayfiLayerGetCRS(handle) }
}

fun getLayerName(handle: Long): String? {
    return invokeNative<String?> { NativeLib.wayfiLayerGetName(handle) }
}

fun getLayerPoiCount(handle: Long): Int {
    return invokeNative { NativeLib.wayfiLayerGetPoiCount(handle) }
}

/**
 * This returns nothing, so the POI at index reaches the caller only through the coordinates and
 * names arrays the caller supplies.
 */
fun getLayerPoi(handle: Long, index: Int, coordinates: DoubleArray, names: Array<String?>) {
    invokeNative { NativeLib.wayfiLayerGetPoi(handle, index, coordinates, names) }
}

fun isLayerSnapEnabled(handle: Long): Boolean {
    return invokeNative { NativeLib.wayfiLayerIsSnapEnabled(handle) }
}

fun setLayerSnapEnabled(handle: Long, enable: Boolean) {
    invokeNative { NativeLib.wayfiLayerSetSnapEnabled(handle, enable) }
}

fun isWithinBorder(handle: Long, x: Double, y: Double): Boolean {
    return invokeNative { NativeLib.wayfiLayerIsWithinBorder(handle, x, y) }
}

// Route

fun deleteRoute(handle: Long) {
    invokeNative { NativeLib.wayfiRouteDelete(handle) }
}

fun getRouteCount(handle: Long): Int {
    return invokeNative { NativeLib.wayfiRouteCount(handle) }
}

fun getRouteCost(handle: Long): Float {
    return invokeNative { NativeLib.wayfiRouteCost(handle) }
}

/**
 * The node at pos reaches the caller only through the caller's coordinates and properties arrays.
 */
fun getRouteNode(handle: Long, pos: Int, coordinates: DoubleArray, properties: IntArray) {
    invokeNative { NativeLib.wayfiRouteGetNode(handle, pos, coordinates, properties) }
}

fun exportRoute(handle: Long, path: String) {
    invokeNative { NativeLib.wayfiRouteExport(handle, path) }
}

// RouteSet

fun deleteRouteSet(handle: Long) {
    invokeNative { NativeLib.wayfiRouteSetDelete(handle) }
}

fun getRouteSetCount(handle: Long): Int {
    return invokeNative { NativeLib.wayfiRouteSetCount(handle) }
}

fun getRouteSetRoute(handle: Long, pos: Int): Long {
    // The returned Long is the route handle that the Route functions take.
    return invokeNative { NativeLib.wayfiRouteSetGetRoute(handle, pos) }
}
