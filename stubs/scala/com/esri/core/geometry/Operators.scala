// Stand-in for the operators of the maker's core geometry library (which may not be fetched): convex hull, the
// shift-and-scale transform and quantization parameters, and the exports to the JSON geometry format ({"x","y"},
// {"points"}, {"paths"}, {"rings"}, {"xmin",...}), to GeoJSON and to the feature collection protocol buffer geometry.
package com.esri.core.geometry

import com.esri.arcgis.protobuf.FeatureCollection.FeatureCollectionPBuffer.{Geometry => PbfGeometry, GeometryType => PbfGeometryType}
import org.json4s._
import org.json4s.jackson.JsonMethods.{compact, render}

import scala.collection.mutable.ArrayBuffer

object GeometryEngine {
  /**
   * The convex hull of a geometry's vertices: a Point for one distinct vertex, a two-point Polyline when all vertices
   * lie on one line, otherwise a Polygon with one clockwise ring. An empty geometry gives an empty Polygon.
   */
  def convexHull(geometry: Geometry): Geometry = {
    val c = geometry.coords
    val points = (0 until c.length / 2).map(i => (c(2 * i), c(2 * i + 1))).distinct.sorted
    def cross(o: (Double, Double), a: (Double, Double), b: (Double, Double)): Double =
      (a._1 - o._1) * (b._2 - o._2) - (a._2 - o._2) * (b._1 - o._1)
    if (points.isEmpty) new Polygon
    else if (points.size == 1) new Point(points.head._1, points.head._2)
    else {
      // monotone chain: lower hull left to right, then upper hull right to left (counter-clockwise)
      val hull = new ArrayBuffer[(Double, Double)]
      for (p <- points) {
        while (hull.size >= 2 && cross(hull(hull.size - 2), hull.last, p) <= 0) hull.trimEnd(1)
        hull += p
      }
      val lowerSize = hull.size + 1
      for (p <- points.reverseIterator.drop(1)) {
        while (hull.size >= lowerSize && cross(hull(hull.size - 2), hull.last, p) <= 0) hull.trimEnd(1)
        hull += p
      }
      hull.trimEnd(1)
      val result = if (hull.size == 2) new Polyline else new Polygon
      val ordered = if (hull.size == 2) hull else hull.reverse
      result.startPath(ordered.head._1, ordered.head._2)
      ordered.tail.foreach(p => result.lineTo(p._1, p._2))
      result
    }
  }
}

/** An axis-aligned affine transform: x' = sx * x + dx, y' = sy * y + dy. */
class Transformation2D {
  private var sx = 1.0
  private var sy = 1.0
  private var dx = 0.0
  private var dy = 0.0

  /** Replaces the whole transform with a translation by (x, y). */
  def setShift(x: Double, y: Double): Unit = { sx = 1.0; sy = 1.0; dx = x; dy = y }

  /** Follows the current transform with a scaling by (x, y). */
  def scale(x: Double, y: Double): Unit = { sx *= x; sy *= y; dx *= x; dy *= y }

  /** The transformed point (a new one; `p` is unchanged). */
  def transform(p: Point2D): Point2D = new Point2D(sx * p.x + dx, sy * p.y + dy)
}

/** How coordinates are quantized: `xyTransform` maps them to the integer grid (null means no transform). */
class QuantizationParameters {
  var xyTransform: Transformation2D = _
}

/** Writes a geometry in the JSON geometry format. */
class OperatorExportToJson {
  /**
   * The JSON geometry of `geometry`, with "spatialReference" when `sr` is not null. When `props` maps "quantTransXY" to a
   * Transformation2D, the coordinates are transformed and rounded to integers.
   */
  def execute(sr: SpatialReference, geometry: Geometry, props: java.util.Map[String, AnyRef]): String = {
    val transform = if (props == null) null else props.get("quantTransXY") match {
      case t: Transformation2D => t
      case _ => null
    }
    compact(render(GeometryJson.write(geometry, sr, transform)))
  }
}

object OperatorExportToJson {
  private val instance = new OperatorExportToJson

  def local(): OperatorExportToJson = instance
}

/** Writes geometries and spatial references as GeoJSON. */
class OperatorExportToGeoJson {
  def execute(geometry: Geometry): String = compact(render(GeoJson.write(geometry)))

