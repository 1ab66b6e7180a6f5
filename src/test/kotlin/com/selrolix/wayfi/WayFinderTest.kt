/*
 * Exercises WayFinder end to end on the sample street and building layers: routing across the
 * link, empty routes, category destinations, cost changes, layer queries, export, release and
 * error translation. JUnit builds a new instance for each test, so every test starts with a
 * freshly loaded and linked finder, and tearDown frees all native objects afterwards.
 */
package com.selrolix.wayfi

import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs on the example's sample: a street layer and a building layer that touch at (20, 0) */
@RunWith(RobolectricTestRunner::class)
class WayFinderTest
{
	private val wayFinder = WayFinder()

	// The tests rely on street being layer 0 and building layer 1, as loaded here.
	init
	{
		wayFinder.loadLayer("street", "example/street.geojson", 3857, true)
		wayFinder.loadLayer("building", "example/building.geojson", 3857, true)
		wayFinder.linkLayers(false, false)
	}

	@After
	fun tearDown()
	{
		WayFi.releaseAll()
	}

	private fun Route.points() = nodes.map { Triple(it.layerId, it.x, it.y) }

	@Test
	fun routeCrossesLinkedLayers()
	{
		wayFinder.addSource("street", 0.0, 0.0)
		wayFinder.addDestination("building", 30.0, 10.0)

		val route = wayFinder.findShortestPath().routes[0]!!

		// Cost grows by 10 per segment: 0, 10 and 20 up to the link at (20, 0), where both layers
		// hold the point and crossing adds 0, then 30 and 40. originalId restarts at 0 in the
		// building layer, and only the two end nodes have a nonzero type.
		assertEquals(listOf(Triple(0, 0.0, 0.0), Triple(0, 10.0, 0.0), Triple(0, 20.0, 0.0), Triple(1, 20.0, 0.0), Triple(1, 30.0, 0.0), Triple(1, 30.0, 10.0)), route.points())
		assertEquals(40f, route.cost)
		assertEquals(listOf(0, 1, 2, 0, 1, 2), route.nodes.map { it.originalId })
		assertEquals(listOf(1u, 0u, 0u, 0u, 0u, 2u), route.nodes.map { it.type })
		assertEquals(listOf(0f, 10f, 20f, 20f, 30f, 40f), route.nodes.map { it.cost })
	}

	@Test
	fun shortestPathsKeepEmptyRoutesOnlyWhenAsked()
	{
		wayFinder.addSource(0, 0.0, 0.0)
		wayFinder.addSource(1, 50.0, 50.0)
		wayFinder.addDestination(1, 30.0, 10.0)

		// The source at (50, 50) reaches nothing, so it yields a 0-node route only when addEmpty
		// is true. The second call also shows that sources and destinations persist between
		// searches.
		assertEquals(listOf(6, 0), wayFinder.findShortestPaths(true).routes.map { it!!.nodes.size })
		assertEquals(listOf(6), wayFinder.findShortestPaths(false).routes.map { it!!.nodes.size })
	}

	@Test
	fun destinationsByCategoryReachTheNearest()
	{
		wayFinder.addSource("building", 30.0, 0.0)
		// Destinations are given by category alone; the route ends at the nearest food point, the
		// Cafe 10 away at (30, 10).
		wayFinder.addDestinations("food")

		val route = wayFinder.findShortestPath().routes[0]!!

		assertEquals(Triple(1, 30.0, 10.0), route.points().last())
		assertEquals(10f, route.cost)
	}

	@Test
	fun costChangeTurnsTheRoute()
	{
		wayFinder.addSource("street", 0.0, 0.0)
		wayFinder.addDestination("street", 20.0, 0.0)
		assertEquals(20f, wayFinder.findShortestPath().routes[0]!!.cost)

		// changeCost returns the old cost of 10 for street:0 to street:1. At 100, the detour
		// through (0, 10) costing 40 beats 100 + 10.
		assertEquals(10f, wayFinder.changeCost(100f, "street:0", "street:1", 0))

		val route = wayFinder.findShortestPath().routes[0]!!
		assertEquals(40f, route.cost)
		assertEquals(Triple(0, 0.0, 10.0), route.points()[1])
	}

	@Test
	fun layerProperties()
	{
		val layer = wayFinder.getLayer(wayFinder.findLayer("building"))
		val coords = DoubleArray(2)
		val values = arrayOfNulls<String>(2)
		layer.getPoi(0, coords, values)

		assertEquals("building", layer.name)
		assertEquals(3857, layer.crs)
		assertEquals(2, layer.poiCount)
		assertArrayEquals(doubleArrayOf(30.0, 10.0), coords, 0.0)
		assertArrayEquals(arrayOf("Cafe", "food"), values)

		assertTrue(layer.isSnapEnabled)
		// With snapping on, the off-node point (29, 1) is accepted. With it off, the same point
		// throws NodeNotFound, while the node (30, 0) still works.
		assertEquals(6, wayFinder.addSource(1, 29.0, 1.0))
		layer.isSnapEnabled = false
		assertThrows(WayFiException.NodeNotFound::class.java) { wayFinder.addSource(1, 29.0, 1.0) }
		assertEquals(6, wayFinder.addSource(1, 30.0, 0.0))

		assertTrue(layer.isWithinBorder(25.0, 5.0))
		assertFalse(layer.isWithinBorder(100.0, 100.0))
	}

	@Test
	fun exportWritesTheRoute()
	{
		val file = File.createTempFile("route", ".geojson")
		wayFinder.addSource("street", 0.0, 0.0)
		wayFinder.addDestination("building", 30.0, 10.0)

		wayFinder.findShortestPath().routes[0]!!.export(file.path)

		// The link point (20, 0) appears twice, once per layer, and whole numbers are written
		// without decimals.
		assertTrue(file.readText().contains("[[0,0],[10,0],[20,0],[20,0],[30,0],[30,10]]"))
	}

	@Test
	fun releaseAllAndShutdownReleaseEveryObject()
	{
		for (shutdown in listOf(false, true)) {
			val finder = WayFinder()
			finder.loadLayer("street", "example/street.geojson", 3857, true)
			finder.addSource(0, 0.0, 0.0)
			finder.addDestination(0, 20.0, 0.0)
			val routeSet = finder.findShortestPath()
			val objects = listOf(finder, finder.getLayer(0), routeSet, routeSet.routes[0]!!)

			if (shutdown) {
				// shutdown needs WayFi marked as initialized; otherwise it throws NotInitialized,
				// as WayFiTest shows.
				WayFi.setInitialized(true)
				WayFi.shutdown()
			} else
				WayFi.releaseAll()

			assertTrue(objects.none { it.isAlive })
			assertFalse(WayFi.isInitialized)
		}
	}

	@Test
	fun nativeErrorsSurfaceAsTheirClasses()
	{
		assertThrows(WayFiException.LayerNotFound::class.java) { wayFinder.addSource("nowhere", 0.0, 0.0) }
		assertThrows(WayFiException.PointOutOfBorder::class.java) { wayFinder.addDestination("street", 100.0, 100.0) }
	}
}
