package com.esri.bds.model

import java.awt.image.BufferedImage

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Extra JSON properties are skipped instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true) case class ExportMapResponse(image: BufferedImage, result: ExportMapResult)
  extends Json4sLike