  /** A named crs object, {"type":"name","properties":{"name":"EPSG:<latest wkid>"}}; "null" for a null `sr`. */
  def exportSpatialReference(flags: Int, sr: SpatialReference): String =
    if (sr == null) "null"
    else compact(render(JObject("type" -> JString("name"),
      "properties" -> JObject("name" -> JString("EPSG:" + sr.getLatestID)))))
}

object OperatorExportToGeoJson {
  private val instance = new OperatorExportToGeoJson

  def local(): OperatorExportToGeoJson = instance
}

/**
 * Writes a geometry as the feature collection protocol buffer Geometry message. The coordinates are mapped through
 * `quantizationParameters.xyTransform` (when given) and rounded; the first x, y are absolute and every later pair is
 * the difference from the previous vertex, across parts. `lengths` holds the vertex count of each part: none for a
 * point, one for a multipoint. Polygon rings are written closed: each ends with its first vertex again, counted in
 * its length. An envelope is written as a one-ring polygon and a line as a one-path polyline. The geometries carry
 * no Z or M, so the export flags (bit 1: no Z, bit 2: no M) change nothing; `progress` is not used.
 */
class OperatorExportToProtocolBuffer {
  def execute(exportFlags: Int, geometry: Geometry, quantizationParameters: QuantizationParameters,
              progress: AnyRef): PbfGeometry = {
    val builder = PbfGeometry.newBuilder
    val transform = if (quantizationParameters == null) null else quantizationParameters.xyTransform
    var lastX = 0L
    var lastY = 0L
    def add(x: Double, y: Double): Unit = {
      val (qx, qy) = GeometryJson.quantize(transform, x, y)
      builder.addCoords(qx - lastX).addCoords(qy - lastY)
      lastX = qx
      lastY = qy
    }
    def addParts(c: Array[Double], parts: Seq[(Int, Int)], close: Boolean): Unit = parts.foreach { case (start, end) =>
      for (i <- start until end) add(c(2 * i), c(2 * i + 1))
      if (close && end > start) add(c(2 * start), c(2 * start + 1))
      builder.addLengths(end - start + (if (close && end > start) 1 else 0))
    }
    val c = geometry.coords
    val (geometryType, parts, close) = geometry match {
      case _: Point => (PbfGeometryType.esriGeometryTypePoint, Nil, false)
      case _: MultiPoint => (PbfGeometryType.esriGeometryTypeMultipoint, Seq(0 -> c.length / 2), false)
      case _: Line => (PbfGeometryType.esriGeometryTypePolyline, Seq(0 -> 2), false)
      case _: Envelope => (PbfGeometryType.esriGeometryTypePolygon, Seq(0 -> 4), true)
      case p: Polyline => (PbfGeometryType.esriGeometryTypePolyline, GeometryJson.parts(p), false)
      case p: Polygon => (PbfGeometryType.esriGeometryTypePolygon, GeometryJson.parts(p), true)
      case _ => (PbfGeometryType.esriGeometryTypeNone, Nil, false)
    }
    builder.setGeometryType(geometryType)
    if (!geometry.isEmpty) {
      if (geometryType == PbfGeometryType.esriGeometryTypePoint) add(c(0), c(1)) else addParts(c, parts, close)
    }
    builder.build
  }
}

object OperatorExportToProtocolBuffer {
  private val instance = new OperatorExportToProtocolBuffer

  def local(): OperatorExportToProtocolBuffer = instance
}

