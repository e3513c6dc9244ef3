// Stand-in for the geometry classes of the maker's core geometry library (which may not be fetched):
// 2D points, envelopes, lines, multipoints, polylines and polygons, plus a geometry paired with its spatial reference.
// Written from the callers in this repository; no Z or M values.
package com.esri.core.geometry

import scala.collection.mutable.ArrayBuffer

/** Base of all geometries. */
abstract class Geometry {
  def getType: Geometry.Type

  def isEmpty: Boolean

  def copy(): Geometry

  /** Vertices as interleaved x, y pairs. */
  private[geometry] def coords: Array[Double]

  /** Sets `env` to the bounds of this geometry (an empty envelope when the geometry is empty). */
  def queryEnvelope2D(env: Envelope2D): Unit = {
    env.setEmpty()
    val c = coords
    for (i <- 0 until c.length / 2) env.merge(c(2 * i), c(2 * i + 1))
  }

  /** The geometry in the JSON geometry format. */
  override def toString: String = OperatorExportToJson.local().execute(null, this, null)
}

object Geometry {
  /** The kind of a geometry, as returned by `getType`. */
  sealed abstract class Type

  object Type {
    case object Unknown extends Type
    case object Point extends Type
    case object Line extends Type
    case object Envelope extends Type
    case object MultiPoint extends Type
    case object Polyline extends Type
    case object Polygon extends Type
  }
}

/** A mutable 2D coordinate pair. */
class Point2D(var x: Double, var y: Double)

/** A point; the no-argument constructor makes an empty point. */
class Point(private var x: Double, private var y: Double) extends Geometry {
  def this() = this(Double.NaN, Double.NaN)

  def getX: Double = x

  def getY: Double = y

  def setXY(x: Double, y: Double): Unit = { this.x = x; this.y = y }

  override def getType: Geometry.Type = Geometry.Type.Point

  override def isEmpty: Boolean = x.isNaN || y.isNaN

  override def copy(): Point = new Point(x, y)

  private[geometry] def coords: Array[Double] = if (isEmpty) Array.empty else Array(x, y)
}

/** A plain rectangle with public bounds; the no-argument constructor makes an empty one (NaN bounds). */
class Envelope2D(var xmin: Double, var ymin: Double, var xmax: Double, var ymax: Double) {
  def this() = this(Double.NaN, Double.NaN, Double.NaN, Double.NaN)

  def isEmpty: Boolean = xmin.isNaN

  def getCenter: Point2D = new Point2D((xmin + xmax) / 2, (ymin + ymax) / 2)

  def getLowerLeft: Point2D = new Point2D(xmin, ymin)

  private[geometry] def setEmpty(): Unit = { xmin = Double.NaN; ymin = Double.NaN; xmax = Double.NaN; ymax = Double.NaN }

  private[geometry] def merge(x: Double, y: Double): Unit =
    if (isEmpty) { xmin = x; xmax = x; ymin = y; ymax = y }
    else { xmin = math.min(xmin, x); xmax = math.max(xmax, x); ymin = math.min(ymin, y); ymax = math.max(ymax, y) }
}

/** An axis-aligned rectangle; the bounds are ordered so that min <= max. The no-argument constructor makes an empty one. */
class Envelope(x1: Double, y1: Double, x2: Double, y2: Double) extends Geometry {
  private val xmin = math.min(x1, x2)
  private val ymin = math.min(y1, y2)
  private val xmax = math.max(x1, x2)
  private val ymax = math.max(y1, y2)

  def this() = this(Double.NaN, Double.NaN, Double.NaN, Double.NaN)

  def this(env: Envelope2D) = this(env.xmin, env.ymin, env.xmax, env.ymax)

  def getXMin: Double = xmin

  def getYMin: Double = ymin

  def getXMax: Double = xmax

  def getYMax: Double = ymax

  def getWidth: Double = xmax - xmin

  def getHeight: Double = ymax - ymin

  def getCenterX: Double = (xmin + xmax) / 2

  def getCenterY: Double = (ymin + ymax) / 2

  override def getType: Geometry.Type = Geometry.Type.Envelope

