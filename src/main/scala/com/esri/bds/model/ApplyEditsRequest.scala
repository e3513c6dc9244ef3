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

/**
 * The edits of one layer: features to add and update, and object ids to delete.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
case class ApplyEdit(id: Int,
                     adds: Option[Array[FeatureWithMapGeometry]] = None,
                     updates: Option[Array[FeatureWithMapGeometry]] = None,
                     deletes: Option[Array[Long]] = None) extends Json4sLike