/** JSON geometry format reading and writing, shared with the Scala geometry layer's serializers. */
private[esri] object GeometryJson {
  private[geometry] def parts(p: MultiPath): Seq[(Int, Int)] = (0 until p.getPathCount).map(i => (p.getPathStart(i), p.getPathEnd(i)))

  /** The vertices of each path of p; with close each ends with its first vertex again. */
  private[geometry] def lines(p: MultiPath, close: Boolean): List[List[(Double, Double)]] = parts(p).toList.map { case (start, end) =>
    val indices = (start until end) ++ (if (close && end > start) Seq(start) else Nil)
    indices.toList.map(i => { val q = p.getPoint(i); (q.getX, q.getY) })
  }

  private[geometry] def quantize(t: Transformation2D, x: Double, y: Double): (Long, Long) = {
    val p = if (t == null) new Point2D(x, y) else t.transform(new Point2D(x, y))
    (math.round(p.x), math.round(p.y))
  }

  /** A coordinate, written as an integer when it is whole. */
  private[geometry] def coordinate(v: Double): JValue = if (v.isWhole && math.abs(v) < 1e15) JLong(v.toLong) else JDouble(v)

  def write(geometry: Geometry, sr: SpatialReference, t: Transformation2D): JObject = {
    def num(v: Double): JValue = if (t == null) coordinate(v) else JLong(math.round(v))
    def xy(x: Double, y: Double): List[JValue] =
      if (t == null) List(coordinate(x), coordinate(y)) else { val (qx, qy) = quantize(t, x, y); List(JLong(qx), JLong(qy)) }
    def paths(p: MultiPath, close: Boolean): JArray = JArray(lines(p, close).map(l => JArray(l.map { case (x, y) => JArray(xy(x, y)) })))
    val fields: List[JField] = geometry match {
      case p: Point if p.isEmpty => List("x" -> JNull, "y" -> JNull)
      case p: Point => List("x", "y").zip(xy(p.getX, p.getY))
      case e: Envelope if e.isEmpty => List("xmin" -> JNull, "ymin" -> JNull, "xmax" -> JNull, "ymax" -> JNull)
      case e: Envelope =>
        val (x1, y1, x2, y2) = if (t == null) (e.getXMin, e.getYMin, e.getXMax, e.getYMax) else {
          val a = t.transform(new Point2D(e.getXMin, e.getYMin))
          val b = t.transform(new Point2D(e.getXMax, e.getYMax))
          (a.x, a.y, b.x, b.y)
        }
        List("xmin" -> num(math.min(x1, x2)), "ymin" -> num(math.min(y1, y2)),
          "xmax" -> num(math.max(x1, x2)), "ymax" -> num(math.max(y1, y2)))
      case l: Line => List("paths" -> JArray(List(JArray(List(JArray(xy(l.getStartX, l.getStartY)), JArray(xy(l.getEndX, l.getEndY)))))))
      case m: MultiPoint => List("points" -> JArray((0 until m.getPointCount).toList.map(i => JArray(xy(m.getPoint(i).getX, m.getPoint(i).getY)))))
      case p: Polyline => List("paths" -> paths(p, close = false))
      case p: Polygon => List("rings" -> paths(p, close = true))
      case null => Nil
    }
    JObject(if (sr == null) fields else fields :+ ("spatialReference" -> writeSpatialReference(sr)))
  }

  def writeSpatialReference(sr: SpatialReference): JObject =
    JObject("wkid" -> JInt(sr.getID), "latestWkid" -> JInt(sr.getLatestID))

  private def number(v: JValue): Double = v match {
    case JDouble(d) => d
    case JInt(i) => i.toDouble
    case JLong(l) => l.toDouble
    case JDecimal(d) => d.toDouble
    case JNull | JNothing => Double.NaN
    case other => throw new IllegalArgumentException(s"Not a coordinate: $other")
  }

  private def vertices(v: JValue): List[(Double, Double)] = v match {
    case JArray(items) => items.map {
      case JArray(x :: y :: _) => (number(x), number(y))
      case other => throw new IllegalArgumentException(s"Not a vertex: $other")
    }
    case other => throw new IllegalArgumentException(s"Not a vertex array: $other")
  }

  private def readPaths(v: JValue, path: MultiPath, isRing: Boolean): MultiPath = {
    v.children.map(vertices).foreach { ring =>
      val open = if (isRing && ring.size > 1 && ring.head == ring.last) ring.init else ring
      open.headOption.foreach(p => path.startPath(p._1, p._2))
      open.drop(1).foreach(p => path.lineTo(p._1, p._2))
    }
    path
  }

  /** The geometry of a JSON geometry object (by its "x", "points", "paths", "rings" or "xmin" member); null for JSON null. */
  def readGeometry(json: JValue): Geometry = json match {
    case JNull | JNothing => null
    case o: JObject =>
      val f = o.obj.toMap
      if (f.contains("x")) {
        val (x, y) = (number(f("x")), number(f.getOrElse("y", JNull)))
        if (x.isNaN || y.isNaN) new Point else new Point(x, y)
      } else if (f.contains("points")) {
        val m = new MultiPoint
        vertices(f("points")).foreach(p => m.add(p._1, p._2))
        m
      } else if (f.contains("paths")) readPaths(f("paths"), new Polyline, isRing = false)
      else if (f.contains("rings")) readPaths(f("rings"), new Polygon, isRing = true)
      else if (f.contains("xmin")) {
        val Seq(x1, y1, x2, y2) = Seq("xmin", "ymin", "xmax", "ymax").map(k => number(f.getOrElse(k, JNull)))
        if (Seq(x1, y1, x2, y2).exists(_.isNaN)) new Envelope else new Envelope(x1, y1, x2, y2)
      } else throw new IllegalArgumentException(s"Not a JSON geometry: ${compact(render(o))}")
    case other => throw new IllegalArgumentException(s"Not a JSON geometry: $other")
  }

  /** The spatial reference of {"wkid": ...} (or of "latestWkid" when there is no wkid); null for JSON null. */
  def readSpatialReference(json: JValue): SpatialReference = json match {
    case JNull | JNothing => null
    case o: JObject =>
      val id = (o \ "wkid").toOption.orElse((o \ "latestWkid").toOption)
      id.map(v => SpatialReference.create(number(v).toInt))
        .getOrElse(throw new IllegalArgumentException(s"Spatial reference without wkid: ${compact(render(o))}"))
    case other => throw new IllegalArgumentException(s"Not a spatial reference: $other")
  }

  /** A geometry with its optional "spatialReference" member; null for JSON null. */
  def readMapGeometry(json: JValue): MapGeometry = json match {
    case JNull | JNothing => null
    case _ => new MapGeometry(readGeometry(json), readSpatialReference(json \ "spatialReference"))
  }
}

