/*
 * Bridges the app to a native routing library, and each function other than invokeNative forwards
 * to a single NativeLib call through invokeNative, so native failures surface as WayFiException
 * subclasses. initNative must run first: it fills the three top-level lateinit values, creates the
 * working directory and initializes the native library. Way finders, layers, routes and route sets
 * exist only natively and are referred to by Long values that native calls return and later calls
 * take back. A typical sequence creates a way finder, loads and links layers, adds sources and
 * destinations, finds paths, reads the results and deletes the handles.
 */
package com.selrolix.wayfi.private_

import android.content.Context
import android.provider.Settings
import com.selrolix.wayfi.NativeLib
import com.selrolix.wayfi.WayFiException
import java.io.File

/**
 * Only initNative assigns this and the two values below, so reading any of them before it runs
 * throws UninitializedPropertyAccessException.
 */
lateinit var workDir: File

lateinit var androidId: String

lateinit var packageName: String

// Runs a native call and turns native errors into WayFiException subclasses
fun <T> invokeNative(block: () -> T): T {
    // Only NativeLib.Exception is caught, so any other throwable from block propagates unchanged,
    // and a normal result is returned as is.
    try {
        return block()
    } catch (e: NativeLib.Exception) {
        // translate builds the exception from the native type and code, and its result is thrown
        // here, so callers never see NativeLib.Exception itself.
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
        // If getExternalFilesDir returns null, java.io.File with a null parent treats the child
        // alone as the path, giving the relative path gipsmdk.
        workDir = File(context.getExternalFilesDir(null), "gipsmdk")
        if (!workDir.exists()) {
            workDir.mkdirs()
        }
        // This runs after the globals are assigned and the directory creation is attempted, so the
        // native side receives the working directory path. If it throws, the globals stay
        // assigned.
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

/**
 * Nothing is returned, so a passed check shows only as a normal return, while a failed one arrives
 * as a translated WayFiException.
 */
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
    // The Long returned here is the handle that every way finder function below takes first and
    // that deleteWayFinder takes back.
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

fun setSnapToEdge(handle: Long, source: Float, destination: Float) {
    invokeNative { NativeLib.wayfiWayFinderSetSnapToEdge(handle, source, destination) }
}

fun setDuplicateCheck(handle: Long, exp: Int, gen: Int, link: Int) {
    invokeNative { NativeLib.wayfiWayFinderSetDuplicateCheck(handle, exp, gen, link) }
}

fun loadLayer(handle: Long, layerName: String, fileName: String, crs: Int, crsOverride: Boolean): Int {
    return invokeNative { NativeLib.wayfiWayFinderLoadLayer(handle, layerName, fileName, crs, crsOverride) }
}

fun linkLayers(handle: Long, skipMissingLayers: Boolean, optimize: Boolean): Int {
    return invokeNative { NativeLib.wayfiWayFinderLinkLayers(handle, skipMissingLayers, optimize) }
}

/**
 * The ByIndex and ByName variants differ only in calling native overload 1 or 2, with the layer
 * given either as an Int index or as a name.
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

fun addDestinationsByIndex(handle: Long, layerIndex: Int, category: String) {
    invokeNative { NativeLib.wayfiWayFinderAddDestinations1(handle, layerIndex, category) }
}

fun addDestinationsByName(handle: Long, layerName: String, category: String) {
    invokeNative { NativeLib.wayfiWayFinderAddDestinations2(handle, layerName, category) }
}

/**
 * Overload 3 takes no layer, unlike the by-index and by-name variants above.
 */
fun addDestinations(handle: Long, category: String) {
    invokeNative { NativeLib.wayfiWayFinderAddDestinations3(handle, category) }
}

/**
 * The native Long result is returned unchanged. The Route and RouteSet functions below also take
 * Long handles.
 */
fun findShortestPath(handle: Long): Long {
    return invokeNative { NativeLib.wayfiWayFinderFindShortestPath(handle) }
}

fun findShortestPaths(handle: Long, addEmpty: Boolean): Long {
    return invokeNative { NativeLib.wayfiWayFinderFindShortestPaths(handle, addEmpty) }
}

fun resetWayFinder(handle: Long) {
    invokeNative { NativeLib.wayfiWayFinderReset(handle) }
}

fun findLayer(handle: Long, name: String): Int {
    return invokeNative { NativeLib.wayfiWayFinderFindLayer(handle, name) }
}

fun getLayer(handle: Long, layerIndex: Int): Long {
    return invokeNative { NativeLib.wayfiWayFinderGetLayer(handle, layerIndex) }
}

fun getLayerCount(handle: Long): Int {
    return invokeNative { NativeLib.wayfiWayFinderGetLayerCount(handle) }
}

/**
 * Overloads 1 to 3 name the edge by node ids, by layer plus object ids, or by strings. Each one
 * passes mask through and returns the native Float unchanged.
 */
fun adjustCost(handle: Long, newCost: Float, idNodeFrom: Int, idNodeTo: Int, mask: Int): Float {
    return invokeNative { NativeLib.wayfiWayFinderChangeCost1(handle, newCost, idNodeFrom, idNodeTo, mask) }
}

fun adjustCostByLayer(handle: Long, newCost: Float, layerFrom: Int, oidNodeFrom: Int, layerTo: Int, oidNodeTo: Int, mask: Int): Float {
    return invokeNative { NativeLib.wayfiWayFinderChangeCost2(handle, newCost, layerFrom, oidNodeFrom, layerTo, oidNodeTo, mask) }
}

fun adjustCostByLink(handle: Long, newCost: Float, unlNodeFrom: String, unlNodeTo: String, mask: Int): Float {
    return invokeNative { NativeLib.wayfiWayFinderChangeCost3(handle, newCost, unlNodeFrom, unlNodeTo, mask) }
}

/**
 * Unlike the single-edge variants, this returns an Int, and skipMissing is passed to native as is.
 */
fun adjustCostsByLink(handle: Long, newCost: Float, unl: String, skipMissing: Boolean, mask: Int): Int {
    return invokeNative { NativeLib.wayfiWayFinderChangeCosts(handle, newCost, unl, skipMissing, mask) }
}

// Layer

fun deleteLayer(handle: Long) {
    invokeNative { NativeLib.wayfiLayerDelete(handle) }
}

fun getLayerCrs(handle: Long): Int {
    return invokeNative { NativeLib.wayfiLayerGetCRS(handle) }
}

fun getLayerName(handle: Long): String? {
    return invokeNative { NativeLib.wayfiLayerGetName(handle) }
}

fun getLayerPoiCount(handle: Long): Int {
    return invokeNative { NativeLib.wayfiLayerGetPoiCount(handle) }
}

/**
 * The caller supplies coordinates and names, and they are passed through with no size check here.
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
 * As with getLayerPoi, the caller-supplied arrays go to native without a length check.
 */
fun getRouteNode(handle: Long, pos: Int, coordinates: DoubleArray, properties: IntArray) {
    invokeNative { NativeLib.wayfiRouteGetNode(handle, pos, coordinates, properties) }
}

/**
 * The path string is passed on as is, and no file or directory check is made on the Kotlin side.
 */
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

/**
 * pos is not range-checked here. Any native error it causes comes back through invokeNative as a
 * WayFiException.
 */
fun getRouteSetRoute(handle: Long, pos: Int): Long {
    return invokeNative { NativeLib.wayfiRouteSetGetRoute(handle, pos) }
}
