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
