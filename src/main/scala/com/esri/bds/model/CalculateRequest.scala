/*
 * Holds a calculate request aimed at one layer of a named service, with an optional expression,
 * where filter and SQL format.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
case class CalculateRequest(serviceName: String,
                            layerId: Int,
                            calcExpression: Option[String],
                            where: Option[String],
                            sqlFormat: Option[String]
                           ) extends Json4sLike
