package com.esri.bds.model

import com.esri.arcgis.bds.UserInfo
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

/**
 * Extra JSON fields are ignored; userInfo defaults to None when built in code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class ApplyEditsRequest(dataSourceName: String,
                             edits: Option[Array[ApplyEdit]],
                             userInfo: Option[UserInfo] = None
                            ) extends Json4sLike
