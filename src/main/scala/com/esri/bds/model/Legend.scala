package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/** The legend of a map service: {"layers": [...]}.
  *
  * @param error why there is no legend, if so
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Legend(error: Option[String], layers: Array[Layer]) extends Json4sLike

/** The legend of one layer.
  *
  * @param layerType e.g. Feature Layer
  * @param minScale 0 for no limit
  * @param maxScale 0 for no limit
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class Layer(layerId: Int, layerName: String, layerType: String, minScale: Double, maxScale: Double,
                 legend: Array[LegendItem]) extends Json4sLike

/** One swatch of a legend.
  *
  * @param url a name for the image
  * @param imageData the image, base64 encoded
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class LegendItem(label: String, url: String, imageData: String, contentType: String = "image/png") extends Json4sLike
