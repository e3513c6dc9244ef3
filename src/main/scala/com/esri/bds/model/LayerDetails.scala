package com.esri.bds.model

import com.esri.arcgis.st.geometry.{Geometry, MapGeometry}
import com.esri.bds.util.GeometryUtils._
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Unknown JSON properties are ignored during deserialization rather than raising an error.
 */
@JsonIgnoreProperties(ignoreUnknown = true) case class EditFieldsInfo(editDateField: Option[String] = None,
                                                                     editorField: Option[String] = None,
                                                                     creationDateField: Option[String] = None,
                                                                     creatorField: Option[String] = None)
  extends Json4sLike

@JsonIgnoreProperties(ignoreUnknown = true) case class EditingInfo(lastEditDate: Long)
  extends Json4sLike

object EditingInfo {
  /**
   * Declared as Int; it widens to Long when passed as lastEditDate.
   */
  val DEFAULT_LAST_EDIT_DATE = 0
  def default = EditingInfo(DEFAULT_LAST_EDIT_DATE)
}

case class ViewLayerDefinitionFilter(geometry: Option[MapGeometry],
                                     geometryType: Option[String],
                                     operator: Option[String],
                                     fieldName: Option[String]) {
  // Geometry projected to WGS84, or null when there is none
  def getGeometryWGS84: Geometry =
    // Projection runs only when a geometry is present; None skips it.
    geometry map (g => project(g, SR_WGS84)) map (_.getGeometry) orNull
}

import com.esri.arcgis.bds.EditorTracking
import com.esri.arcgis.st.geometry.GeometryType

/**
 * Editor tracking and ownership-based access control of a layer. Unset flags are read as
 * tracking and ownership control off, and others allowed to query, update and delete.
 */
@JsonIgnoreProperties(ignoreUnknown = true) case class EditorTrackingInfo(enableEditorTracking: Option[Boolean] = None,
                                                                          enableOwnershipAccessControl: Option[Boolean] = None,
                                                                          allowOthersToQuery: Option[Boolean] = None,
                                                                          allowOthersToUpdate: Option[Boolean] = None,
                                                                          allowOthersToDelete: Option[Boolean] = None)
  extends Json4sLike {
  def toBDS: EditorTracking = EditorTracking(
    enableEditorTracking = enableEditorTracking.getOrElse(false),
    enableOwnershipAccessControl = enableOwnershipAccessControl.getOrElse(false),
    allowOthersToQuery = allowOthersToQuery.getOrElse(true),
    allowOthersToUpdate = allowOthersToUpdate.getOrElse(true),
    allowOthersToDelete = allowOthersToDelete.getOrElse(true))
}

/**
 * The name of a layer.
 */
@JsonIgnoreProperties(ignoreUnknown = true) case class LayerMetadata(name: String) extends Json4sLike

/**
 * What changes as a layer's data changes, as a layer returns it with returnUpdates=true.
 *
 * @param timeExtent [start, end] in epoch milliseconds
 */
@JsonIgnoreProperties(ignoreUnknown = true) case class LayerDynamicMetadata(extent: Option[MapGeometry] = None,
                                                                            timeExtent: Option[Array[Long]] = None,
                                                                            editingInfo: Option[EditingInfo] = None)
  extends Json4sLike

/**
 * A layer of a service: an entry of the service's list, or the details of the layer itself.
 */
trait LayerInfo extends Json4sLike

/**
 * A layer in a feature service's list.
 */
@JsonIgnoreProperties(ignoreUnknown = true) case class FeatureLayerInfo(id: Int, name: String, geometryType: Option[String] = None)
  extends LayerInfo

/**
 * A layer in a map service's list. The required defaultVisibility tells it from a FeatureLayerInfo.
 */
@JsonIgnoreProperties(ignoreUnknown = true) case class MapLayerInfo(id: Int, name: String, defaultVisibility: Boolean,
                                                                    parentLayerId: Int = -1, minScale: Double = 0, maxScale: Double = 0)
  extends LayerInfo

/**
 * Where a layer's data comes from; provider is FeatureServerBDS or MapServerBDS.
 */
@JsonIgnoreProperties(ignoreUnknown = true) case class LayerDatasource(provider: String) extends Json4sLike

/**
 * The details of a layer, written as one JSON object merged from its parts.
 */
case class FeatureLayerDetails(required: FeatureLayerDetailsRequired, optional: FeatureLayerDetailsOptional,
                               capabilities: FeatureLayerDetailsCapabilities) extends LayerInfo

case class MapLayerDetails(required: MapLayerDetailsRequired, optional: MapLayerDetailsOptional,
                           capabilities: MapLayerDetailsCapabilities) extends LayerInfo

@JsonIgnoreProperties(ignoreUnknown = true) case class FeatureLayerDetailsRequired(id: Int, name: String, datasource: LayerDatasource,
                                                                                   `type`: String = "Feature Layer",
                                                                                   geometryType: GeometryType = GeometryType.Point,
                                                                                   fields: Array[Field] = Array.empty)
  extends Json4sLike

@JsonIgnoreProperties(ignoreUnknown = true) case class FeatureLayerDetailsOptional(description: Option[String] = None,
                                                                                   displayField: Option[String] = None,
                                                                                   extent: Option[MapGeometry] = None,
                                                                                   drawingInfo: Option[LayerDrawingInfo] = None,
                                                                                   editFieldsInfo: Option[EditFieldsInfo] = None,
                                                                                   editorTrackingInfo: Option[EditorTrackingInfo] = None)
  extends Json4sLike

@JsonIgnoreProperties(ignoreUnknown = true) case class FeatureLayerDetailsCapabilities(capabilities: String = "Query")
  extends Json4sLike

@JsonIgnoreProperties(ignoreUnknown = true) case class MapLayerDetailsRequired(id: Int, name: String, datasource: LayerDatasource,
                                                                               `type`: String = "Feature Layer",
                                                                               geometryType: GeometryType = GeometryType.Point)
  extends Json4sLike

@JsonIgnoreProperties(ignoreUnknown = true) case class MapLayerDetailsOptional(description: Option[String] = None,
                                                                               extent: Option[MapGeometry] = None,
                                                                               drawingInfo: Option[LayerDrawingInfo] = None)
  extends Json4sLike

@JsonIgnoreProperties(ignoreUnknown = true) case class MapLayerDetailsCapabilities(capabilities: String = "Map,Query,Data")
  extends Json4sLike

/**
 * A table of a service: an entry of the service's list, or the details of the table itself.
 */
trait Table extends Json4sLike

@JsonIgnoreProperties(ignoreUnknown = true) case class TableInfo(id: Int, name: String) extends Table

/**
 * The details of a table, written as one JSON object merged from its parts.
 */
case class TableDetails(required: TableDetailsRequired, optional: TableDetailsOptional,
                        capabilities: TableDetailsCapabilities) extends Table

@JsonIgnoreProperties(ignoreUnknown = true) case class TableDetailsRequired(id: Int, name: String, fields: Array[Field] = Array.empty,
                                                                            `type`: String = "Table")
  extends Json4sLike

@JsonIgnoreProperties(ignoreUnknown = true) case class TableDetailsOptional(description: Option[String] = None,
                                                                            displayField: Option[String] = None)
  extends Json4sLike

/**
 * The required capabilities tell a table's details from a TableInfo.
 */
@JsonIgnoreProperties(ignoreUnknown = true) case class TableDetailsCapabilities(capabilities: String)
  extends Json4sLike
