package com.esri.bds.model

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Default values mean valid with no errors; unknown JSON fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class ValidateSQLResponse(
                                isValidSQL: Boolean = true,
                                validationErrors: Option[Array[ValidateSQLError]] = None
                              ) extends Json4sLike
