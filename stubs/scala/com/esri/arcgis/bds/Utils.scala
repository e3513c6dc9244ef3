// Stand-in for the data-store core library's small utilities: attribute casts, ids, the geometry type
// names and longitude folding. That library can't be had; these are written from this project's callers only.
package com.esri.arcgis.bds

import java.util.UUID

import com.esri.bds.util.BdsUtils
import com.esri.core.geometry.{Envelope, MapGeometry, MultiPath, MultiPoint, Point, SpatialReference}

import scala.util.Try

/**
 * Reads attribute values as a wanted type. Numbers convert to each other, strings are parsed, and a
 * missing, null or unconvertible value gives the default.
 */
object SafeCast {

  def asDouble(attrs: Map[String, Any], name: String, default: Double): Double =
    attrs.get(name).flatMap(BdsUtils.toDoubleOption).getOrElse(default)

  def asFloat(attrs: Map[String, Any], name: String, default: Float): Float = attrs.get(name) match {
    case Some(n: Number) => n.floatValue
    case Some(s: String) => Try(s.trim.toFloat).getOrElse(default)
    case _ => default
  }

  /** Fractional numbers and strings are truncated toward zero. */
  def asLong(attrs: Map[String, Any], name: String, default: Long): Long = attrs.get(name) match {
    case Some(n: Number) => n.longValue
    case Some(s: String) => Try(s.trim.toLong).orElse(Try(s.trim.toDouble.toLong)).getOrElse(default)
    case _ => default
  }

  /** Numbers count as true when non-zero; strings must read "true" or "false", in any case. */
  def asBoolean(attrs: Map[String, Any], name: String, default: Boolean): Boolean = attrs.get(name) match {
    case Some(b: Boolean) => b
    case Some(n: Number) => n.doubleValue != 0
    case Some(s: String) => Try(s.trim.toBoolean).getOrElse(default)
    case _ => default
  }

  /** A present, non-null value of any type gives its string form. */
  def asString(attrs: Map[String, Any], name: String, default: String): String = attrs.get(name) match {
    case Some(null) | None => default
    case Some(v) => anyAsString(v)
  }

  /** The string form of a value; null stays null. */
  def anyAsString(value: Any): String = value match {
    case null => null
    case s: String => s
    case v => v.toString
  }
}

object UUIDUtils {
  /** A new random (version 4) UUID in its 36-character text form. */
  def generateUUID(): String = UUID.randomUUID().toString
}

/**
 * A geometry type name. Values are compared by name, and toString gives the name.
 */
case class EsriGeometryType(name: String) {
  override def toString: String = name
}

object EsriGeometryType {
  val esriGeometryPoint = EsriGeometryType("esriGeometryPoint")
  val esriGeometryMultipoint = EsriGeometryType("esriGeometryMultipoint")
  val esriGeometryPolyline = EsriGeometryType("esriGeometryPolyline")
  val esriGeometryPolygon = EsriGeometryType("esriGeometryPolygon")
  val esriGeometryEnvelope = EsriGeometryType("esriGeometryEnvelope")

  private val values: Seq[EsriGeometryType] =
    Seq(esriGeometryPoint, esriGeometryMultipoint, esriGeometryPolyline, esriGeometryPolygon, esriGeometryEnvelope)

  /** The type of the given name; throws IllegalArgumentException for an unknown name. */
  def fromString(name: String): EsriGeometryType = values.find(_.name == name)
    .getOrElse(throw new IllegalArgumentException(s"Unknown geometry type '$name'"))
}

object GeometryUtils {

  /**
   * Brings a geographic geometry back into longitudes -180..180. Each vertex whose x lies outside
   * that range is shifted by a multiple of 360 into it; segments that cross the antimeridian are not
   * split. An envelope is shifted so that its xmin is in range and then clipped at 180, or clipped to
   * -180..180 when it spans 360 degrees or more. Geometries in a projected or local spatial reference,
   * and empty ones, are returned unchanged; the input is never modified.
   */
  def clipAndFoldInto360(mg: MapGeometry): MapGeometry = {
    val sr = mg.getSpatialReference
    val geometry = mg.getGeometry
    val geographic = sr == null || sr.getCoordinateSystemType == SpatialReference.Type.Geographic
    if (!geographic || geometry == null || geometry.isEmpty) return mg
    val folded = geometry match {
      case p: Point =>
        new Point(fold(p.getX), p.getY)
      case mp: MultiPoint =>
        val out = new MultiPoint()
        for (i <- 0 until mp.getPointCount) {
          val p = mp.getPoint(i)
          out.add(fold(p.getX), p.getY)
        }
        out
      case path: MultiPath =>
        val out = path.copy().asInstanceOf[MultiPath]
        for (i <- 0 until out.getPointCount) {
          val p = out.getPoint(i)
          out.setXY(i, fold(p.getX), p.getY)
        }
        out
      case e: Envelope if e.getWidth >= 360 =>
        new Envelope(-180, e.getYMin, 180, e.getYMax)
      case e: Envelope =>
        val xmin = fold(e.getXMin)
        new Envelope(xmin, e.getYMin, math.min(xmin + e.getWidth, 180), e.getYMax)
      case other => other
    }
    new MapGeometry(folded, sr)
  }

  private def fold(x: Double): Double =
    if (x >= -180 && x <= 180) x
    else {
      val r = (x + 180) % 360
      (if (r < 0) r + 360 else r) - 180
    }
}
