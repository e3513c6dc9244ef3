/*
 * Turns requested output statistics into OutStatistics objects, filling default output names for
 * the three geometry aggregates and rejecting malformed requests with an HTTP 400. It also merges
 * two convex-hull partial results (points, lines or polygons) into one hull. needWrapGeometry
 * decides whether the pair lies closer across the antimeridian. If so, one side's vertices are
 * shifted by 360 degrees before createConvexHull builds the hull, and the hull is then clipped and
 * folded back into range.
 */
package com.esri.bds.util

import com.esri.arcgis.bds.{GeometryUtils => GeomUtils}
import com.esri.arcgis.st.geometry._
import com.esri.bds.Messages
import com.esri.bds.model._
import com.esri.core.geometry.{GeometryEngine, MapGeometry, MultiPoint}
import com.esri.rf.HttpException

import scala.collection.mutable.ListBuffer

object OutStatisticsUtils {

  /**
   * Default output names, used only when a centroid, extent or convex hull aggregate request
   * leaves outStatisticFieldName empty.
   */
  val CENTROID_OUT_FIELD_NAME = "centroid"
  val ENVELOPE_OUT_FIELD_NAME = "extent"
  val CONVEX_HULL_OUT_FIELD_NAME = "convexHull"

  /**
    * Converts the OutStatisticsWithOptions objects to OutStatistics.
    *
    * @param outStatistics - array of OutStatisticsWithOptions objects
    * @param geometryFieldName - name of the geometry field
    * @return optional array of OutStatistics objects
    */
  def toOutStatistics(outStatistics: Option[Array[OutStatisticsWithOptions]],
                      geometryFieldName: String): Option[Array[OutStatistics]] = {
    // None in gives None out, with no validation; only a present array is checked and converted.
    outStatistics match {
      case Some(outStats: Array[OutStatisticsWithOptions]) =>
        // filter the invalid values
        val validOutStats = outStats.filter(outStat =>
          outStat.statisticType == StatisticType.CentroidAggregate ||
            outStat.statisticType == StatisticType.EnvelopeAggregate ||
            outStat.statisticType == StatisticType.ConvexHullAggregate ||
            (outStat.onStatisticField.nonEmpty && outStat.outStatisticFieldName.nonEmpty)
        ).map { stat =>
          stat.statisticType match {
            case StatisticType.EnvelopeAggregate =>
              // The aggregate runs on the layer's geometry field unless the request names another
              // field.
              new OutStatistics(StatisticType.EnvelopeAggregate, stat.onStatisticField.getOrElse(geometryFieldName),
                stat.outStatisticFieldName.getOrElse(ENVELOPE_OUT_FIELD_NAME))
            case StatisticType.CentroidAggregate =>
              new OutStatistics(StatisticType.CentroidAggregate, stat.onStatisticField.getOrElse(geometryFieldName),
                stat.outStatisticFieldName.getOrElse(CENTROID_OUT_FIELD_NAME))
            case StatisticType.ConvexHullAggregate =>
              new OutStatistics(StatisticType.ConvexHullAggregate, stat.onStatisticField.getOrElse(geometryFieldName),
                stat.outStatisticFieldName.getOrElse(CONVEX_HULL_OUT_FIELD_NAME))
            case StatisticType.Avg | StatisticType.Var | StatisticType.Count | StatisticType.CountDistinct |
                 StatisticType.Max | StatisticType.Min | StatisticType.Stddev | StatisticType.Sum =>
              // The filter above guarantees both options are defined for these types, so get does
              // not throw here.
              new OutStatistics(stat.statisticType, stat.onStatisticField.get, stat.outStatisticFieldName.get)
            // A type that passed the filter only because both fields are set, but is not listed
            // above, becomes null and is rejected by the check below.
            case _ =>
              null
          }
        }

        // reject the request if any entry was filtered out or has no known statistic type (mapped to null)
        if (validOutStats.length != outStats.length || validOutStats.contains(null)) {
          // The error message embeds the whole request array as JSON, not just the offending
          // entry.
          throw new HttpException(400, Messages.getString("BDS_INVALID_OUT_STATISTICS_JSON", outStats.toJson))
        }

        Option(validOutStats)

      case _ =>
        Option.empty[Array[OutStatistics]]
    }
  }

