/*
 * Tests OutStatisticsUtils in three areas. First, requested statistics are turned into
 * OutStatistics, with default names filled in for geometry aggregates. Second, the whole request
 * is rejected when any entry is invalid. Third, convex hulls are combined. The hull checks compare
 * vertex sets and envelopes computed by local helpers rather than exact geometries, for nearby
 * shapes and for shapes on either side of the antimeridian.
 */
package com.esri.bds.util

import com.esri.bds.model._
import com.esri.bds.model.StatisticType._
import com.esri.core.geometry.{Envelope, Envelope2D, Geometry, Line, MultiPath, MultiPoint, Point, Polygon}
import com.esri.rf.HttpException
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class OutStatisticsUtilsTest {

  /**
   * Option turns a null name into None, so leaving on or out unset means the name is absent.
   */
  private def stat(statisticType: StatisticType, on: String = null, out: String = null) =
    OutStatisticsWithOptions(statisticType, Option(on), Option(out))

  @Test def toOutStatisticsTakesGeometryDefaults(): Unit = {
    val request = Array(stat(Sum, "v", "total"), stat(CentroidAggregate), stat(EnvelopeAggregate, out = "box"),
      stat(ConvexHullAggregate, "shape"))
    // Geometry aggregates without a field take the given geometry field geom. Missing output names
    // become centroid or convexHull, while given names such as box are kept.
    assertEquals(Seq(OutStatistics(Sum, "v", "total"), OutStatistics(CentroidAggregate, "geom", "centroid"),
      OutStatistics(EnvelopeAggregate, "geom", "box"), OutStatistics(ConvexHullAggregate, "shape", "convexHull")),
      OutStatisticsUtils.toOutStatistics(Some(request), "geom").get.toSeq)
    assertEquals(None, OutStatisticsUtils.toOutStatistics(None, "geom"))
  }

  @Test def oneInvalidEntryFailsTheRequestWith400(): Unit = {
    // Avg without an output name, Max without a field and the Unknown type each fail the request,
    // even though the Count beside them is valid.
    for (invalid <- Seq(stat(Avg, "v"), stat(Max, out = "m"), stat(Unknown, "v", "x"))) {
      val request = Array(stat(Count, "v", "n"), invalid)
      val e = assertThrows(classOf[HttpException], () => OutStatisticsUtils.toOutStatistics(Some(request), "geom"))
      assertEquals(400, e.getCode)
      // The message must end with the whole request rendered as JSON.
      assertTrue(e.getMessage.endsWith("Received: " + request.toJson), e.getMessage)
    }
  }

  /**
   * Builds one path through the given points without repeating the first point at the end.
   */
  private def polygon(xy: (Double, Double)*): Polygon = {
    val polygon = new Polygon
    polygon.startPath(xy.head._1, xy.head._2)
    xy.tail.foreach(p => polygon.lineTo(p._1, p._2))
    polygon
  }

  /**
   * Only points, lines and multipaths are handled; any other geometry raises a MatchError.
   */
  private def vertices(geometry: Geometry): Set[(Double, Double)] = geometry match {
    case p: Point => Set((p.getX, p.getY))
    case l: Line => Set((l.getStartX, l.getStartY), (l.getEndX, l.getEndY))
    case m: MultiPath => (0 until m.getPointCount).map(i => (m.getPoint(i).getX, m.getPoint(i).getY)).toSet
  }

  /**
   * Returns the bounding box of all the geometries together as xmin, ymin, xmax, ymax.
   */
  private def extent(geometries: Geometry*): (Double, Double, Double, Double) = {
    val envelopes = geometries.map { g => val e = new Envelope2D; g.queryEnvelope2D(e); e }
    (envelopes.map(_.xmin).min, envelopes.map(_.ymin).min, envelopes.map(_.xmax).max, envelopes.map(_.ymax).max)
  }

  @Test def convexHullOfNearGeometries(): Unit = {
    val near = Seq(new Point(10, 10), new Line(12, 10, 14, 13), polygon((11, 11), (13, 11), (13, 14)))
    for (left <- near; right <- near) {
      val hull = OutStatisticsUtils.combineConvexHulls(left, right)
      // A hull may drop interior vertices but never adds new ones, and it must keep the combined
      // extent.
      assertTrue(vertices(hull).subsetOf(vertices(left) ++ vertices(right)), s"$left + $right: $hull")
      assertEquals(extent(left, right), extent(hull), s"$left + $right: $hull")
    }
    // An empty multipoint, or an envelope as input, yields null.
    assertNull(OutStatisticsUtils.combineConvexHulls(new MultiPoint, new Point(1, 1)))
    assertNull(OutStatisticsUtils.combineConvexHulls(new Point(1, 1), new Envelope(0, 0, 1, 1)))
  }

  @Test def convexHullAcrossTheAntimeridianWrapsAndFolds(): Unit = {
    // every vertex below lies on the hull only when it wraps: unwrapped, the vertices at -170 and 170 fall inside
    val west = Seq(new Point(-179, 0), new Line(-179, -1, -178, 2), polygon((-170, 0), (-179, -5), (-179, 5)))
    val east = Seq(new Point(179, 0), new Line(178, -2, 179, 1), polygon((170, 0), (179, 5), (179, -5)))
    // Comparing whole vertex sets shows that the hull bridges the two-degree gap between 179 and
    // -179 rather than spanning the map.
    for (left <- west; right <- east) {
      val hull = OutStatisticsUtils.combineConvexHulls(left, right)
      assertEquals(vertices(left) ++ vertices(right), vertices(hull), s"$left + $right: $hull")
      // the eastern one first gives the same hull
      assertEquals(vertices(hull), vertices(OutStatisticsUtils.combineConvexHulls(right, left)), s"$right + $left")
    }
  }
}
