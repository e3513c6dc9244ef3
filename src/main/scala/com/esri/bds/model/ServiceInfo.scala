package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Unknown JSON properties are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class StreamServiceInfoRelatedFeatures(
  featuresUrl: String = "",
  joinField: String = "id"
                                           ) extends Json4sLike

import com.esri.arcgis.st.geometry.{MapGeometry, SpatialReference}

/**
  * A service listed by a data store.
  *
  * @param `type` FeatureServer or MapServer
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Service(name: String, `type`: String = "FeatureServer") extends Json4sLike

/**
  * The description of a service, written as one JSON object merged from its parts.
  */
trait ServiceInfo extends Json4sLike

case class FeatureServiceInfo(required: FeatureServiceInfoRequired, optional: FeatureServiceInfoOptional) extends ServiceInfo

case class MapServiceInfo(required: MapServiceInfoRequired, optional: MapServiceInfoOptional) extends ServiceInfo

@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureServiceInfoRequired(serviceDescription: String = "",
                                      layers: Array[LayerInfo] = Array.empty,
                                      tables: Array[Table] = Array.empty) extends Json4sLike

@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureServiceInfoOptional(capabilities: Option[String] = None,
                                      maxRecordCount: Option[Int] = None,
                                      spatialReference: Option[SpatialReference] = None,
                                      fullExtent: Option[MapGeometry] = None) extends Json4sLike

/**
  * The required mapName tells a map service's JSON from a feature service's.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class MapServiceInfoRequired(mapName: String,
                                  layers: Array[LayerInfo] = Array.empty,
                                  tables: Array[Table] = Array.empty) extends Json4sLike

@JsonIgnoreProperties(ignoreUnknown = true)
case class MapServiceInfoOptional(serviceDescription: Option[String] = None,
                                  spatialReference: Option[SpatialReference] = None,
                                  fullExtent: Option[MapGeometry] = None) extends Json4sLike

/**
  * A resource of a service as its REST API returns it.
  */
trait Resource extends Json4sLike

/** A service with its layers and tables. The required name tells it from the other resources. */
@JsonIgnoreProperties(ignoreUnknown = true)
case class ServiceResource(name: String, layers: Array[LayerInfo] = Array.empty, tables: Array[Table] = Array.empty)
  extends Resource

@JsonIgnoreProperties(ignoreUnknown = true)
case class LayerDetailsResource(layer: LayerInfo) extends Resource

@JsonIgnoreProperties(ignoreUnknown = true)
case class TableDetailsResource(table: Table) extends Resource

/** The legend of a service: {"layers": [...]}. */
@JsonIgnoreProperties(ignoreUnknown = true)
case class LegendResource(layers: Array[Layer]) extends Resource
