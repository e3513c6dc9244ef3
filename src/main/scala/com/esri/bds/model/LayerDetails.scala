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