  override def isEmpty: Boolean = xmin.isNaN || ymin.isNaN || xmax.isNaN || ymax.isNaN

  override def copy(): Envelope = new Envelope(xmin, ymin, xmax, ymax)

  /** The four corners, clockwise from the lower left. */
  private[geometry] def coords: Array[Double] =
    if (isEmpty) Array.empty else Array(xmin, ymin, xmin, ymax, xmax, ymax, xmax, ymin)
}

/** A straight segment between two points. */
class Line(startX: Double, startY: Double, endX: Double, endY: Double) extends Geometry {
  def getStartX: Double = startX

  def getStartY: Double = startY

  def getEndX: Double = endX

  def getEndY: Double = endY

  def getStartXY(): Point2D = new Point2D(startX, startY)

  def getEndXY(): Point2D = new Point2D(endX, endY)

  override def getType: Geometry.Type = Geometry.Type.Line

  override def isEmpty: Boolean = startX.isNaN || startY.isNaN || endX.isNaN || endY.isNaN

  override def copy(): Line = new Line(startX, startY, endX, endY)

  private[geometry] def coords: Array[Double] = if (isEmpty) Array.empty else Array(startX, startY, endX, endY)
}

/** Vertex storage shared by multipoints and multipaths. */
abstract class MultiVertexGeometry extends Geometry {
  protected val xy = new ArrayBuffer[Double]

  def getPointCount: Int = xy.length / 2

  def getPoint(index: Int): Point = new Point(xy(2 * index), xy(2 * index + 1))

  def setXY(index: Int, x: Double, y: Double): Unit = { xy(2 * index) = x; xy(2 * index + 1) = y }

  override def isEmpty: Boolean = xy.isEmpty

  private[geometry] def coords: Array[Double] = xy.toArray
}

/** A set of points. */
class MultiPoint extends MultiVertexGeometry {
  /** Adds a point; an empty point is skipped. */
  def add(p: Point): Unit = if (!p.isEmpty) add(p.getX, p.getY)

  def add(x: Double, y: Double): Unit = { xy += x; xy += y }

  override def getType: Geometry.Type = Geometry.Type.MultiPoint

  override def copy(): MultiPoint = { val c = new MultiPoint; c.xy ++= xy; c }
}

/**
 * Vertices grouped into paths (polyline) or rings (polygon). A path starts with `startPath` and grows with `lineTo`;
 * path `i` holds the vertices from `getPathStart(i)` up to `getPathEnd(i)` (exclusive).
 */
abstract class MultiPath extends MultiVertexGeometry {
  protected val starts = new ArrayBuffer[Int]

  def startPath(x: Double, y: Double): Unit = { starts += getPointCount; xy += x; xy += y }

  /** Adds a vertex to the current path, starting a path when there is none. */
  def lineTo(x: Double, y: Double): Unit = if (starts.isEmpty) startPath(x, y) else { xy += x; xy += y }

  def getPathCount: Int = starts.length

  def getPathStart(pathIndex: Int): Int = starts(pathIndex)

  def getPathEnd(pathIndex: Int): Int = if (pathIndex + 1 < starts.length) starts(pathIndex + 1) else getPointCount

  protected def copyInto[T <: MultiPath](c: T): T = { c.xy ++= xy; c.starts ++= starts; c }
}

/** Paths of connected segments. */
class Polyline extends MultiPath {
  override def getType: Geometry.Type = Geometry.Type.Polyline

  override def copy(): Polyline = copyInto(new Polyline)
}

/**
 * Rings. A ring is stored without repeating its first point (it closes implicitly); outer rings run clockwise and
 * holes counter-clockwise, as in the JSON geometry format.
 */
class Polygon extends MultiPath {
  override def getType: Geometry.Type = Geometry.Type.Polygon

  override def copy(): Polygon = copyInto(new Polygon)
}

/** A geometry together with its spatial reference. */
class MapGeometry(geometry: Geometry, sr: SpatialReference) {
  def getGeometry: Geometry = geometry

  def getSpatialReference: SpatialReference = sr

  override def toString: String = OperatorExportToJson.local().execute(sr, geometry, null)
}