/** GeoJSON (RFC 7946) of geometries: exterior rings counter-clockwise, holes clockwise, rings closed. */
private object GeoJson {
  private def position(x: Double, y: Double): JArray = JArray(List(GeometryJson.coordinate(x), GeometryJson.coordinate(y)))

  private def positions(points: List[(Double, Double)]): JArray = JArray(points.map(p => position(p._1, p._2)))

  /** Twice the signed area of a closed ring; positive when counter-clockwise. */
  private def area(ring: List[(Double, Double)]): Double =
    ring.zip(ring.drop(1)).map { case ((x1, y1), (x2, y2)) => x1 * y2 - x2 * y1 }.sum

  private def geometry(kind: String, coordinates: JValue): JObject = JObject("type" -> JString(kind), "coordinates" -> coordinates)

  def write(g: Geometry): JObject = g match {
    case p: Point => geometry("Point", if (p.isEmpty) JArray(Nil) else position(p.getX, p.getY))
    case m: MultiPoint => geometry("MultiPoint", JArray((0 until m.getPointCount).toList.map(i => position(m.getPoint(i).getX, m.getPoint(i).getY))))
    case l: Line => geometry("LineString", positions(List((l.getStartX, l.getStartY), (l.getEndX, l.getEndY))))
    case e: Envelope if e.isEmpty => geometry("Polygon", JArray(Nil))
    case e: Envelope => geometry("Polygon", JArray(List(positions(List((e.getXMin, e.getYMin), (e.getXMax, e.getYMin),
      (e.getXMax, e.getYMax), (e.getXMin, e.getYMax), (e.getXMin, e.getYMin))))))
    case p: Polyline =>
      val paths = GeometryJson.lines(p, close = false).map(positions)
      if (paths.size == 1) geometry("LineString", paths.head) else geometry("MultiLineString", JArray(paths))
    case p: Polygon =>
      // a clockwise ring (or the first ring) starts a polygon; a counter-clockwise one is a hole of the current polygon
      val polygons = GeometryJson.lines(p, close = true)
        .foldLeft(List.empty[List[List[(Double, Double)]]]) { (acc, ring) =>
          val clockwise = area(ring) < 0
          if (clockwise || acc.isEmpty) List(if (clockwise) ring.reverse else ring) :: acc
          else (acc.head :+ ring.reverse) :: acc.tail
        }.reverse.map(rings => JArray(rings.map(positions)))
      if (polygons.size == 1) geometry("Polygon", polygons.head) else geometry("MultiPolygon", JArray(polygons))
  }
}
