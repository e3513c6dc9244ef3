package com.esri.bds.model

import com.esri.arcgis.bds.UserInfo
import com.fasterxml.jackson.annotation.JsonIgnoreProperties

// Request carrying a list of features for a data source.
@JsonIgnoreProperties(ignoreUnknown = true)
case class UpdateFeaturesRequest(
  dataSourceName: String,     // name of the data source
  id: Int,
  features: Option[Array[FeatureWithMapGeometry]],
  userInfo: Option[UserInfo] = None
                                ) extends Json4sLike
