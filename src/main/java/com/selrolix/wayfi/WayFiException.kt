/*
 * Defines the SDK's exception tree, in which every exception carries an integer code and a
 * message. Related failures sit under sealed IO, Json, Activation and GeoJson branches, so callers
 * can catch a whole group at once. The companion's translate turns a type, code and message into
 * one concrete subclass. The type alone picks the class, except for type 0, where the code
 * decides. Anything unmatched becomes Generic, which keeps both numbers. ActivationDenied,
 * InvalidContext, Unauthorized, ServerError, MemoryAllocation and UpgradeRequired are never
 * returned by translate and always report code 0.
 */
package com.selrolix.wayfi

/**
 * Base SDK exception
 *
 * @param code error code
 * @param message error message
 */
abstract class WayFiException(val code: Int, message: String) : Exception(message) {
    /**
     * Denied context activation
     */
    class ActivationDenied : WayFiException(0, "Activation denied")
    /**
     * Already initialized exception
     */
    class AlreadyInitialized(message: String) : WayFiException(0, message)
    /**
     * Generic exception
     */
    class Generic(val type: Int, code: Int, message: String) : WayFiException(code, message)
    /**
     * Invalid context exception
     */
    class InvalidContext : WayFiException(0, "Invalid context")
    /**
     * Invalid reference exception
     */
    class InvalidReference(code: Int, message: String) : WayFiException(code, message)
    /**
     * IO operations exceptions
     */
    sealed class IO(code: Int, message: String) : WayFiException(code, message) {
        /**
         * Declared as FileNotFound, EOF, OpenFile, but translate maps 513 to FileNotFound, 514 to
         * OpenFile and 515 to EOF, so the declaration order does not follow the type numbers.
         */
        class FileNotFound(code: Int, message: String) : IO(code, message)
        class EOF(code: Int, message: String) : IO(code, message)
        class OpenFile(code: Int, message: String) : IO(code, message)
    }
    /**
     * JSON parsing exceptions
     */
    sealed class Json(code: Int, message: String) : WayFiException(code, message) {
        /**
         * Built by translate for types 769 to 775 in this declaration order, from UnexpectedToken
         * at 769 to BracketMismatch at 775, with the code argument passed through unchanged.
         */
        class UnexpectedToken(code: Int, message: String) : Json(code, message)
        class UnexpectedValue(code: Int, message: String) : Json(code, message)
        class UnexpectedEof(code: Int, message: String) : Json(code, message)
        class InvalidValue(code: Int, message: String) : Json(code, message)
        class InvalidNumber(code: Int, message: String) : Json(code, message)
        class InvalidEscape(code: Int, message: String) : Json(code, message)
        class BracketMismatch(code: Int, message: String) : Json(code, message)
    }
    /**
     * App not authorized
     */
    class Unauthorized : WayFiException(0, "App unauthorized")
    /**
     * Server error exception
     */
    class ServerError(message: String) : WayFiException(0, message)
    /**
     * Memory allocation exception
     */
    class MemoryAllocation : WayFiException(0, "Memory allocation failed")
    /**
     * Upgrade required exception
     */
    class UpgradeRequired : WayFiException(0, "Upgrade required")
    /**
     * Activation exceptions
     */
    sealed class Activation(code: Int, message: String) : WayFiException(code, message) {
        /**
         * Built for types 257 to 264, but InvalidKey is 259 and Failed is 258, the reverse of
         * their order here; Required is 257 and Denied is 264. Activation.Denied is a different
         * class from ActivationDenied, which translate never builds and which always has code 0.
         */
        class Required(code: Int, message: String) : Activation(code, message)
        class InvalidKey(code: Int, message: String) : Activation(code, message)
        class Failed(code: Int, message: String) : Activation(code, message)
        class Error(code: Int, message: String) : Activation(code, message)
        class Expired(code: Int, message: String) : Activation(code, message)
        class Store(code: Int, message: String) : Activation(code, message)
        class Load(code: Int, message: String) : Activation(code, message)
        class Denied(code: Int, message: String) : Activation(code, message)
    }
    /**
     * Not implemented exception
     */
    class NotImplemented(code: Int, message: String) : WayFiException(code, message)

    /**
     * Not initialized exception
     */
    class NotInitialized(message: String) : WayFiException(0, message)
    /**
     * These classes, through MissingLinkTarget, keep whatever code translate receives. Impossible,
     * InvalidArgument, IndexOutOfRange and NullPointer come from types 1, 3, 4 and 5, and the rest
     * come from the 1281 to 1297 block.
     */
    class Impossible(code: Int, message: String) : WayFiException(code, message)
    class InvalidArgument(code: Int, message: String) : WayFiException(code, message)
    class IndexOutOfRange(code: Int, message: String) : WayFiException(code, message)
    class NullPointer(code: Int, message: String) : WayFiException(code, message)
    class SourceSpecified(code: Int, message: String) : WayFiException(code, message)
    class SourceNotSpecified(code: Int, message: String) : WayFiException(code, message)
    class NodeOutOfBorder(code: Int, message: String) : WayFiException(code, message)
    class PointOutOfBorder(code: Int, message: String) : WayFiException(code, message)
    class InvalidBorder(code: Int, message: String) : WayFiException(code, message)
    class MissingLinkLayer(code: Int, message: String) : WayFiException(code, message)
    class IllegalNode(code: Int, message: String) : WayFiException(code, message)
    class InvalidPoint(code: Int, message: String) : WayFiException(code, message)
    class MissingInput(code: Int, message: String) : WayFiException(code, message)
    class DuplicateArc(code: Int, message: String) : WayFiException(code, message)
    class GraphFinalized(code: Int, message: String) : WayFiException(code, message)
    class LayerNotFound(code: Int, message: String) : WayFiException(code, message)
    class NodeNotFound(code: Int, message: String) : WayFiException(code, message)
    class ArcNotFound(code: Int, message: String) : WayFiException(code, message)
    class CategoryNotFound(code: Int, message: String) : WayFiException(code, message)
    class InvalidUniversalLink(code: Int, message: String) : WayFiException(code, message)
    class MissingLinkTarget(code: Int, message: String) : WayFiException(code, message)
    /**
     * GeoJson parsing exceptions
     */
    sealed class GeoJson(code: Int, message: String) : WayFiException(code, message) {
        // Built for types 1025 to 1028, MissingProperty through InvalidGeometry, in declaration
        // order.
        class MissingProperty(code: Int, message: String) : GeoJson(code, message)
        class BadProperty(code: Int, message: String) : GeoJson(code, message)
        class BadGeometry(code: Int, message: String) : GeoJson(code, message)
        class InvalidGeometry(code: Int, message: String) : GeoJson(code, message)
    }

