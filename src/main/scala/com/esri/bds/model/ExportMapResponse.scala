package com.esri.bds.model

import java.awt.image.BufferedImage

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Extra JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true) case class ExportMapResponse(image: BufferedImage, result: ExportMapResult)
  extends Json4sLike

import com.esri.arcgis.st.geometry.MapGeometry

/** The description of an exported map image.
  *
  * @param href the image's URL, or "" when the image is returned inline
  * @param extent the extent drawn, in the image's spatial reference
  * @param lod the aggregation level of detail drawn, or 0 for plain features
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class ExportMapResult(href: String, width: Int, height: Int, extent: MapGeometry, scale: Double, lod: Int)
  extends Json4sLike
