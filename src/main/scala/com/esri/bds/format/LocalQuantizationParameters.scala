/*
 * Holds one quantization request: mode, origin corner, cell tolerance and extent.
 */
package com.esri.bds.format

import com.esri.arcgis.st.geometry.Envelope

private[format] case class LocalQuantizationParameters(mode: String, originPosition: String, tolerance: Double, extent: Envelope)