    /**
     * Being internal, translate can only be called from inside this module.
     */
    internal companion object {
        /**
         * Returns the exception instead of throwing it, so the caller decides when to raise it.
         * The declared type is Exception, although every branch yields a WayFiException. The
         * nonzero types fall in blocks of 256: 257 to 264 for Activation, 513 to 515 for IO, 769
         * to 775 for Json, 1025 to 1028 for GeoJson, and 1281 to 1297 for the graph and link
         * errors.
         */
        internal fun translate(type: Int, code: Int, msg: String?) : Exception {
            // A null message becomes a fixed placeholder, so every exception built here has a
            // non-null message.
            val message = msg ?: "Unknown error"
            return when(type) {
                // Type 0 is the only type whose code selects the class. For example, translate(0,
                // 1, m) gives NotInitialized, whose code is fixed at 0, so the incoming 1 is lost;
                // the same happens with AlreadyInitialized for code 2. translate(0, 7, m) gives
                // Generic with type 0 and code 7.
                0 -> when(code) {
                    1 -> WayFiException.NotInitialized(message)
                    2 -> WayFiException.AlreadyInitialized(message)
                    else -> WayFiException.Generic(type, code, message)
                }
                // From here on the code plays no part in choosing the class and is only stored;
                // for example, translate(259, 42, m) gives Activation.InvalidKey with code 42.
                1 -> WayFiException.Impossible(code, message)
                2 -> WayFiException.NotImplemented(code, message)
                3 -> WayFiException.InvalidArgument(code, message)
                4 -> WayFiException.IndexOutOfRange(code, message)
                5 -> WayFiException.NullPointer(code, message)
                6 -> WayFiException.InvalidReference(code, message)
                257 -> WayFiException.Activation.Required(code, message)
                258 -> WayFiException.Activation.Failed(code, message)
                259 -> WayFiException.Activation.InvalidKey(code, message)
                260 -> WayFiException.Activation.Error(code, message)
                261 -> WayFiException.Activation.Expired(code, message)
                262 -> WayFiException.Activation.Store(code, message)
                263 -> WayFiException.Activation.Load(code, message)
                264 -> WayFiException.Activation.Denied(code, message)
                513 -> WayFiException.IO.FileNotFound(code, message)
                514 -> WayFiException.IO.OpenFile(code, message)
                515 -> WayFiException.IO.EOF(code, message)
                769 -> WayFiException.Json.UnexpectedToken(code, message)
                770 -> WayFiException.Json.UnexpectedValue(code, message)
                771 -> WayFiException.Json.UnexpectedEof(code, message)
                772 -> WayFiException.Json.InvalidValue(code, message)
                773 -> WayFiException.Json.InvalidNumber(code, message)
                774 -> WayFiException.Json.InvalidEscape(code, message)
                775 -> WayFiException.Json.BracketMismatch(code, message)
                1025 -> WayFiException.GeoJson.MissingProperty(code, message)
                1026 -> WayFiException.GeoJson.BadProperty(code, message)
                1027 -> WayFiException.GeoJson.BadGeometry(code, message)
                1028 -> WayFiException.GeoJson.InvalidGeometry(code, message)
                1281 -> WayFiException.SourceSpecified(code, message)
                1282 -> WayFiException.SourceNotSpecified(code, message)
                1283 -> WayFiException.InvalidPoint(code, message)
                1284 -> WayFiException.MissingInput(code, message)
                1285 -> WayFiException.NodeNotFound(code, message)
                1286 -> WayFiException.ArcNotFound(code, message)
                1287 -> WayFiException.LayerNotFound(code, message)
                1288 -> WayFiException.CategoryNotFound(code, message)
                1289 -> WayFiException.GraphFinalized(code, message)
                1290 -> WayFiException.MissingLinkLayer(code, message)
                1291 -> WayFiException.DuplicateArc(code, message)
                1292 -> WayFiException.IllegalNode(code, message)
                1293 -> WayFiException.NodeOutOfBorder(code, message)
                1294 -> WayFiException.PointOutOfBorder(code, message)
                1295 -> WayFiException.InvalidBorder(code, message)
                1296 -> WayFiException.InvalidUniversalLink(code, message)
                // Any type not listed, such as 7 or 516, falls to the else branch and yields
                // Generic, which keeps both type and code.
                1297 -> WayFiException.MissingLinkTarget(code, message)
                else -> WayFiException.Generic(type, code, message)
            }
        }
    }
}