  /**
   * Combines two partial hulls by pooling their vertices and taking the hull of the pool. A null
   * argument matches no typed pattern, so it falls through to the last case and yields null.
   */
  def combineConvexHulls(convexHullLeftGeom: Geometry, convexHullRightGeom: Geometry): Geometry = {
    (convexHullLeftGeom, convexHullRightGeom) match {
      // the wraps below move left east or right west, so an eastern left is combined as the right one
      case (left: Geometry, right: Geometry) if needWrapGeometry(right, left) => combineConvexHulls(right, left)

      // Trace: left (-170,0), right (170,0) gives xGap 340 against wrappedXGap 20, so left is
      // shifted to (190,0). The hull then spans 170 to 190 and is folded back across the
      // antimeridian.
      case (left: Point, right: Point) =>
        val needWrap = needWrapGeometry(left, right)
        val points = if (needWrap) List[Point](right, wrapToRight(left)) else List[Point](left, right)
        createConvexHull(points, needWrap)

      case (left: Point, right: Line) =>
        val needWrap = needWrapGeometry(left, right)
        val points = if (needWrap) List[Point](Point(right.getStartX, right.getStartY),
          Point(right.getEndX, right.getEndY), wrapToRight(left)) else List[Point](left,
          Point(right.getStartX, right.getStartY), Point(right.getEndX, right.getEndY))
        createConvexHull(points, needWrap)

      // getPolygonPoints returns a fresh buffer, so appending the point does not touch the
      // polygon.
      case (left: Point, right: Polygon) =>
        val needWrap = needWrapGeometry(left, right)
        val pointBuffer = getPolygonPoints(right)
        if (needWrap) pointBuffer += wrapToRight(left) else pointBuffer += left
        createConvexHull(pointBuffer, needWrap)

      // In this branch and the other polygon-left and line-left-with-point branches, the right
      // geometry is moved west rather than the left moved east.
      case (left: Line, right: Point) =>
        val needWrap = needWrapGeometry(left, right)
        val points = if (needWrap) List[Point](Point(left.getStartX, left.getStartY),
          Point(left.getEndX, left.getEndY), wrapToLeft(right)) else List[Point](right,
          Point(left.getStartX, left.getStartY), Point(left.getEndX, left.getEndY))
        createConvexHull(points, needWrap)

      case (left: Line, right: Line) =>
        val needWrap = needWrapGeometry(left, right)
        // Both endpoints of the western line are shifted, so the line stays whole beside the
        // eastern one.
        val points = if (needWrap) List[Point](Point(right.getStartX, right.getStartY),
          Point(right.getEndX, right.getEndY), wrapToRight(Point(left.getStartXY())), wrapToRight(Point(left.getEndXY())))
        else List[Point](Point(left.getStartX, left.getStartY), Point(left.getEndX, left.getEndY),
          Point(right.getStartX, right.getStartY), Point(right.getEndX, right.getEndY))
        createConvexHull(points, needWrap)

      case (left: Line, right: Polygon) =>
        val needWrap = needWrapGeometry(left, right)
        val pointBuffer = getPolygonPoints(right)
        if (needWrap) {
          pointBuffer += wrapToRight(Point(left.getStartXY()))
          pointBuffer += wrapToRight(Point(left.getEndXY()))
        } else {
          pointBuffer += Point(left.getStartX, left.getStartY)
          pointBuffer += Point(left.getEndX, left.getEndY)
        }
        createConvexHull(pointBuffer, needWrap)

      case (left: Polygon, right: Point) =>
        val needWrap = needWrapGeometry(left, right)
        val pointBuffer = getPolygonPoints(left)
        if (needWrap) pointBuffer += wrapToLeft(right) else pointBuffer += right
        createConvexHull(pointBuffer, needWrap)

      case (left: Polygon, right: Line) =>
        val needWrap = needWrapGeometry(left, right)
        val pointBuffer = getPolygonPoints(left)
        if (needWrap) {
          pointBuffer += wrapToLeft(Point(right.getStartXY()))
          pointBuffer += wrapToLeft(Point(right.getEndXY()))
        } else {
          pointBuffer += Point(right.getStartXY())
          pointBuffer += Point(right.getEndXY())
        }
        createConvexHull(pointBuffer, needWrap)

      // Only vertices are pooled; a polygon's interior adds nothing to a convex hull beyond its
      // vertices.
      case (left: Polygon, right: Polygon) =>
        val needWrap = needWrapGeometry(left, right)
        val pointBuffer = getPolygonPoints(left)
        if (needWrap) {
          for (idx <- 0 until right.getPointCount) {
            pointBuffer += wrapToLeft(right.getPoint(idx))
          }
        } else {
          for (idx <- 0 until right.getPointCount) {
            pointBuffer += right.getPoint(idx)
          }
        }
        createConvexHull(pointBuffer, needWrap)

      // Any other geometry pairing, such as a multipoint, is not combined and returns null.
      case _ =>
        // unsupported geometry combination
        null
    }
  }

