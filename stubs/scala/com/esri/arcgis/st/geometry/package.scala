// Stand-in for the maker's Scala geometry layer over its core geometry library (which may not be fetched): the
// geometry names as aliases of the core classes, companion factories and extractors, GeometryType, the json4s
// serializers for the JSON geometry format, and GeoJSON output.
package com.esri.arcgis.st

import _root_.com.esri.arcgis.bds.EsriGeometryType
import _root_.com.esri.arcgis.bds.json.EsriGeometryTypeWrapper
import _root_.com.esri.core.{geometry => core}
import org.json4s.{CustomSerializer, Formats, JNull, JString, JValue, MappingException, Serializer, TypeInfo}
import org.json4s.jackson.JsonMethods.parse

package object geometry {
  type Geometry = core.Geometry
  type Point = core.Point
  type MultiPoint = core.MultiPoint
  type Line = core.Line
  type Polyline = core.Polyline
  type Polygon = core.Polygon
  type Envelope = core.Envelope
  type Envelope2D = core.Envelope2D
  type Point2D = core.Point2D
  type MapGeometry = core.MapGeometry
  type SpatialReference = core.SpatialReference
  /** The kind of a geometry: the type core `Geometry#getType` returns, so its values match `getType` results. */
  type GeometryType = core.Geometry.Type

  /** Runs a reader, reporting bad input as the exception json4s expects from a deserializer. */
  private def reading[T](json: JValue)(read: JValue => T): T =
    try read(json) catch { case e: IllegalArgumentException => throw new MappingException(e.getMessage, e) }

  object Geometry {
    /** The geometry of a JSON geometry string; null for a null or blank string or JSON null. */
    def fromJson(json: String): Geometry =
      if (json == null || json.trim.isEmpty) null else core.GeometryJson.readGeometry(parse(json))

    /** JSON geometry format for Geometry and each of its subclasses (a value of the wrong subclass fails to extract). */
    val jsonSerializer: Serializer[Geometry] = new Serializer[Geometry] {
      def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), Geometry] = {
        case (TypeInfo(clazz, _), json) if classOf[core.Geometry].isAssignableFrom(clazz) =>
          val geometry = reading(json)(core.GeometryJson.readGeometry)
          if (geometry != null && !clazz.isInstance(geometry))
            throw new MappingException(s"Can't convert $geometry to ${clazz.getSimpleName}")
          geometry
      }

      def serialize(implicit format: Formats): PartialFunction[Any, JValue] = {
        case geometry: core.Geometry => core.GeometryJson.write(geometry, null, null)
      }
    }
  }

  object Point {
    def apply(x: Double, y: Double): Point = new core.Point(x, y)

    def apply(point: Point2D): Point = new core.Point(point.x, point.y)
  }

  object MultiPoint {
    /** The points of a multipoint; None for null. */
    def unapplySeq(multiPoint: MultiPoint): Option[Seq[Point]] =
      Option(multiPoint).map(m => (0 until m.getPointCount).map(m.getPoint))
  }

  object Envelope {
    def apply(xmin: Double, ymin: Double, xmax: Double, ymax: Double): Envelope = new core.Envelope(xmin, ymin, xmax, ymax)
  }

  object Envelope2D {
    /** An empty envelope, to be filled by `Geometry#queryEnvelope2D`. */
    def apply(): Envelope2D = new core.Envelope2D()
  }

  object MapGeometry {
    def apply(geometry: Geometry, spatialReference: SpatialReference): MapGeometry = new core.MapGeometry(geometry, spatialReference)

    /** JSON geometry with a "spatialReference" member. */
    val jsonSerializer: Serializer[MapGeometry] = new CustomSerializer[MapGeometry](_ => (
      { case json: JValue => reading(json)(core.GeometryJson.readMapGeometry) },
      { case mapGeometry: core.MapGeometry =>
        core.GeometryJson.write(mapGeometry.getGeometry, mapGeometry.getSpatialReference, null) }
    ))
  }

  object SpatialReference {
    /** See core `SpatialReference.create`. */
    def apply(wkid: Int): SpatialReference = core.SpatialReference.create(wkid)

    val Type: core.SpatialReference.Type.type = core.SpatialReference.Type

    /** {"wkid":3857,"latestWkid":3857}. */
    val jsonSerializer: Serializer[SpatialReference] = new CustomSerializer[SpatialReference](_ => (
      { case json: JValue => reading(json)(core.GeometryJson.readSpatialReference) },
      { case sr: core.SpatialReference => core.GeometryJson.writeSpatialReference(sr) }
    ))
  }

  object GeometryType {
    val Unknown: GeometryType = core.Geometry.Type.Unknown
    val Point: GeometryType = core.Geometry.Type.Point
    val Line: GeometryType = core.Geometry.Type.Line
    val Envelope: GeometryType = core.Geometry.Type.Envelope
    val MultiPoint: GeometryType = core.Geometry.Type.MultiPoint
    val Polyline: GeometryType = core.Geometry.Type.Polyline
    val Polygon: GeometryType = core.Geometry.Type.Polygon

    private val names = Seq(Point -> "esriGeometryPoint", MultiPoint -> "esriGeometryMultipoint",
      Polyline -> "esriGeometryPolyline", Polygon -> "esriGeometryPolygon", Envelope -> "esriGeometryEnvelope",
      Line -> "esriGeometryLine", Unknown -> "esriGeometryUnknown")

    /** The JSON name of a geometry type: "esriGeometryPoint", "esriGeometryMultipoint", "esriGeometryPolyline", ... */
    def name(geometryType: GeometryType): String = names.collectFirst { case (`geometryType`, n) => n }.get

    private val geometryTypes = new CustomSerializer[GeometryType](_ => (
      {
        case JString(name) => names.collectFirst { case (t, n) if n.equalsIgnoreCase(name) => t }
          .getOrElse(throw new MappingException(s"Unknown geometry type: $name"))
        case JNull => null
      },
      { case t: core.Geometry.Type => JString(name(t)) }
    ))

    /** As name gives it; the data-store core's EsriGeometryTypeWrapper, which holds the same names, as its plain name too. */
    val jsonSerializer: Serializer[AnyRef] = new Serializer[AnyRef] {
      def deserialize(implicit format: Formats): PartialFunction[(TypeInfo, JValue), AnyRef] = geometryTypes.deserialize orElse {
        case (TypeInfo(clazz, _), json @ JString(name)) if clazz == classOf[EsriGeometryTypeWrapper] =>
          reading(json)(_ => EsriGeometryTypeWrapper(EsriGeometryType.fromString(name)))
      }

      def serialize(implicit format: Formats): PartialFunction[Any, JValue] = geometryTypes.serialize orElse {
        case wrapper: EsriGeometryTypeWrapper => JString(wrapper.esriGeometryType.name)
      }
    }
  }

  implicit class GeometryToGeoJson(val geometry: Geometry) extends AnyVal {
    /** The GeoJSON geometry object. */
    def toGeoJson: String = core.OperatorExportToGeoJson.local().execute(geometry)
  }
}
