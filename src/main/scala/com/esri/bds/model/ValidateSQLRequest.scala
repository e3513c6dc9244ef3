/*
 * Describes a request to validate SQL for one layer of a named service; the expression and its
 * type may both be absent.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Jackson skips undeclared JSON fields instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class ValidateSQLRequest(
                               serviceName: String,
                               layerId: Int,
                               sql: Option[String],
                               sqlType: Option[String]
                             ) extends Json4sLike
