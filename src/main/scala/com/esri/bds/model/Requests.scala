package com.esri.bds.model

import com.esri.arcgis.bds.UserInfo
import com.esri.arcgis.st.geometry.{Geometry, GeometryType, SpatialReference}
import com.esri.bds.util.GeometryUtils.SR_WGS84
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** A query of one layer of a data source.
  *
  * @param f the output format, e.g. json
  * @param where SQL filter
  * @param time "t" or "t0,t1" in epoch milliseconds
  * @param geometryEncoded the spatial filter, in inSR
  * @param spatialRel a SpatialRel name, e.g. esriSpatialRelIntersects
  * @param distance buffer of geometryEncoded, in units
  * @param units e.g. esriSRUnit_Kilometer
  * @param outFields "*" or field names, comma separated
  * @param maxRecordCount at most this many features; more sets exceededTransferLimit
  * @param lod the level of detail to aggregate at, as text
  * @param lodType the kind of bins to aggregate into
  * @param lodSR the spatial reference the bins are laid out in
  * @param returnFullLodGrid return every bin of the extent, empty ones included
  * @param layerDefs layer definition expressions as the request sent them
  * @param searchText text searched for in searchFields
  * @param contains true finds searchText inside values, false only whole values
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class QueryRequest(f: Option[String],
                        dataSourceName: String,
                        layerId: Option[Int],
                        where: Option[String] = None,
                        time: Option[String] = None,
                        geometryEncoded: Option[Geometry] = None,
                        geometryType: GeometryType = GeometryType.Unknown,
                        spatialRel: Option[String] = None,
                        inSR: SpatialReference = null,
                        distance: Option[String] = None,
                        units: Option[String] = None,
                        outFields: Option[String] = None,
                        outSR: SpatialReference = null,
                        returnGeometry: Option[Boolean] = None,
                        returnCountOnly: Option[Boolean] = None,
                        maxRecordCount: Option[Int] = None,
                        outStatistics: Option[Array[OutStatistics]] = None,
                        lod: Option[String] = None,
                        lodType: Option[LodType] = None,
                        lodSR: SpatialReference = null,
                        returnFullLodGrid: Option[Boolean] = None,
                        userInfo: Option[UserInfo] = None,
                        layerDefs: Option[String] = None,
                        geometryPrecision: Option[Int] = None,
                        maxAllowableOffset: Option[String] = None,
                        searchText: Option[String] = None,
                        searchFields: Option[String] = None,
                        contains: Boolean = false,
                        returnZ: Option[Boolean] = None,
                        returnM: Option[Boolean] = None) extends Json4sLike

/** A request to draw a map image.
  *
  * @param bbox the extent "xmin,ymin,xmax,ymax" in bboxSR
  * @param size image "width,height" in pixels
  * @param imageSR the spatial reference of the image
  * @param layers "show:-1" draws no layer
  * @param layerDefs layer definition expressions, e.g. {"0": "speed > 10"}
  * @param dynamicLayers JSON of the layers with a drawingInfo whose renderer overrides the layer's
  * @param rotation rotation of the map in degrees
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class ExportMapRequest(datasetName: String,
                            bbox: String,
                            bboxSR: SpatialReference = SR_WGS84,
                            size: Option[String] = None,
                            imageSR: SpatialReference = SR_WGS84,
                            layers: Option[String] = None,
                            layerDefs: Option[String] = None,
                            dynamicLayers: Option[String] = None,
                            time: Option[String] = None,
                            rotation: Option[Double] = None,
                            userInfo: Option[UserInfo] = None) extends Json4sLike {
  def rotationInRadians: Double = math.toRadians(rotation.getOrElse(0.0))
}

/** A request for the legend of a layer.
  *
  * @param dynamicLayers as in ExportMapRequest
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class LegendRequest(datasetName: String, dynamicLayers: Option[String] = None) extends Json4sLike

/** A request for the features at a location of a map image.
  *
  * @param geometry the location, in sr
  * @param mapExtent the image's extent "xmin,ymin,xmax,ymax" in sr
  * @param imageDisplay image "width,height" in pixels
  * @param tolerance distance from geometry in screen pixels
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class IdentifyRequest(datasetName: String,
                           geometry: Option[Geometry],
                           mapExtent: String,
                           geometryType: GeometryType = GeometryType.Point,
                           sr: SpatialReference = SR_WGS84,
                           imageDisplay: Option[String] = None,
                           tolerance: Option[Int] = None,
                           time: Option[String] = None,
                           returnGeometry: Option[Boolean] = None,
                           layerDefs: Option[String] = None,
                           geometryPrecision: Option[Int] = None,
                           maxAllowableOffset: Option[String] = None) extends Json4sLike {
  /**
   * A non-empty geometry, a map extent and no negative tolerance.
   */
  def isValid: Boolean = geometry.exists(g => g != null && !g.isEmpty) &&
    mapExtent != null && mapExtent.trim.nonEmpty && tolerance.forall(_ >= 0)
}

/** A request for the features whose fields hold a text.
  *
  * @param searchFields field names, comma separated; all when absent
  * @param contains true finds searchText inside values; absent or false only whole values
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FindRequest(datasetName: String,
                       searchText: Option[String],
                       searchFields: Option[String] = None,
                       contains: Option[Boolean] = None,
                       sr: SpatialReference = SR_WGS84,
                       returnGeometry: Option[Boolean] = None,
                       returnZ: Option[Boolean] = None,
                       returnM: Option[Boolean] = None,
                       layerDefs: Option[String] = None,
                       geometryPrecision: Option[Int] = None,
                       maxAllowableOffset: Option[String] = None) extends Json4sLike {
  /**
   * A search text that is not blank.
   */
  def isValid: Boolean = searchText.exists(_.trim.nonEmpty)
}

/**
  * Spatial relationship of a query geometry; name and toString give its name in request JSON.
  */
sealed trait SpatialRel {
  def name: String

  override def toString: String = name
}

object SpatialRel {
  case object esriSpatialRelIntersects extends SpatialRel { val name = "esriSpatialRelIntersects" }
  case object esriSpatialRelEnvelopeIntersects extends SpatialRel { val name = "esriSpatialRelEnvelopeIntersects" }
  case object esriSpatialRelContains extends SpatialRel { val name = "esriSpatialRelContains" }
  case object esriSpatialRelWithin extends SpatialRel { val name = "esriSpatialRelWithin" }

  private val values = Seq(esriSpatialRelIntersects, esriSpatialRelEnvelopeIntersects, esriSpatialRelContains, esriSpatialRelWithin)

  /**
   * Matching ignores case. Null or any other text gives esriSpatialRelIntersects, the default relationship.
   */
  def fromString(str: String): SpatialRel = values.find(_.name.equalsIgnoreCase(str)).getOrElse(esriSpatialRelIntersects)
}