  /**
   * Hull coordinates of a wrapped pair exceed 180 degrees. Such a hull is passed to
   * clipAndFoldInto360 with the WGS84 reference, while an unwrapped hull is returned as built.
   */
  private def createConvexHull(points: Seq[Point], needWrap: Boolean): Geometry = {
    val multiPoints = new MultiPoint()
    for (p <- points) multiPoints.add(p)
    if (needWrap) {
      val convexHull = GeometryEngine.convexHull(multiPoints)
      GeomUtils.clipAndFoldInto360(new MapGeometry(convexHull, GeometryUtils.SR_WGS84)).getGeometry
    } else {
      GeometryEngine.convexHull(multiPoints)
    }
  }

  /**
   * Shifts by a full turn of longitude; latitude is left unchanged.
   */
  private def wrapToLeft(point: Point): Point = {
    Point(point.getX - 360.0, point.getY)
  }

  private def wrapToRight(point: Point): Point = {
    Point(360.0 + point.getX, point.getY)
  }

  /**
   * Copies the vertices into a new mutable buffer so callers can append the other geometry's
   * points to it.
   */
  private def getPolygonPoints(polygon: Polygon): ListBuffer[Point] = {
    val pointBuffer = ListBuffer[Point]()
    for (idx <- 0 until polygon.getPointCount) {
      pointBuffer += polygon.getPoint(idx)
    }
    pointBuffer
  }

  /**
   * Wraps when the two envelopes are closer across the antimeridian than directly. Example: left
   * [-170,-160], right [160,170] gives xGap 160-(-160)=320 and wrappedXGap (180-170)+(180-170)=20,
   * so true. Only the case of right lying east of left is tested; if right lies west, xGap is
   * negative and the result is false, so combineConvexHulls also asks with the two swapped.
   */
  private def needWrapGeometry(leftGeom : Geometry, rightGeom: Geometry): Boolean = {
    // Only the x-extents of the two envelopes are compared; y plays no part in the decision.
    val leftEnvelope = Envelope2D()
    leftGeom.queryEnvelope2D(leftEnvelope)
    val rightEnvelope = Envelope2D()
    rightGeom.queryEnvelope2D(rightEnvelope)

    val xGap = rightEnvelope.xmin - leftEnvelope.xmax
    // Sums the distance from left's western edge to -180 and from right's eastern edge to 180,
    // which is the gap measured the other way round the globe.
    val wrappedXGap = 180.0 + leftEnvelope.xmin + (180.0 - rightEnvelope.xmax)

    xGap > wrappedXGap
  }

}
