/*
 * Turns geographic geometry into integer pixel coordinates for a map image that is mapPixelWidth
 * by mapPixelHeight pixels. A single point starts in WGS84 and may be clamped to the horizon. It
 * is then either projected into outSR and placed against extentOut, or placed directly against
 * extentWGS84. Polygon rings and polyline paths are placed against extentOut without projection,
 * so their coordinates must already be in that system. Each mapping puts the extent's left edge at
 * pixel x 0 and its top edge at pixel y 0, with y growing downward. Polygon rings become AWT
 * polygons, and a pair of rings that share vertices is merged into one outline.
 */
package com.esri.bds.aggregation

import java.awt.{Point, Polygon}
import java.awt.geom.{Area, PathIterator}

import com.esri.arcgis.st.geometry.{Envelope, Point => EsriPoint, Polygon => EsriPolygon, Polyline => EsriPolyline, SpatialReference, Point2D}
import com.esri.bds.dialect.MapDialect
import com.esri.bds.util.GeometryUtils._

case class Projector(
                      mapPixelWidth: Int,
                      mapPixelHeight: Int,
                      extentWGS84: Envelope,
                      extentOut: Envelope,
                      outSR: SpatialReference) {

  def wgs84PointToScreen(lon: Double, lat: Double): Point = {
    val point2d = new Point2D(lon, lat)
    wgs84PointToScreen(point2d)
  }

  def wgs84PointToScreen(point2d: com.esri.core.geometry.Point2D): Point = {
    // Snapping changes the caller's point2d in place, so the caller sees the clamped coordinates
    // afterwards.
    snapPointToHorizonWGS84(point2d, alsoSnapX = true)

    val xBaseline = extentOut.getXMin
    val yBaseline = extentOut.getYMax
    // Int divided by Double gives a Double scale; an 800 pixel width over an extent 400 units wide
    // gives 2 pixels per unit.
    val xScale = mapPixelWidth / extentOut.getWidth
    val yScale = mapPixelHeight / extentOut.getHeight

    val pointWGS84 = EsriPoint(point2d.x, point2d.y)
    val pointOutSR = project(pointWGS84, outSR, SR_WGS84)
    // An empty result means the projection produced no usable point, so the method throws rather
    // than return a meaningless pixel.
    if (pointOutSR.isEmpty) {
      println(s"Point (${pointOutSR.getX},${pointOutSR.getY}}) as Output SR is Empty!")
      throw new IllegalArgumentException("can't project the point")
    }

    val x = (pointOutSR.getX - xBaseline) * xScale
    // Y is measured down from the top edge; with YMax 300 and a yScale of 2, a projected y of 150
    // gives (300 - 150) * 2 = 300.
    val y = (yBaseline - pointOutSR.getY) * yScale

    // Coordinates are narrowed to Float and then rounded to the nearest integer pixel.
    new Point(math.round(x.toFloat), math.round(y.toFloat))
  }

  // overwrites point2d in place with the screen coordinates
  def wgs84PointToScreenNoProjection(point2d: com.esri.core.geometry.Point2D): Point = {
    snapPointToHorizonWGS84(point2d, alsoSnapX = true)

    val xBaseline = extentWGS84.getXMin
    val yBaseline = extentWGS84.getYMax
    val xScale = mapPixelWidth / extentWGS84.getWidth
    val yScale = mapPixelHeight / extentWGS84.getHeight

    point2d.x = (point2d.x - xBaseline) * xScale
    point2d.y = (yBaseline - point2d.y) * yScale

    new Point(math.round(point2d.x.toFloat), math.round(point2d.y.toFloat))
  }

  // clamps the point to the WGS84 horizon bounds when SNAP_POINTS_TO_HORIZON is set
  def snapPointToHorizonWGS84(point2d: Point2D, alsoSnapX: Boolean): Unit = {
    // Nothing is changed unless the dialect flag is on; y is always clamped to ±89, but x is
    // clamped to ±179.99 only when alsoSnapX is true.
    if (MapDialect.SNAP_POINTS_TO_HORIZON) {
      if (alsoSnapX) {
        if (point2d.x < -179.99) {
          point2d.x = -179.99
        } else if (point2d.x > 179.99) {
          point2d.x = 179.99
        }
      }
      if (point2d.y < -89.0) {
        point2d.y = -89.0
      } else if (point2d.y > 89.0) {
        point2d.y = 89.0
      }
    }
  }

  def polygonToScreenPolygons(polygon: EsriPolygon): Array[Polygon] = {

    val ringsCount = polygon.getPathCount
    val screenPolygons = new Array[Polygon](ringsCount)

    for (ringIndex <- 0 until ringsCount) {
      screenPolygons(ringIndex) = polygonRingToScreenPolygon(polygon, ringIndex)
    }

    // Rings are converted one by one in path order, and the array may then shrink to a single
    // merged polygon.
    unionPolygons(screenPolygons)
  }

  def polygonRingToScreenPolygon(polygon: EsriPolygon, ringIndex: Int): Polygon = {

    val xBaseline = extentOut.getXMin
    val yBaseline = extentOut.getYMax
    val xScale = mapPixelWidth / extentOut.getWidth
    val yScale = mapPixelHeight / extentOut.getHeight

    val ringStartIndex = polygon.getPathStart(ringIndex)
    val ringEndIndex = polygon.getPathEnd(ringIndex)
    val screenPolygon = new Polygon()
    // The loop covers indices from the ring's start up to, but not including, its end index.
    for (pointIndex <- ringStartIndex until ringEndIndex) {

      val point = polygon.getPoint(pointIndex)

      val x = (point.getX - xBaseline) * xScale
      val y = (yBaseline - point.getY) * yScale

      screenPolygon.addPoint(math.round(x.toFloat), math.round(y.toFloat))
    }
    screenPolygon
  }

  def polylineToScreenPolylines(polyline: EsriPolyline): Array[ScreenPolyline] = {

    val pathsCount = polyline.getPathCount
    val screenPolylines = new Array[ScreenPolyline](pathsCount)

    for (pathIndex <- 0 until pathsCount) {
      screenPolylines(pathIndex) = polylinePathToScreenPolyline(polyline, pathIndex)
    }
    screenPolylines
  }

  def polylinePathToScreenPolyline(polyline: EsriPolyline, pathIndex: Int): ScreenPolyline = {

    val xBaseline = extentOut.getXMin
    val yBaseline = extentOut.getYMax
    val xScale = mapPixelWidth / extentOut.getWidth
    val yScale = mapPixelHeight / extentOut.getHeight

    val pathStartIndex = polyline.getPathStart(pathIndex)
    val pathEndIndex = polyline.getPathEnd(pathIndex)
    val pointsCount = pathEndIndex - pathStartIndex

    // The arrays are sized to the path's point count, so each point fills exactly one slot in
    // order.
    val screenPolyline = ScreenPolyline(pointsCount)

    var screenPolylineIndex = 0
    for (pointIndex <- pathStartIndex until pathEndIndex) {

      val point = polyline.getPoint(pointIndex)

      val x = (point.getX - xBaseline) * xScale
      val y = (yBaseline - point.getY) * yScale

      screenPolyline.xPoints(screenPolylineIndex) = math.round(x.toFloat)
      screenPolyline.yPoints(screenPolylineIndex) = math.round(y.toFloat)

      screenPolylineIndex += 1
    }
    screenPolyline
  }

  def unionPolygons(screenPolygons: Array[Polygon]): Array[Polygon] = {

    // Only exactly two rings are ever merged; one ring, three or more rings, or two rings without
    // enough shared vertices are returned unchanged.
    if (screenPolygons.length == 2 && canUnionTwoPolygons(screenPolygons(0), screenPolygons(1))) {
      Array(unionTwoPolygons(screenPolygons(0), screenPolygons(1)))
    } else {
      screenPolygons
    }
  }

  // two polygons can be unioned when they share more than one vertex
  def canUnionTwoPolygons(screenPolygon1: Polygon, screenPolygon2: Polygon): Boolean = {
    var nSamePoints = 0
    for (polygon1Index <- 0 until screenPolygon1.npoints) {
      for (polygon2Index <- 0 until screenPolygon2.npoints) {
        // Every pair of vertices is compared, so a vertex repeated inside one polygon can count
        // more than once toward the match total.
        if (screenPolygon1.xpoints(polygon1Index) == screenPolygon2.xpoints(polygon2Index) &&
          screenPolygon1.ypoints(polygon1Index) == screenPolygon2.ypoints(polygon2Index)) {
          nSamePoints += 1
          if (nSamePoints > 1) {
            return true
          }
        }
      }
    }
    false
  }

  def unionTwoPolygons(screenPolygon1: Polygon, screenPolygon2: Polygon): Polygon = {

    val area = new Area(screenPolygon1)
    area.add(new Area(screenPolygon2))
    val screenPolygon = new Polygon()

    // A null transform reads the unioned outline as it is, without transforming it.
    val iterator = area.getPathIterator(null)
    val floats = Array.fill[Float](6)(0)

    while (!iterator.isDone) {
      val segmentType = iterator.currentSegment(floats)
      // Only the first coordinate pair of each segment is used, and toInt truncates instead of
      // rounding.
      val x = floats(0).toInt
      val y = floats(1).toInt
      // Close segments add no vertex, so if the union has several disjoint outlines, their
      // vertices are all joined into one Polygon.
      if (segmentType != PathIterator.SEG_CLOSE) {
        screenPolygon.addPoint(x, y)
      }
      iterator.next()
    }
    screenPolygon
  }

}

/**
 * Holds one screen path as parallel x and y arrays, both zero-filled until the projector writes
 * each index.
 */
case class ScreenPolyline(nPoints: Int) {
  val xPoints: Array[Int] = new Array[Int](nPoints)
  val yPoints: Array[Int] = new Array[Int](nPoints)
}
