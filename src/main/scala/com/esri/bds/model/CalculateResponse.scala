/*
 * Reports whether a calculate succeeded and how many features it updated.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
case class CalculateResponse(success: Boolean, updatedFeatureCount: Long) extends Json4sLike
