/*
 * Checks how invokeNative turns a thrown NativeLib.Exception into a WayFiException subclass chosen
 * by its type, keeping the code and message. It also covers the fallbacks for unmapped types and
 * for a null message. Exceptions of any other class are expected to pass through as they are.
 */
package com.selrolix.wayfi

import com.selrolix.wayfi.private_.invokeNative
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test

class WayFiExceptionTest
{
	// Throws a NativeLib.Exception with the given type, code and message inside invokeNative and
	// returns what comes out; assertThrows fails the test unless a WayFiException escapes.
	private fun translated(type: Int, code: Int, message: String? = "failed"): WayFiException =
		assertThrows(WayFiException::class.java) { invokeNative { throw NativeLib.Exception(type, code, message) } }

	@Test
	fun nativeErrorsTranslateToTheirClasses()
	{
		// Each key is the first type of a block, and the class at index i must come from type key
		// + i: type 258 expects Activation.Failed, and 1287 expects LayerNotFound.
		val blocks = mapOf(
			1 to listOf(WayFiException.Impossible::class, WayFiException.NotImplemented::class, WayFiException.InvalidArgument::class,
				WayFiException.IndexOutOfRange::class, WayFiException.NullPointer::class, WayFiException.InvalidReference::class),
			257 to listOf(WayFiException.Activation.Required::class, WayFiException.Activation.Failed::class, WayFiException.Activation.InvalidKey::class,
				WayFiException.Activation.Error::class, WayFiException.Activation.Expired::class, WayFiException.Activation.Store::class,
				WayFiException.Activation.Load::class, WayFiException.Activation.Denied::class),
			513 to listOf(WayFiException.IO.FileNotFound::class, WayFiException.IO.OpenFile::class, WayFiException.IO.EOF::class),
			769 to listOf(WayFiException.Json.UnexpectedToken::class, WayFiException.Json.UnexpectedValue::class, WayFiException.Json.UnexpectedEof::class,
				WayFiException.Json.InvalidValue::class, WayFiException.Json.InvalidNumber::class, WayFiException.Json.InvalidEscape::class,
				WayFiException.Json.BracketMismatch::class),
			1025 to listOf(WayFiException.GeoJson.MissingProperty::class, WayFiException.GeoJson.BadProperty::class,
				WayFiException.GeoJson.BadGeometry::class, WayFiException.GeoJson.InvalidGeometry::class),
			1281 to listOf(WayFiException.SourceSpecified::class, WayFiException.SourceNotSpecified::class, WayFiException.InvalidPoint::class,
				WayFiException.MissingInput::class, WayFiException.NodeNotFound::class, WayFiException.ArcNotFound::class,
				WayFiException.LayerNotFound::class, WayFiException.CategoryNotFound::class, WayFiException.GraphFinalized::class,
				WayFiException.MissingLinkLayer::class, WayFiException.DuplicateArc::class, WayFiException.IllegalNode::class,
				WayFiException.NodeOutOfBorder::class, WayFiException.PointOutOfBorder::class, WayFiException.InvalidBorder::class,
				WayFiException.InvalidUniversalLink::class, WayFiException.MissingLinkTarget::class)
		)
		for ((first, classes) in blocks)
			classes.forEachIndexed { i, expected ->
				val e = translated(first + i, 42)
				assertEquals("type ${first + i}", expected, e::class)
				assertEquals(42, e.code)
				assertEquals("failed", e.message)
			}

		// Type 0 maps by code instead: code 1 gives NotInitialized, which reports code 0 rather
		// than the thrown 1, and code 2 gives AlreadyInitialized.
		assertEquals(WayFiException.NotInitialized::class, translated(0, 1)::class)
		assertEquals(0, translated(0, 1).code)
		assertEquals(WayFiException.AlreadyInitialized::class, translated(0, 2)::class)
		// Other codes under type 0, and types outside every block such as 9999, become Generic,
		// which keeps both the type and the code.
		for (type in listOf(0, 9999)) {
			val generic = translated(type, 7) as WayFiException.Generic
			assertEquals(type, generic.type)
			assertEquals(7, generic.code)
		}
		// A null native message comes back as Unknown error.
		assertEquals("Unknown error", translated(3, 0, null).message)

		// Anything that is not a NativeLib.Exception is rethrown as the very same instance, not
		// wrapped.
		val other = IllegalStateException()
		assertSame(other, assertThrows(IllegalStateException::class.java) { invokeNative { throw other } })
	}
}
