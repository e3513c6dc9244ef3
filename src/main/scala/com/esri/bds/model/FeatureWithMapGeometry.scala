package com.esri.bds.model

import com.esri.core.geometry.MapGeometry
import com.fasterxml.jackson.annotation._

/**
  * A feature with JSON geometry.
  */
@JsonIgnoreProperties(ignoreUnknown = true)
case class FeatureWithMapGeometry(attributes: Map[String,Any], geometry: Option[MapGeometry]) extends JacksonLike
