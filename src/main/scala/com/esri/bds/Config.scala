package com.esri.bds

import com.esri.arcgis.bds.ServiceDefinition
import com.esri.arcgis.st.geometry.GeometryType
import com.esri.bds.model.{EditFieldsInfo, EditorTrackingInfo, Field, LayerDrawingInfo, LodInfo}

/**
 * What the host hands every call for one layer: the dialect that serves it, its schema, its limits and
 * capabilities, its editor tracking, the service definition it belongs to, the LODs its data store
 * aggregates at, and the drawing info that a request's dynamicLayers are combined with.
 */
case class Config(dialect: String,
                  geometryType: GeometryType = GeometryType.Point,
                  fields: Array[Field] = Array.empty,
                  hasM: Boolean = false,
                  hasZ: Boolean = false,
                  maxRecordCount: Int = Config.DEFAULT_MAX_RECORD_COUNT,
                  capabilities: String = "Query",
                  editFieldsInfo: Option[EditFieldsInfo] = None,
                  editorTrackingInfo: EditorTrackingInfo = EditorTrackingInfo(),
                  serviceDefinition: Option[ServiceDefinition] = None,
                  lodInfos: Seq[LodInfo] = Seq.empty,
                  drawingInfo: Option[LayerDrawingInfo] = None) {

  // The layer's editor tracking settings; unset flags take the defaults AccessControlHelper gives them
  def getEditorTrackingInfo: EditorTrackingInfo = editorTrackingInfo
}

object Config {
  val DEFAULT_MAX_RECORD_COUNT = 2000
}
