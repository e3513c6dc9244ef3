/*
 * Reports a SQL validation result as a validity flag plus an optional array of coded error
 * descriptions.
 */
package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Built with no arguments, it reports valid SQL with no errors.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class ValidateSQLResponse(
                                isValidSQL: Boolean = true,
                                validationErrors: Option[Array[ValidateSQLError]] = None
                              ) extends Json4sLike

/**
 * Why a SQL expression is not valid.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class ValidateSQLError(errorCode: Int, description: String) extends Json4sLike
