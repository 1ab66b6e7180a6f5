package com.selrolix.wayfi.example

import com.selrolix.wayfi.WayFi
import com.selrolix.wayfi.WayFinder

/**
 * Finds routes across the two sample layers beside this file.
 *
 * Arguments: source layer, x, y, then either a destination layer, x, y or a destination category.
 * WayFi.init needs an Android Context and a licence, so this example begins behind it.
 */
fun main(args: Array<String>)
{
	val wayFinder = WayFinder()
	wayFinder.loadLayer("street", "example/street.geojson", 3857, true)
	wayFinder.loadLayer("building", "example/building.geojson", 3857, true)
	println("Linked nodes: ${wayFinder.linkLayers(false, false)}")

	wayFinder.addSource(args[0], args[1].toDouble(), args[2].toDouble())
	if (args.size > 4)
		wayFinder.addDestination(args[3], args[4].toDouble(), args[5].toDouble())
	else
		wayFinder.addDestinations(args[3])

	val routes = wayFinder.findShortestPaths(false).routes
	for (route in routes)
	{
		println("Route cost ${route!!.cost}")
		for (node in route.nodes)
			println("  layer ${node.layerId} (${node.x}, ${node.y}) cost ${node.cost}")
	}

	routes[0]?.export("target/route.geojson")
	println("Exported the first route to target/route.geojson")

	WayFi.releaseAll()
}
